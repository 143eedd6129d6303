/*
 * Stand-in for the portal host's task context (the portal can't be had here).
 */
package com.novell.emframe.dev;

import java.io.File;

public class TaskContext {

    private final File webappHome;
    /** type, title and body of the message that eMFrameUtils set for the host to show; null when none */
    public String[] message;

    TaskContext(File webappHome) {
        this.webappHome = webappHome;
    }

    /** the root folder of the web application that the request came in to */
    public File getWebappHome() {
        return webappHome;
    }
}
