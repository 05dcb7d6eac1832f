/*
 * Exception type that the tests expect when the switch answers with its missing-licence page.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Response;

public class NoLicenseException extends SecureSANException
{
    public NoLicenseException(String message, Response response)
    {
        super(message);
    }
}
