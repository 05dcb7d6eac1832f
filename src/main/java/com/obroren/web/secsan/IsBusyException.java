/*
 * A SecureSANException subtype that carries only its message.
 */
package com.obroren.web.secsan;

public class IsBusyException extends SecureSANException
{
    public IsBusyException(String message)
    {
        super(message);
    }
}
