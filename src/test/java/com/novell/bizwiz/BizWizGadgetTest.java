/*
 * Drives BizWizGadget end to end. Each test starts an embedded PortalHost on a free port for one
 * task ID, sends form fields as query parameters, and checks the plain-text answer, whose first
 * line names the stylesheet. A new default CookieManager per test keeps one session cookie, so all
 * of a test's requests reach the same gadget. TestHelper's static fields steer the helper's
 * answers, and its owner field gives tests the live gadget.
 */
package com.novell.bizwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Scanner;

import org.dom4j.Document;
import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.novell.nps.gadgetManager.PortalHost;

/** drives BizWizGadget through the stand-in portal host, one session a test */
public class BizWizGadgetTest {

    private Server server;

    @Before
    public void setUp() {
        // Every gadget reads these static answers, so each test begins from the passing defaults.
        TestHelper.reset();
        // HttpURLConnection resends the session cookie through the default CookieHandler, so all
        // of a test's requests share one session; the new manager drops the previous test's
        // session.
        CookieHandler.setDefault(new CookieManager());
        // The save test expects no saved document at first and then reads and writes these two
        // files.
        new File("target/test-wizard.xml").delete();
        new File("target/test-other.xml").delete();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void start(String taskID, String installFile) throws Exception {
        Properties settings = new Properties();
        if (installFile != null) {
            settings.setProperty("installFile", installFile);
        }
        // Port 0 lets the system pick a free port, which get() reads back through server.getURI().
        server = PortalHost.start("src/test/resources/webapp", taskID, settings, 0);
    }

    /** one request with the given parameter names and values; returns the host's answer */
    private String get(String... params) throws Exception {
        StringBuilder query = new StringBuilder("/?");
        // Parameters come as name and value pairs, both URL-encoded, so get("item[1]", "b") asks
        // for /?item%5B1%5D=b& and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            query.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                .append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        try (InputStream in = server.getURI().resolve(query.toString()).toURL().openStream()) {
            // The \A pattern matches only at the start of input, so next() returns the whole body
            // as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** asserts the page's stylesheet, and that the answer holds each part */
    private static void assertPage(String page, String stylesheet, String... parts) {
        // So assertPage(page, "page1") needs "stylesheet: page1" and a newline first, which
        // "stylesheet: page10" would not match.
        assertTrue(page, page.startsWith("stylesheet: " + stylesheet + "\n"));
        assertHolds(page, parts);
    }

    private static void assertHolds(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text, text.contains(part));
        }
    }

    private static String text(String name) {
        // Reads the live gadget that TestHelper.init recorded, without sending a request.
        return BizWizGadget.getNodeText(TestHelper.owner.getWizardDoc(), name);
    }

    @Test
    public void startShowsFirstPageWithCopyOfInitState() throws Exception {
        start("test.wizard", null);
        assertPage(get(), "page1", "<current>", "<userName>nobody</userName>");
        get("nextState", "page2", "userName", "ann");
        // After ann was stored on page2, initialState shows nobody again, because current is
        // rebuilt from the initial state.
        assertPage(get("nextState", "initialState"), "page1", "<userName>nobody</userName>");
    }

    @Test
    public void installFileSettingIsReadInsteadOfModuleFolder() throws Exception {
        start("other.wizard", "test/install/NSBSInstall.xml");
        assertPage(get(), "other", "<current>");
    }

    @Test
    public void nextPageStoresFieldsAtTheirPaths() throws Exception {
        start("test.wizard", null);
        get();
        // The backslash in /current/address\city makes nested address and city elements. The index
        // in item[1] counts from zero, so an empty item comes before b.
        assertPage(get("nextState", "page2", "userName", "ann", "/current/address\\city", "Provo", "item[1]", "b"),
            "page2", "<userName>ann</userName>", "<address><city>Provo</city></address>", "<item/><item>b</item>");
    }

