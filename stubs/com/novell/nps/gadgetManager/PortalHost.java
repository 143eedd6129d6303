/*
 * Stand-in portal host (the portal that loads BizWizGadget can't be had here).
 * Serves one BizWizGadget per HTTP session on localhost with embedded Jetty and hands it
 * each request through execute(). The response shows the stylesheet that the gadget set,
 * then the message or error that reached the task context, or else the gadget's document
 * as XML. It renders no stylesheet.
 *
 * Usage: PortalHost <webapp-root> <gadget-instance-id> <port> [setting=value ...]
 */
package com.novell.nps.gadgetManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.novell.bizwiz.BizWizGadget;

public class PortalHost extends HttpServlet {

    private final String instanceID;
    private final Properties settings;

    PortalHost(String instanceID, Properties settings) {
        this.instanceID = instanceID;
        this.settings = settings;
    }

    public static Server start(String webappRoot, String instanceID, Properties settings, int port) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setResourceBase(webappRoot);
        handler.addServlet(new ServletHolder(new PortalHost(instanceID, settings)), "/*");
        server.setHandler(handler);
        server.start();
        return server;
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HttpSession session = req.getSession();
        // typed as the base class for the portal's own members, which BizWizGadget does not inherit outside this package
        BaseGadgetInstance base;
        synchronized (session) {
            base = (BaseGadgetInstance) session.getAttribute("gadget");
            if (base == null) {
                base = new BizWizGadget();
                base.instanceID = instanceID;
                base.settings = settings;
                session.setAttribute("gadget", base);
            }
        }
        BizWizGadget gadget = (BizWizGadget) base;
        resp.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        synchronized (gadget) {
            gadget.execute(req);
            out.println("stylesheet: " + base.stylesheet);
            String[] message = gadget.getTaskContext().message;
            if (message != null) {
                out.println(message[0] + ": " + message[1]);
                out.println(message[2]);
                return;
            }
            try {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                t.transform(new DOMSource(base.document), new StreamResult(out));
                out.println();
            }
            catch (TransformerException e) {
                throw new ServletException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            settings.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Server server = start(args[0], args[1], settings, Integer.parseInt(args[2]));
        System.out.println("Serving " + args[1] + " at " + server.getURI());
        server.join();
    }
}
