/*
 * Subclass of g whose constructors pass a message and optional cause on to g.
 */
package org.a.a.a;

public class e extends g {

    public e(String message) {
        super(message);
    }

    public e(String message, Exception cause) {
        super(message, cause);
    }

}
