/*
 * Defines the callbacks a wizard's helper class supplies. BizWizGadget calls init on a start
 * request, isPageOkay and syntaxCheck after storing a page's fields, preparePage before publishing
 * a page, and getSuccessMessage on reaching the done page.
 */
package com.novell.bizwiz;

public interface BizWizHelper {

    // called when the wizard sequence is initialized
    void init(BizWizGadget owner);
    
    
    // calls this method before actually rendering the page
    // if for some reason the page fails, the state is switched back
    // usally would be do some more backend prep work...
    boolean preparePage(BizWizGadget owner);
    
    
    // the user tried to go to the next page, 
    // the last page's information was stored, then this was called 
    // to test if the actual page parameters were okay...
	boolean isPageOkay(BizWizGadget owner);
    
    
    // additional syntax check; returns SYNTAX_OKAY, SYNTAX_NOTOKAY or SYNTAX_DONTKNOW
    int syntaxCheck(BizWizGadget owner, String syntax, String value, String xpath, String description);
    
    
    // returns null if we should use the default text
    String getSuccessMessage(BizWizGadget owner);
    
}