    @Test
    public void cancelGoesBackWithoutStoringAndCancelWithPageReplacesCurrent() throws Exception {
        start("test.wizard", null);
        get();
        get("nextState", "page2");
        // A plain cancel stores nothing, so zed is lost.
        assertPage(get("nextState", "cancel", "userName", "zed"), "page1", "<userName>nobody</userName>");
        get("nextState", "page2");
        // cancel;page3 stores bob and shows page3 in place of page2, so the next cancel returns to
        // page1.
        assertPage(get("nextState", "cancel;page3", "userName", "bob"), "page3", "<userName>bob</userName>");
        assertPage(get("nextState", "cancel"), "page1");
    }

    @Test
    public void refreshKeepsPageAndSaveReturnsToPrevious() throws Exception {
        start("test.wizard", null);
        get();
        get("nextState", "page2");
        assertPage(get("nextState", "refreshNow", "userName", "tom"), "page2", "<userName>tom</userName>");
        assertPage(get("nextState", "save", "userName", "sam"), "page1", "<userName>sam</userName>");
    }

    @Test
    public void numberSyntaxErrorKeepsPageUntilFixed() throws Exception {
        start("test.wizard", null);
        get();
        // With the default SYNTAX_DONTKNOW, the gadget checks the number itself and stays on
        // page1.
        assertPage(get("nextState", "page2", "age", "abc"), "page1",
            "<errorMessage>The value of Age must be a number.</errorMessage>");
        String page = get("nextState", "page2", "age", "42");
        assertPage(page, "page2");
        assertFalse(page, page.contains("errorMessage"));
    }

    @Test
    public void doneShowsSuccessMessage() throws Exception {
        start("test.wizard", null);
        get();
        assertEquals("stylesheet: done\nsuccess: Test Module is finished\nThe Test Module wizard is done.\n",
            get("nextState", "done"));
    }

    @Test
    public void unknownTaskAndMissingInstallFileShowErrors() throws Exception {
        start("test.nosuch", null);
        assertPage(get(), "", "error: java.lang.NullPointerException\n");
        // tearDown stops only the last server, so this one is stopped here.
        server.stop();
        start("other.wizard", null);
        assertPage(get(), "", "error: org.dom4j.DocumentException\n", "NSBSInstall.xml");
    }

    @Test
    public void errorAfterPushPopsThePage() throws Exception {
        start("test.wizard", null);
        get();
        TestHelper.failure = new IllegalStateException("helper failed");
        assertEquals("stylesheet: page1\nerror: java.lang.IllegalStateException\nhelper failed\n",
            get("nextState", "page2"));
        TestHelper.failure = null;
        assertPage(get("nextState", "refresh"), "page1");
    }

