/*
 * Runs a multi-page form wizard inside a portal gadget. Each request stores the submitted fields
 * in a dom4j wizard document, checks them, moves along a stack of page names, and copies the
 * result into the W3C document held by the base class. A start request runs readXml, which loads
 * the module's install XML and copies the task's init-state element into a fresh document rooted
 * at 'current'. It can also create a BizWizHelper that is consulted at each later step. Form
 * parameter names are used as XPaths, with relative ones placed under /current, and setNodeText
 * creates any missing elements along the path. The stack, documents, bundles and helper live in
 * instance fields that persist between calls to execute, so every other request depends on an
 * earlier start request.
 */
package com.novell.bizwiz;

import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameFactory;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.nps.gadgetManager.BaseGadgetInstance;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Holds one wizard session per instance; only the start path in execute fills the documents,
 * bundles and helper that the other methods read.
 */
public class BizWizGadget extends BaseGadgetInstance {
    
    public static final String CONTENT_TYPE_XML		= "text/xml";
    
    public static final String CONTENT_TYPE_HTML	= "text/html";    
    
    public static final String CONTENT_TYPE_PLAIN       = "text/plain";

    public static final String CONTENT_CACHE_NONE	= "no-cache";

    public static final String CONTENT_CACHE_NO_PROXY   = "s-maxage=0, proxy-revalidate";
    
    /** helper function didn't know whether the syntax is okay */
    public static final int     SYNTAX_DONTKNOW         = -1;
    /** helper function says the syntax is wrong */
    public static final int     SYNTAX_NOTOKAY          = 0;
    /** helper function says the syntax is okay */
    public static final int     SYNTAX_OKAY             = 1;
    
    /** initial navigation state; starts the wizard over */
    public static final String  NS_INIT                 = "initialState";
    /** pseudo-navigation state for cancelling changes on the current page */
    public static final String  NS_BACK                 = "cancel";
    /** pseudo-navigation state for saving changes on the current sequence */
    public static final String  NS_SAVE                 = "save";
    /** navigation state for refreshing the current page */
    public static final String  NS_REFRESH              = "refresh";
    /** navigation state for saying the wizard gad is done */
    public static final String  NS_DONE                 = "done";

    /** For holding the initial doc.  Will be used if we can't find a saved wizard doc. */
    public Document             initialDoc;
    /** For holding the current wizard doc. */
    public Document             wizardDoc;
    /** For holding the install doc.  has information about module-id, tasks, etc. */
    public Document             installDoc;
    /** For holding the current task-id */
    public String               taskID;
    /** for the module's resource bundle */
    public ResourceBundle       moduleResources;
    /** for this resource bundle */
    public ResourceBundle       bizWizResources;
    /** stack of states */
    public List                 stateStack;
    /** helper class */
    public BizWizHelper         helperClass;
    /** module name */
    public String               moduleName;
    /** first page */
    public String               firstPage;
   
    /** task context */
    public TaskContext          context;
    /**
     * The server name comes from the first request, and its resolved address is kept with it. Both
     * are set once and never reset, and ipAddress stays null when the name cannot be resolved.
     */
    String host;
    String ipAddress;
    
    /** set when a page was pushed during this request, so it can be popped again on error */
    public boolean pushedFlag;
    
    /** path to saved wizard doc */
    String                      docPath;
    /** version of the wizard doc */
    String                      docVersion;
    
