// Stand-in for Atlassian core's FileSize: a byte count as people read it (bytes, kB, MB, GB).
package com.atlassian.core.util;

public final class FileSize {
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    private FileSize() {
    }

    public static String format(Long size) {
        long bytes = size == null ? 0 : size;
        if (bytes < KB) {
            return bytes + " bytes";
        }
        if (bytes < MB) {
            return Math.round((double) bytes / KB) + " kB";
        }
        return bytes < GB ? String.format("%.1f MB", (double) bytes / MB) : String.format("%.2f GB", (double) bytes / GB);
    }
}
