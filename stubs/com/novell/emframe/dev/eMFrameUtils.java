/*
 * Stand-in for the portal host's message helpers (the portal can't be had here).
 */
package com.novell.emframe.dev;

import java.text.MessageFormat;

public class eMFrameUtils {

    public static void setMessage(String type, String title, String body, TaskContext context) {
        context.message = new String[] { type, title, body };
    }

    public static void setErrorMessage(Throwable t, TaskContext context) {
        setMessage("error", t.getClass().getName(), t.getMessage(), context);
    }

    public static String formatMessage(String pattern, Object[] args) {
        return MessageFormat.format(pattern, args);
    }
}
