/*
 * Turns certificate text, taken as its US-ASCII bytes, into a Certificate with the standard X.509
 * CertificateFactory. dumpCertificate returns that certificate's own toString text.
 */
package com.obroren.web.secsan;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CertificateManager
{
    public Certificate getCertificate(String data) throws CertificateException
    {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII)));
    }

    public String dumpCertificate(Certificate cert)
    {
        return cert.toString();
    }
}
