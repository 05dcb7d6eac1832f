/*
 * Immutable holder of one reply's HTTP status and body text, which can also tell whether the body
 * is the switch's missing-Web-licence page.
 */
package com.obroren.web.net;

public class Response
{
    /** The line that the switch's page for a missing Web licence holds. */
    private final static String NOLICENSE_MARKER = "--BEGIN NOLICENSE";

    private final int status;
    private final String data;

    public Response(int status, String data)
    {
        this.status = status;
        this.data = data;
    }

    public int getStatus()
    {
        return status;
    }

    public String getData()
    {
        return data;
    }

    public boolean isWebLicenseLost()
    {
        // Any line that equals the marker after trimming counts, wherever it is in the body.
        return data.lines().anyMatch(line -> line.trim().equals(NOLICENSE_MARKER));
    }
}
