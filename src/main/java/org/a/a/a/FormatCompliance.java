/*
 * Collects comments about how closely input follows a file format and prints them as a numbered
 * report under the format's name. toString renders the same report as dump by writing it into a
 * StringWriter.
 */
package org.a.a.a;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Report on the compliance with a file format.
 */

public class FormatCompliance {

    private final List<String> comments;
    private final String description;
    private final boolean failOnError;

    /**
     * formatName becomes the report heading; enabled is stored as failOnError.
     */
    public FormatCompliance(String formatName, boolean enabled) {
        this.comments = new ArrayList<String>();
        this.description = formatName;
        this.failOnError = enabled;
    }

    /**
     * Returns a new disabled instance named "ignore" on each call.
     */
    public final static FormatCompliance getDefault() {
        return new FormatCompliance("ignore", false);
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        dump(new PrintWriter(sw));
        return sw.getBuffer().toString();
    }

    public void dump(PrintWriter pout) {
        pout.println("Format Compliance: "+description);
        // With no comments, the report says so. Otherwise, numbering starts at 1, so the second
        // comment prints as a tab, then "2: " and its text.
        if (comments.size() == 0)
            pout.println("\tNo comments.");
        else {
            for (int i = 0; i < comments.size(); i++) {
                pout.println("\t"+(i+1)+": "+comments.get(i));
            }
        }
        pout.println("");
        // Flushing pushes the report through, whether the writer is buffered or wraps a
        // StringWriter for toString.
        pout.flush();
    }

}
