package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URL;

import org.junit.Test;

public class SecureSANContextTest
{
    private final static String[] ADMIN = {"admin", "password"};

    @Test
    public void encodesCredentialsAndAuthorizationData() throws Exception
    {
        SecureSANContext ctx = SecureSANContext.getInstance(new URL("http://localhost/"));
        assertEquals("YWRtaW46cGFzc3dvcmQ=", ctx.encodeCredential(ADMIN));
        String key = ctx.encodeCredential(ADMIN, "4711");
        assertEquals("YWRtaW46cGFzc3dvcmQ6NDcxMQ==", key);
        assertEquals("Authorization", ctx.getAuthorizationHeader());
        assertEquals("Custom_Basic YWRtaW46cGFzc3dvcmQ6NDcxMQ==", ctx.getAuthorizationData(key));
    }

    @Test
    public void refusesUnknownCommunicationType() throws Exception
    {
        SecureSANContext ctx = SecureSANContext.getInstance(new URL("http://localhost/"));
        assertThrows(IllegalArgumentException.class, () -> ctx.setCommunicationType(2));
        assertEquals(1, ctx.getCommunicationType());
    }
}
