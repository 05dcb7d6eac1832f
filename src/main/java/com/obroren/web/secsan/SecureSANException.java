/*
 * Checked base exception for this package, carrying only a message.
 */
package com.obroren.web.secsan;

public class SecureSANException extends Exception
{
    public SecureSANException(String message)
    {
        super(message);
    }
}
