/*
 * Stand-in for the portal host's gadget base class (the portal can't be had here).
 * Only the members that BizWizGadget calls; PortalHost sets the instance ID and the
 * settings and reads the stylesheet and the document.
 */
package com.novell.nps.gadgetManager;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseGadgetInstance {

    /** the task id that the portal gave this gadget */
    String instanceID;
    /** the gadget's config settings */
    Properties settings;
    /** the stylesheet that the portal renders the page with */
    String stylesheet;
    /** the document that the portal renders */
    Document document;

    public Object getParam(HttpServletRequest req, String name) {
        return req.getParameter(name);
    }

    public void setModuleStylesheet(String name) {
        stylesheet = name;
    }

    public Document getDocument() {
        return document;
    }

    public Document createDocument(String rootName) throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement(rootName));
        return document;
    }

    /** empties the document, keeping its root element */
    public void clearDocument() {
        Element root = document.getDocumentElement();
        while (root.getFirstChild() != null) {
            root.removeChild(root.getFirstChild());
        }
    }

    public String getGadgetInstanceID() {
        return instanceID;
    }

    /** null when the setting is not set */
    public String getConfigSetting(String name) {
        return settings.getProperty(name);
    }
}
