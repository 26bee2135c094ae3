/*
 * Holds one static boolean per kind of pending job, which the app and P25Session read and write
 * directly; all start false.
 */
package com.fenrino.p25library.util;

/**
 * The pending-job flags. The app sets one before it sends that job's command, and P25Session
 * clears it when the printer answers.
 */
public class GlobalVariable {
    public static boolean PRINTING = false;
    public static boolean LINEAR_BARCODE_PRINTING = false;
    public static boolean PDF47_BARCODE_PRINTING = false;
    public static boolean FEED_LINE = false;
    public static boolean PRINTING_BMP = false;
    public static boolean MSR = false;
}