    @Test
    public void enableDebugFieldPrintsParametersDocumentAndHelperCalls() throws Exception {
        start("test.wizard", null);
        get();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            get("nextState", "page2", "enable-debug", "true");
            get("nextState", "page3", "userName", "ann");
        }
        finally {
            // Restored in finally, so a failing request can't leave later tests writing into
            // printed.
            System.setOut(out);
        }
        // Both requests count here: the page1 and page2 helper calls come from the move to page2,
        // and userName = ann comes from the next request.
        assertHolds(printed.toString(), "Parameters:\n", "userName = ann",
            "DebugHelper.isPageOkay called: page1", "DebugHelper.preparePage called: page2", "Document:\n");
    }

    @Test
    public void helperDecidesOverPageAndSyntaxAndSuccessText() throws Exception {
        start("test.wizard", null);
        get();
        TestHelper.pageOkay = false;
        assertPage(get("nextState", "page2"), "page1");
        TestHelper.pageOkay = true;
        TestHelper.prepareOkay = false;
        assertPage(get("nextState", "page2"), "page1");
        TestHelper.prepareOkay = true;
        TestHelper.syntax = BizWizGadget.SYNTAX_OKAY;
        // SYNTAX_OKAY from the helper accepts abc without the gadget's own number check.
        assertPage(get("nextState", "page2", "age", "abc"), "page2");
        TestHelper.syntax = BizWizGadget.SYNTAX_NOTOKAY;
        // SYNTAX_NOTOKAY rejects even 42 and keeps page2.
        assertPage(get("nextState", "page3", "age", "42"), "page2");
        TestHelper.syntax = BizWizGadget.SYNTAX_DONTKNOW;
        TestHelper.successMessage = "All set.";
        assertTrue(get("nextState", "done").endsWith("\nAll set.\n"));
    }

    @Test
    public void savedWizardDocIsRestoredAndFoundByVersion() throws Exception {
        start("test.wizard", null);
        get();
        get("nextState", "page2", "userName", "ann");
        BizWizGadget gadget = TestHelper.owner;
        assertFalse(gadget.hasSavedWizardDoc());
        assertTrue(gadget.saveWizardDoc());
        assertTrue(gadget.hasSavedWizardDoc());
        get("nextState", "page3", "userName", "bob");
        assertTrue(gadget.restoreWizardDoc());
        assertEquals("ann", text("userName"));
        // Restoring brings back ann but keeps nextState page3, the page now shown.
        assertEquals("page3", text("nextState"));

        BizWizGadget.setNodeText(gadget.getWizardDoc(), "doc-version", "0");
        gadget.saveWizardDoc();
        // A saved document with doc-version 0 does not count as saved.
        assertFalse(gadget.hasSavedWizardDoc());

        assertNull(gadget.findWizardDoc("other.wizard"));
        Document other = BizWizGadget.readDoc("target/test-wizard.xml");
        BizWizGadget.setNodeText(other, "doc-version", "2");
        BizWizGadget.writeDoc(other, "target/test-other.xml");
        // findWizardDoc reads target/test-other.xml for other.wizard and accepts it at doc-version
        // 2 but not at 3.
        assertEquals("ann", BizWizGadget.getNodeText(gadget.findWizardDoc("other.wizard"), "userName"));
        BizWizGadget.setNodeText(other, "doc-version", "3");
        BizWizGadget.writeDoc(other, "target/test-other.xml");
        assertNull(gadget.findWizardDoc("other.wizard"));
    }

    @Test
    public void defaultWizardDocKeepsInitStateDefaults() throws Exception {
        start("test.wizard", null);
        get();
        get("nextState", "page2", "userName", "ann");
        TestHelper.owner.defaultWizardDoc();
        assertEquals("nobody", text("userName"));
        assertEquals("page2", text("nextState"));
        get("nextState", "page3", "userName", "bob");
        TestHelper.owner.defaultWizardDoc();
        assertEquals("nobody", text("userName"));
    }

    @Test
    public void setErrorMessageFormatsFromModuleBundle() throws Exception {
        start("test.wizard", null);
        get();
        TestHelper.owner.setErrorMessage("Test.Error", new Object[] { "x" });
        assertEquals("The value x is wrong.", text("errorMessage"));
    }

    @Test
    public void setNodeTextCreatesAndReusesIndexedElements() throws Exception {
        start("test.wizard", null);
        get();
        Document doc = TestHelper.owner.getWizardDoc();
        // setNodeText counts the index from zero and fills gaps with empty elements, so item[2]
        // makes three items and item[0] then reuses the first.
        BizWizGadget.setNodeText(doc, "list/item[2]", "c");
        BizWizGadget.setNodeText(doc, "list/item[0]", "a");
        BizWizGadget.setNodeText(doc, "list/item[0]", "a2");
        assertEquals(3, doc.selectNodes("/current/list/item").size());
        // XPath counts from one, so the a2 set at item[0] is found at item[1], and c at item[3].
        assertEquals("a2", BizWizGadget.getNodeText(doc, "/current/list/item[1]", false));
        assertEquals("c", BizWizGadget.getNodeText(doc, "list/item[3]"));
    }
}
