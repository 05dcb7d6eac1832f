/*
 * Reports an unwanted switch reply, naming the reply's HTTP status in the message.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Response;

public class SSWCommException extends SecureSANException
{
    public SSWCommException(Response response)
    {
        super("Switch answered with HTTP status " + response.getStatus());
    }
}
