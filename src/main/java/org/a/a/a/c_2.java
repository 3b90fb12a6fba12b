package org.a.a.a;

import java.io.IOException;
import java.util.Map;

import org.a.a.a.a.b;
import org.a.a.a.a.h;

/**
 * Base class of the format parsers.
 */
public abstract class c_2 extends b {

    /**
     * Returns one instance of each known parser.
     */
    public final static c_2[] a() {
        // Builds new instances on every call, so callers never share parser state.
        return new c_2[] { 
                new org.a.a.a.b.a.a_2(),
                new org.a.a.a.b.b.a_2(),
                new org.a.a.a.b.c.a_2(),
                new org.a.a.a.b.d.a_2(),
                new org.a.a.a.b.e.a_2(),
                new org.a.a.a.b.f.c_2(),
                new org.a.a.a.b.g.a_2(),
                new org.a.a.a.b.h.b(),
                new org.a.a.a.b.i.a_2(),
                new org.a.a.a.b.j.a_2(),
                new org.a.a.a.b.k.c(),
                new org.a.a.a.b.l.i(),
                new org.a.a.a.b.m.a_2(),
                new org.a.a.a.b.n.a_2(),
                new org.a.a.a.b.o.a_2()
        };
    }

    /**
     * Wraps the given bytes and passes them on with the given options.
     * 
     * @param dataSource the bytes to read
     * @param optionSettings the options, may be null
     * @return the result of the parser
     */
    public final h a(byte[] dataSource, Map<String, Object> optionSettings) throws IOException, d {
        // Only wraps the array and passes it on. Parsing happens in the abstract overload, which
        // subclasses provide.
        org.a.a.a.a.a.b dataSource_ = new org.a.a.a.a.a.b(dataSource);
        return a(dataSource_, optionSettings);
    }

    public abstract h a(org.a.a.a.a.a.a_2 dataSource, Map<String, Object> optionSettings) throws IOException, d;

    /**
     * Returns the file extensions which are supported by this parser.
     * 
     * @return a list of file extensions, or null, if no extension check
     * should be performed.
     */
    abstract protected String[] b();

    /**
     * Returns the types which this parser supports.
     * @return array with supported types
     */
    abstract protected b_2[] c();

    /**
     * If extensions are provided, returns true if one of the extensions matches, 
     * else false. Without extensions, returns true.
     * @param fileName name of a file 
     * @return confirmation of a supported extension
     */
    protected final boolean a(String fileName) {
        String[] expectedExtensions = b();
        if (expectedExtensions != null) {
            // The substring keeps the dot, so extensions must be listed with a leading dot. Both
            // sides are lower-cased, so "photo.JPG" gives ".jpg" and matches ".jpg". "a.tar.gz"
            // checks only ".gz". When extensions are listed, a name without any dot fails.
            int pos = fileName.lastIndexOf(".");
            if(pos>=0) {
                String dc = fileName.substring(pos).toLowerCase();
                for( String e : expectedExtensions ) {
                    if ( e.toLowerCase().equals(dc) )
                        return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Checks, if the given type is supported by this parser.
     * 
     * @param mimeType
     *            the type
     * @return true if the type is supported, false otherwise.
     */
    public boolean a(b_2 mimeType) {
        // Matching uses equals on b_2, not identity.
        for (b_2 supported : c()) {
            if (supported.equals(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Checks, if the STRICT option is specified.
     * 
     * @param options the options 
     * @return the strict setting
     */
    public final static boolean a(Map<String, Object> options) {
        // The STRICT value must be a Boolean. Any other type throws ClassCastException, and a key
        // mapped to null throws NullPointerException when unboxed.
        if (options != null && options.containsKey("STRICT")) {
            return ((Boolean) options.get("STRICT")).booleanValue();
        } else {
            return false;
        }
    }

}
