package org.a.a.a;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Report on the compliance with a file format.
 */

public class a_2 {

    private final List<String> c;
    private final String b;
    private final boolean a;

    public a_2(String formatName, boolean enabled) {
        this.c = new ArrayList<String>();
        this.b = formatName;
        this.a = enabled;
    }

    /**
     * Returns a new disabled report named "ignore" on each call; no instance is shared.
     */
    public final static a_2 a() {
        return new a_2("ignore", false);
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();
        a(new PrintWriter(sw));
        return sw.getBuffer().toString();
    }

    public void a(PrintWriter pout) {
        pout.println("Format Compliance: "+b);
        // An empty list prints a placeholder line. Entries are numbered from 1, not 0.
        if (c.size() == 0)
            pout.println("\tNo comments.");
        else {
            for (int i = 0; i < c.size(); i++) {
                pout.println("\t"+(i+1)+": "+c.get(i));
            }
        }
        pout.println("");
        // The flush makes sure everything written reaches the StringWriter before toString reads
        // it.
        pout.flush();
    }

}
