package org.dalbevo.statusbar;

/**
 * Where the connectors report skipped rows and failures: one line on standard output.
 */
public class OutputWindow {

    public static void println(String line) {
        System.out.println(line);
    }
}