    /** whether or not to print out a lot of debugging stuff */
    boolean                     debug       = false;
    
    
    /**
     * Handles one request in a fixed order: clear the old error, choose the next page from the
     * nextState parameter, then either report completion or let the helper prepare the page before
     * publishing the document. A nextState of null or initialState restarts everything, and cancel
     * pops without storing fields. Any other value stores and checks the fields, then follows the
     * value found at current/nextState in the wizard document. Any failure is reported through the
     * task context and undoes a page pushed during this call.
     */
    public void execute(HttpServletRequest req){
        if (debug) {
            System.out.println("BizWizGadget.execute entered.");
        }
        // Reset on every request so that the catch block pops only a page pushed by this call.
        pushedFlag = false;
        try {
            if (req == null) {
                if (debug) {
                    System.out.println("BizWizGadget.execute exited (req==null).");
                }
                return;
            }
            context = eMFrameFactory.createTaskContext(req, this);
            
            //At this point, we want to find out the host name
            if (host == null){
                host = req.getServerName();
                try{
                    InetAddress ia = InetAddress.getByName(host);
                    ipAddress = ia.getHostAddress();
                } catch (UnknownHostException uke){
                }
            }
            
            String nextState = (String)getParam(req, "nextState");
            // Clears the previous request's error so it is shown at most once; a new one may be
            // set while the fields are checked below.
            removeErrorMessage();
            // Passes the page on top of the stack to setModuleStylesheet; before any start request
            // the stack is null and the name is empty.
            setModuleStylesheet(getPageName());
            if ( (nextState == null) || nextState.equals(NS_INIT)) {
                //we need to start over!
                //first load the resource bundle
                bizWizResources = ResourceBundle.getBundle("com.novell.bizwiz.BizWizResources", req.getLocale());
                //then set up the stack
                stateStack = new ArrayList();
                //then the install doc
                readXml(context, req);
                // The helper's init runs before the first page is pushed, so getPageName returns
                // an empty string inside it.
                if (helperClass != null) {
                    helperClass.init(this);
                }
                nextState = firstPage;
                pushPageName(nextState);
            }
            else {
                // Cancel skips parameter processing, so nothing typed on this page reaches the
                // wizard document. If storing or checking the fields fails in the next branch, the
                // stack is left alone and the same page is published again with the error message
                // in the document.
                if (nextState.equalsIgnoreCase(NS_BACK)) {
                    //the user wants to go back.  Ok, but don't process parameters.
                    nextState = popPageName();
                }
                //process the parameters for this page
                //need to check for errors before changing the page
                else if (processParameters(req) && (
                        (helperClass == null) || helperClass.isPageOkay(this))) {
                    //we need to check the nextState value, and change it appropriately 
                    nextState = getNodeText(wizardDoc, "current/nextState", false);
                    // The value is normally present at current/nextState because processParameters
                    // stores the nextState request parameter there; it is read with allowNull
                    // false, so a missing value throws. A value may carry a control prefix before
                    // ';'. For example, 'cancel;page2' first pops the current page and then pushes
                    // page2, so page2 replaces it on the stack.
                    int semiIndex = nextState.indexOf(';');
                    if (semiIndex != -1) {
                        String control = nextState.substring(0, semiIndex);
                        nextState = nextState.substring(semiIndex + 1);
                        if (control.equalsIgnoreCase(NS_BACK)) {
                            popPageName();
                        }
                    }
                    // 'save', in any case, pops back to the previous page instead of pushing. The
                    // refresh test matches a case-insensitive prefix, so both 'refresh' and
                    // 'refreshList' keep the current page.
                    if (nextState.equalsIgnoreCase(NS_SAVE)) {
                        //the user wants to save the wizard
                        //go back to the previous page; the wizard step is finished
                        nextState = popPageName();
                    }
                    else if (nextState.regionMatches(true, 0, NS_REFRESH, 0, NS_REFRESH.length())) {
                        //the user wants to refresh the current page
                        nextState = getPageName();
                    }
                    else {
                        // Every other value is taken as a page name and pushed, which also sets
                        // pushedFlag and the page's stylesheet.
                        pushPageName(nextState);
                    }
                } // processParameters
            } // else
            
            // Reaching the done page ends the request after the success message is set.
            // preparePage and getXMLDocument are skipped, so the gadget's document is not
            // refreshed.
            if (getPageName().equalsIgnoreCase(NS_DONE)) {
                String successTitle = getMessage(bizWizResources, "BizWiz.SuccessTitle", new Object[] { moduleName });
                String successMsg = null;
                // If there is no helper, or the helper returns null, the default BizWiz.Success
                // text is used with the module name as its argument.
                if (helperClass != null) {
                    successMsg = helperClass.getSuccessMessage(this);
                }
                if (successMsg == null) {
                    successMsg = getMessage(bizWizResources, "BizWiz.Success", new Object[] { moduleName });
                }
                eMFrameUtils.setMessage("success", successTitle, successMsg, context);
                return;
            }

            //now everything is set correctly.  The page knows which stylesheet to use.
            if ((helperClass != null) && (!helperClass.preparePage(this))) {
                // When the helper rejects the page, the stack falls back to the previous page, and
                // that page is published instead.
                nextState = popPageName();
            }
            // Publishing comes last so that the document includes the stored fields, the
            // navigation value and any error set above.
            getXMLDocument(req);
        }
        catch (Throwable t) {
            // Catches Throwable, so helper, reflection and XML failures all end here as a task
            // error message instead of propagating.
            eMFrameUtils.setErrorMessage(t, context);
            t.printStackTrace();
            // Undoes only a push made during this request; a pop already done in this request is
            // not reversed.
            if (pushedFlag) {
                popPageName();
            }
            return;
        }
        if (debug) {
            System.out.println("BizWizGadget.execute exited.");
        }
    }
    
