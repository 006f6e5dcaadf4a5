package com.hp.hpflow.util;

import android.util.Base64;

/**
 * Base64 for the Basic authorization header.
 */
public class MyBase64 {

    /**
     * RFC 4648 alphabet with '=' padding and no line breaks, so the result fits in one header line.
     */
    public static byte[] encodeBase64(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
