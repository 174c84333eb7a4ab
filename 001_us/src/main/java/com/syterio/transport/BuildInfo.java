/*
 * Exposes fixed build identification values as public static string constants.
 */
package com.syterio.transport;

public class BuildInfo {
    public static final String version = "2.0";
    public static final String revisionNumber = "32371";
    public static final String timeStamp = "09-22-2014 14:39:13";
}
