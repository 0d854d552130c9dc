/*
 * One static method turns a value into URL-safe text; it also names the avatar cache files.
 */
package com.syredor.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes one value for the compose fragment: UTF-8, a space as %20. A missing value
 * gives "".
 */
public class MyEncoder {
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            // A literal plus is already %2B by then, so only spaces change: "a b+c" gives
            // "a%20b%2Bc".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
