/*
 * Stand-in for the portal host's factory (the portal can't be had here).
 */
package com.novell.emframe.dev;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import com.novell.nps.gadgetManager.BaseGadgetInstance;

public class eMFrameFactory {

    public static TaskContext createTaskContext(HttpServletRequest req, BaseGadgetInstance gadget) {
        return new TaskContext(new File(req.getServletContext().getRealPath("/")));
    }
}