    /**
     * Adds a page on top of the stack, creating the stack if needed, marks the push for the error
     * handling in execute, and passes the name to setModuleStylesheet.
     */
    public void pushPageName(String nextState) {
        if (stateStack == null) {
            stateStack = new ArrayList();
        }
        stateStack.add(nextState);
        
        pushedFlag = true;
        
        setModuleStylesheet(nextState);
    }
    
    
    /**
     * Removes the top page and returns the new top, passing it to setModuleStylesheet. The bottom
     * entry is never removed, so with one page on the stack this returns an empty string and
     * changes nothing. Example: [first, a, b] becomes [first, a] and returns a.
     */
    public String popPageName() {
        String nextState = "";
        if ((stateStack != null) && stateStack.size() > 1) {
            stateStack.remove(stateStack.size() - 1);
            nextState = (String) stateStack.get(stateStack.size() - 1);

            setModuleStylesheet(nextState);
        }
        return nextState;
    }
    
    
    /**
     * Returns the top page without changing the stack, or an empty string when the stack is null
     * or empty.
     */
    public String getPageName() {
        String nextState = "";
        if ((stateStack != null) && stateStack.size() > 0) {
            nextState = (String) stateStack.get(stateStack.size() - 1);
        }
        return nextState;
    }

    
    /**
     *  processes the parameters from req.  First sets the parameter values in
     *  the memory data structure then checks to see what kind of syntax to use
     *  if any, and tries to syntax check the incoming string
     */
    public boolean processParameters(HttpServletRequest req) throws Exception {
        if (debug) {
            System.out.println("Parameters:");
        }
        // The parameters are read in two passes. Every value is stored first, so the syntax checks
        // in the second pass and the helper see the whole submitted page.
        Enumeration parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String param = (String) parameterNames.nextElement();
            // The parameter name itself is the target XPath, and this includes the nextState
            // field.
            String xpath = param;

            if (debug) {
                System.out.print("    " + xpath + " = ");
                String []values = req.getParameterValues(xpath);
                for (int i=0; i<values.length; i++) {
                    if (xpath != null) {
                        System.out.print(values[i] + " ");
                    }
                }
                System.out.println();
            }

            // first handle the easy parameters:
            xpath = xpath.trim();
            // Backslashes become slashes and relative names go under /current, so a parameter
            // named user\name is written to /current/user/name.
            xpath = xpath.replace('\\', '/');
            //The parameter string may have an absolute or relative xpath
            //Normally it would be relative.  If relative, then it is assumed
            //to be http-compatible in that case, and doesn't conform probably
            //to DOM specs.  It must be prefixed by "/current/" to get to its
            //real location.
            if (!xpath.startsWith("/")) {
                xpath = "/current/" + xpath;
            }

            // only the first value of each parameter is used
            String [] values = req.getParameterValues(param);
            if (values.length > 0) {
                // Overwrites only the field's text and leaves its child elements in place, such as
                // the syntax and name elements read in the second pass.
                setNodeText((Node) wizardDoc, xpath, values[0]);

                //set the debugging value
                if (xpath.startsWith("/current/enable-debug")) {
                    debug = false;
                    String debugString = values[0];
                    if (debugString != null) {
                        if ( (debugString.equalsIgnoreCase("yes")) ||
                            (debugString.equalsIgnoreCase("true"))) {
                            debug = true;
                        }
                    }
                }
            }
        } // while
        
