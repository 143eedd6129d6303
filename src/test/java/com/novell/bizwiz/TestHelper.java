/*
 * A module helper whose answers tests fix through static fields, which every gadget in the JVM
 * shares; this is why BizWizGadgetTest calls reset() before each test. Most overrides call
 * DebugHelper first and then combine its result with the field or replace it. preparePage throws
 * failure before that call.
 */
package com.novell.bizwiz;

/** a module's helper whose answers a test sets; it keeps the gadget that it was started by */
public class TestHelper extends DebugHelper {

    static BizWizGadget owner;
    static boolean pageOkay;
    static boolean prepareOkay;
    static RuntimeException failure;
    static int syntax;
    static String successMessage;

    static void reset() {
        owner = null;
        pageOkay = true;
        prepareOkay = true;
        failure = null;
        syntax = BizWizGadget.SYNTAX_DONTKNOW;
        successMessage = null;
    }

    public void init(BizWizGadget gadget) {
        owner = gadget;
        super.init(gadget);
    }

    public boolean preparePage(BizWizGadget gadget) {
        if (failure != null) {
            throw failure;
        }
        return super.preparePage(gadget) && prepareOkay;
    }

    public boolean isPageOkay(BizWizGadget gadget) {
        return super.isPageOkay(gadget) && pageOkay;
    }

    public int syntaxCheck(BizWizGadget gadget, String syntax, String value, String xpath, String description) {
        super.syntaxCheck(gadget, syntax, value, xpath, description);
        // Qualified because the parameter syntax hides the static field.
        return TestHelper.syntax;
    }

    public String getSuccessMessage(BizWizGadget gadget) {
        return successMessage;
    }
}
