/*
 * Implements every helper callback as a pass-through that prints the current page name only when
 * the gadget's debug flag is on. It accepts every page and leaves syntax decisions to the gadget.
 */
package com.novell.bizwiz;

public class DebugHelper implements BizWizHelper {

    public void init(BizWizGadget gadget) {
        if (gadget.isDebugEnabled()) {
            System.out.println("########## DebugHelper.init called: "+ gadget.getPageName());
        }
    }
    
    
    public boolean preparePage(BizWizGadget gadget) {
        if (gadget.isDebugEnabled()) {
            System.out.println("########## DebugHelper.preparePage called: "+ gadget.getPageName());
        }
        return true;
    }
    
    
    public boolean isPageOkay(BizWizGadget gadget) {
        if (gadget.isDebugEnabled()) {
            System.out.println("########## DebugHelper.isPageOkay called: "+gadget.getPageName());
        }
        return true;
    }
    
    
    public int syntaxCheck(BizWizGadget gadget, String syntax, String value, String xpath, String description) {
        if (gadget.isDebugEnabled()) {
            System.out.println("########## DebugHelper.syntaxCheck called: "
                    +gadget.getPageName()+", "+syntax+", "+value+", "
                    +xpath+", '"+description+"'.");
        }
        // SYNTAX_DONTKNOW makes the gadget fall back to its built-in check, which tests only
        // number syntax.
        return BizWizGadget.SYNTAX_DONTKNOW;
    }
    
    
    public String getSuccessMessage(BizWizGadget gadget) {
        // Null makes the gadget use its default BizWiz.Success text with the module name.
        return null;
    }
    
}
