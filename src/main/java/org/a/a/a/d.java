/*
 * Subclass of g whose constructors pass a message and optional cause to g; thrown by c_2's parse
 * methods.
 */
package org.a.a.a;

public class d extends g {

    public d(String message) {
        super(message);
    }

    public d(String message, Exception cause) {
        super(message, cause);
    }

}
