/*
 * Encodes a string's UTF-8 bytes as standard, padded Base64 text.
 */
package com.obroren.web.secsan;

import java.nio.charset.StandardCharsets;

public class Base64
{
    public static String encode(String data)
    {
        return java.util.Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }
}
