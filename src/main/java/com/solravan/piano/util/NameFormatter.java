package com.solravan.piano.util;

/**
 * Record names as files and titles.
 */
public class NameFormatter {

    /** The file name without its extension. */
    public static String formatTitle(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** The name without the characters a file name can't hold. */
    public static String sanitize(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }
}