        // now, some not so easy parameters... like setting syntax errors
        parameterNames = req.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String param = (String) parameterNames.nextElement();
            String xpath = param;
            xpath = xpath.trim();
            xpath = xpath.replace('\\', '/');
            //The parameter string may have an absolute or relative xpath
            //Normally it would be relative.  If relative, then it is assumed
            //to be http-compatible in that case, and doesn't conform probably
            //to DOM specs.  It must be prefixed by "/current/" to get to its
            //real location.
            if (!xpath.startsWith("/")) {
                xpath = "/current/" + xpath;
            }

            String[] values = req.getParameterValues(param);
            if (values.length > 0) {
                // A field is syntax-checked only when the wizard document has both a syntax
                // element and a name element beneath it; the name text is the description used in
                // error messages.
                String syntax = getNodeText(wizardDoc, xpath+"/syntax", true);
                if (syntax != null) {
                    String name = getNodeText(wizardDoc, xpath+"/name", true);
                    if (name != null) {
                        if (!passesSyntaxTest(syntax, values[0], xpath, name)) {
                            // Stops at the first failing field; the values stored in the first
                            // pass remain in the wizard document.
                            return false;
                        }
                    }
                }
            }
        } // while

        return true;
    } // end method processParameters
    
    
    /**
     * Asks the helper first: SYNTAX_NOTOKAY and SYNTAX_OKAY decide at once, while SYNTAX_DONTKNOW
     * or any other value falls back to the built-in check. That check knows only 'number', which
     * must parse as a long: '-5' passes, while '12a' or an empty string fails with
     * BizWiz.SyntaxErrorNumber. Unknown syntax names pass whenever the helper does not decide.
     */
    boolean passesSyntaxTest(String syntax, String value, String xpath, String description) {
        //call the helper class
        if (helperClass != null) {
            int checkValue = helperClass.syntaxCheck(this, syntax, value, xpath, description);
            switch (checkValue) {
                case SYNTAX_NOTOKAY:
                    return false;
                case SYNTAX_OKAY:
                    return true;
                    //else fall through
            }
            
        }
        if (syntax.equalsIgnoreCase("number")) {
            try {
                Long.parseLong(value);
            }
            catch (NumberFormatException nfe) {
                String msg = getMessage(bizWizResources, "BizWiz.SyntaxErrorNumber", new Object[] { description });
                // The built-in message comes from this gadget's own bundle, whereas the keyed
                // setErrorMessage overload uses the module's bundle.
                setErrorMessage(msg);
                return false;
            }
        }
        
        
        //this is a tough call.  Tell the user they had an error, or continue?
        return true;
    }
    
    
    /**
     * Converts the dom4j wizard document to W3C DOM and swaps its root into the gadget's document,
     * creating that document with a matching root name on first use.
     */
    public void getXMLDocument(HttpServletRequest req) throws Exception {
        DOMWriter w = new DOMWriter();
        org.w3c.dom.Document doc = w.write(wizardDoc);

        org.w3c.dom.Document w3cDoc;
        if (getDocument() == null) {
            w3cDoc = createDocument(doc.getDocumentElement().getTagName());
        }
        else {
            clearDocument();
            w3cDoc = getDocument();
        }
        // The old root is replaced by a deep copy imported into the target document, because W3C
        // DOM does not allow a node owned by another document to be appended directly.
        w3cDoc.removeChild(w3cDoc.getDocumentElement());
        w3cDoc.appendChild(w3cDoc.importNode(doc.getDocumentElement(), true));
        
        if (debug) {
            System.out.println("Document:");
            DOMReader r = new DOMReader();

            Document outDoc = r.read(getDocument());
            BizWizGadget.printDoc(outDoc);
        }

    } // getXMLDocument
    
    
    /**
     * Loads the current task's settings from its install XML and resets the wizard document to a
     * copy of that task's init-state. The local taskID shadows the field of the same name, which
     * this method does not set.
     */
    public void readXml(TaskContext context, HttpServletRequest req) throws IOException,
            DocumentException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        String taskID = getGadgetInstanceID();
        String debugString = null;

        File f = context.getWebappHome();
        
        // Without an installFile setting, the module directory is the task id up to its first dot.
        // For example, task id 'abc.def' gives portal/modules/abc/install/NSBSInstall.xml under
        // the webapp home.
        String filePath = getConfigSetting("installFile");
        if (filePath == null) {
            //otherwise, just grab the first part of the taskID, chopping
            //off everything after the first '.'
            int dotIndex = taskID.indexOf('.');
            if (dotIndex == -1) {
                //no dots, so just use the whole thing as the module name
                filePath = taskID;
            }
            else {
                filePath = taskID.substring(0, dotIndex);
            }
            filePath += "/install/NSBSInstall.xml";
        }
        f = new File(f, "portal/modules/" + filePath);
        if (debug) {
            System.out.println("File: "+f);
        }
        SAXReader reader = new SAXReader();

        //read in the info and get all the file info from it
        installDoc = reader.read(f);
        
        // The lookups below assume a task with this id exists; a null task node fails on the next
        // call.
        Node taskNode = findTaskNode(taskID);
        
        // resource-properties-file and display-name-key are required because allowNull is false. A
        // missing bundle, or a missing key in it, throws from ResourceBundle.
        String resourceName = getNodeText(taskNode, "resource-properties-file", false);
        moduleResources = ResourceBundle.getBundle(resourceName, req.getLocale());
        
        moduleName = getNodeText(taskNode, "display-name-key", false);
        moduleName = moduleResources.getString(moduleName);
        
        // the helper class name
        String helperClassName = getNodeText(taskNode, "init-state/helper-class", true);
        if (helperClassName != null) {
            // The helper is loaded by class name and built with its no-argument constructor; the
            // cast fails unless the class implements BizWizHelper.
            helperClass = (BizWizHelper) (Class.forName(helperClassName).newInstance());
        }
        firstPage = getNodeText(taskNode, "init-state/first-page", false);
        
        // The install setting can only switch debug on, never off.
        debugString = getNodeText(taskNode, "init-state/enable-debug", true);
        if (debugString != null) {
            if ( (debugString.equalsIgnoreCase("yes")) ||
                    (debugString.equalsIgnoreCase("true"))) {
                debug = true;
            }
        }
        
        //finally, just save the current wizard doc for any emergencies
        docPath = getNodeText(taskNode, "init-state/doc-path", true);
        docVersion = getNodeText(taskNode, "init-state/doc-version", true);
        
        // init-state is copied into a new document under the root name current, so /current paths
        // address its children, including first-page and doc-version. initialDoc stays untouched
        // and wizardDoc is a clone, which lets defaultWizardDoc reset the wizard later.
        Node initNode = taskNode.selectSingleNode("init-state");
        initialDoc = DocumentFactory.getInstance().createDocument();
        initialDoc.add(((Element) initNode).createCopy("current"));
        wizardDoc = (Document) initialDoc.clone();
    } // end method readXML
    
    
    // tries to restore the wizard doc from the saved version
    public boolean restoreWizardDoc() {
        // Replaces the wizard document with the file at docPath while keeping the pending
        // nextState, so the navigation already chosen still applies. No version check is made
        // here, unlike hasSavedWizardDoc, and a read failure returns false with the current
        // document unchanged.
        try {
            if (docPath != null) {
                Document doc = readDoc(docPath);
                //first, remember the current value of nextState:
                String nextState = getNodeText(wizardDoc, "current/nextState", true);
                //set the new doc
                setWizardDoc(doc);
                //then reset the nextState variable
                if (nextState != null) {
                    setNodeText(wizardDoc, "nextState", nextState);
                }

                return true;
            }
        }
        catch (Exception e) {
            //return false for all exceptions
        }

        return false;
    }
    
    
    /**
     * Writes the current wizard document to docPath, replacing any file there. False means no
     * doc-path is configured or the write failed.
     */
    public boolean saveWizardDoc() {
        try {
            if (docPath != null) {
                writeDoc(wizardDoc, docPath);

                return true;
            }
        }
        catch (Exception e) {
            //return false for all exceptions
        }

        return false;
    }


    /**
     * Resets the wizard document to a fresh clone of the init-state copy while keeping the pending
     * nextState. Cloning keeps initialDoc unchanged for later resets.
     */
    public boolean defaultWizardDoc() {
        //first, remember the current value of nextState:
        String nextState = getNodeText(wizardDoc, "current/nextState", true);
        //set the new doc
        setWizardDoc((Document) initialDoc.clone());
        //next, change the nextState back!
        if (nextState != null) {
            setNodeText(wizardDoc, "nextState", nextState);
        }

        return true;
    }
    


    /**
     * True only when the file at docPath can be read and its current/doc-version equals the
     * configured doc-version; a missing version on either side counts as no match.
     */
    public boolean hasSavedWizardDoc() {
        if (docPath != null) {
            try {
                Document doc = readDoc(docPath);
                // check to see if this doc has the same version
                String myVersion = getNodeText(doc, "current/doc-version", true);
                if (myVersion != null && docVersion != null && myVersion.equals(docVersion)) {
                    return true;
                }
            }
            catch (Exception e) {
                // don't do anything, just return false
            }
        }
        return false;
    }


    /**
     * Makes the same check as hasSavedWizardDoc but for any task in the install document, using
     * that task's own doc-path and doc-version. Returns null for a missing task or path, an
     * unreadable file, or a version mismatch.
     */
    public Document findWizardDoc(String taskID) {
        Node taskNode = findTaskNode(taskID);
        if (taskNode == null) {
            return null;
        }

        String docPath = getNodeText(taskNode, "init-state/doc-path", true);
        String docVersion = getNodeText(taskNode, "init-state/doc-version", true);
        if (docPath != null) {
            try {
                Document doc = readDoc(docPath);
                // check to see if this doc has the same version
                String myVersion = getNodeText(doc, "current/doc-version", true);
                if (myVersion != null && docVersion != null && myVersion.equals(docVersion)) {
                    return doc;
                }
            }
            catch (Exception e) {
                // don't do anything, just return null
            }
        }
        return null;
    }

    
    public Document getWizardDoc() {
        return wizardDoc;
    }
    
    
    public void setWizardDoc(Document doc) {
        wizardDoc = doc;
    }
    
    
    public Document getInstallDoc() {
        return installDoc;
    }
    
    public TaskContext getTaskContext() {
        return context;
    }

    public String getIPAddress() {
        return ipAddress;
    }
    
    /**
     * Returns the first task element whose id child text equals taskID exactly, or null if none
     * matches; readXml must have loaded installDoc first.
     */
    public Node findTaskNode(String taskID) {
        Node taskNode = null;
        
        // search for the 'task' element with the right 'id'
        List tasks = installDoc.selectNodes("/install/task/id");
        for (Iterator t=tasks.iterator(); t.hasNext(); ) {
            Node node = (Node) t.next();
            String text = node.getText();
            if ((text != null) && text.equals(taskID)) {
                taskNode = node.getParent();
                break;
            }
        }

        return taskNode;
    }
    
    /**
     * Returns the text of the first node the XPath selects from startNode. With allowNull false, a
     * missing node throws IllegalArgumentException naming the path, so false is used only for
     * required values.
     */
    public static String getNodeText(Node startNode, String xpath, boolean allowNull) {
        Node node = startNode.selectSingleNode(xpath);
        if (node != null && node.getText() != null) {
            return node.getText();
        }
        if (allowNull) {
            return null;
        }
        throw new IllegalArgumentException("Xml doc doesn't contain value for "+xpath);
    }
    
    
    /**
     * Walks the '/'-separated path from current, creating each missing element, then replaces the
     * text of the last one. Empty segments are skipped, so a leading slash only means the walk
     * starts at the node passed in. Only Text children are removed, so child elements stay and the
     * new text is added after them.
     */
    public static void setNodeText(Node current, String xpath, String value) {
        StringTokenizer st = new StringTokenizer(xpath, "/");
        String name; 
        
        // A null value is logged with a stack trace and stored as an empty string.
        if (value == null) {
            try {
                throw new Exception("setNodeText called with null value on path "+xpath+".");
            }
            catch (Exception e) {
                e.printStackTrace();
                value = "";
            }
        }
       
        // look for matches to the specified parts of the xpath
        while (st.hasMoreElements()) {
            name = (String) st.nextElement();
            Node next = null;

            // parse out the index for this element
            int start = name.indexOf('[');
            // A segment such as item[2] uses a zero-based index, unlike XPath. With no item
            // elements yet, the loop adds items 0, 1 and 2 and continues from the last one. A
            // non-numeric index becomes 0, and the segment must contain ']' after its '['.
            if (start != -1) {
                int end = name.indexOf(']');
                String elementName = name.substring(0, start);
                String indexStr = name.substring(start+1, end);
                int index = 0;
                try {
                    index = Integer.parseInt(indexStr);
                }
                catch (NumberFormatException nfe) {
                    //do nothing, just use'index' as '0'
                }

                // process the different cases for [index] by existence/add:
                List nodes = current.selectNodes(elementName);
                int nodesSize = 0;
                if (nodes != null) {
                    nodesSize = nodes.size();
                }
                if (index >= nodesSize) {
                    //add enough elements
                    for (int i=nodesSize; i<=index; i++) {
                        next = ( (Branch) current).addElement(elementName);
                    }
                }
                else {
                    // get the ith element
                    next = (Node) nodes.get(index);
                }
            }
            else {
                // A plain segment reuses the first matching child and creates one only when none
                // exists.
                next = current.selectSingleNode(name);
                if (next == null) {
                    next = ( (Branch) current).addElement(name);
                }
            }
            current = next;
        } // end while loop

        // remove all the text nodes of the current node and set the new value
        for (int i=0; i<100; i++) { // bounded to avoid looping forever
            boolean done = true;
            for (Iterator it=((Branch)current).nodeIterator(); it.hasNext(); ) {
                Node node = (Node) it.next();
                if (node instanceof Text) {
                    try {
                        // If the iterator refuses removal, the node is removed from the element
                        // directly and the scan restarts, because the iterator cannot go on after
                        // that.
                        it.remove();
                    }
                    catch (UnsupportedOperationException usoe) {
                        // The iterator can't remove the node, so remove
                        // the known node directly and start over.
                        if (current instanceof Element) {
                            ( (Element)current).remove((Text)node);
                            done = false;
                            break;
                        }
                    }
                }
            }
            if (done) {
                break;
            }
        }
        ((Branch)current).add(DocumentFactory.getInstance().createText(value));
    } // useful function to write a value to a node in a doc
    
    
    /**
     * Looks up a field by name and never throws: a null name or a missing node gives null. Names
     * without a leading slash get /current/ added, and absolute names are used unchanged.
     */
    public static String getNodeText(Document doc, String name) {
        if (name == null) {
            return null;
        }
        String myPath = name;
        if (!name.startsWith("/")) {
            myPath = "/current/"+name;
        }
        return getNodeText(doc, myPath, true);
    }
    

    /**
     * Writes a field by name, adding /current/ to relative names; for example, 'nextState' from
     * restoreWizardDoc goes to /current/nextState.
     */
    public static void setNodeText(Document doc, String name, String value) {
        String myPath = name;
        if (!name.startsWith("/")) {
            myPath = "/current/"+name;
        }
        setNodeText((Node)doc, myPath, value);
    }

    
    /**
     * Formats the key from the module's bundle, not this gadget's, and stores the result as the
     * wizard document's error message.
     */
    public void setErrorMessage(String messageKey, Object [] args) {
        String errorBody = getMessage(moduleResources, messageKey, args);
        setErrorMessage(errorBody);
    }
    
    
    /**
     * The error is kept inside the wizard document, so it is published with the page.
     */
    public void setErrorMessage(String message) {
        setNodeText(wizardDoc, "/current/errorMessage", message);
    }
    
    /**
     * Removes only the first errorMessage element under current, and does nothing before the first
     * start request, when wizardDoc is null.
     */
    public void removeErrorMessage() {
        //first, remove the error message tag
        if (wizardDoc != null) {
            Node node = wizardDoc.selectSingleNode("/current/errorMessage");
            if (node != null) {
                node.getParent().remove(node);
            }
        }
    }

    
    public ResourceBundle getModuleResources() {
        return moduleResources;
    }

    
    /**
     * res must be non-null; the fallback key text is formatted with args in the same way as a
     * bundle string.
     */
    public String getMessage(ResourceBundle res, String keyName, Object [] args) {
        String s = null;
        try {
            s = res.getString(keyName);
        }
        catch (MissingResourceException mre) {
            // a missing key falls back to the key name below
        }
        if (s == null) {
            s = keyName;
        }
        return eMFrameUtils.formatMessage(s, args);
    }

    
    // lots of useful debugging functions:
    public static void printDoc(Document outDoc) throws Exception {
        // Prints with a two-space indent, new lines and no XML declaration; System.out is flushed
        // but not closed.
        OutputFormat of = new OutputFormat("  ", true);
        of.setSuppressDeclaration(true);
        PrintWriter pw = new PrintWriter(System.out);
        
        XMLWriter xmlw = new XMLWriter(pw, of);
        xmlw.write( outDoc );
        pw.flush();
    }

    
    /**
     * Overwrites filePath in the same format as printDoc. The writer is closed even when writing
     * fails, and a relative path resolves against the process working directory.
     */
    public static void writeDoc(Document outDoc, String filePath) throws IOException {
        File f = new File(filePath);
        BufferedWriter bw = new BufferedWriter(new FileWriter(f));
        OutputFormat of = new OutputFormat("  ", true);
        of.setSuppressDeclaration(true);
        XMLWriter xmlw = new XMLWriter(bw, of);
        try {
            xmlw.write( outDoc );
        }
        finally {
            bw.close();
        }
    }
    

    /**
     * Parses the file with a new SAXReader on each call; I/O and parse errors pass to the caller.
     */
    public static Document readDoc(String filePath) throws IOException, DocumentException {
        File f = new File(filePath);
        SAXReader reader = new SAXReader();

        //read in the info and get all the file info from it
        Document xmlDoc = reader.read(f);
        return xmlDoc;
    }

    
    /**
     * Lets helpers test the same flag that the gadget uses for its own console output.
     */
    public boolean isDebugEnabled() {
        return debug;
    }
    
}
