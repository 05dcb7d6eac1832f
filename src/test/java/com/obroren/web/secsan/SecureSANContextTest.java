/*
 * Runs SecureSANContext against a SwitchStandIn server on loopback. Before each test a fresh
 * licensed server starts at AUTHVERSION 1 with an admin and an operator account, and it is stopped
 * afterwards; tests that need another server start and stop their own. The tests drive contexts
 * through updateContext, login by credentials or held token, page authorization, logout, challenge
 * handling, raw requests and credential encoding, and assert on the state each call leaves behind.
 */
package com.obroren.web.secsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obroren.web.net.Request;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SwitchStandIn;

public class SecureSANContextTest
{
    /**
     * These pairs match the accounts licensedSwitch sets up; only the first has role admin, the
     * one the server authorizes for pages.
     */
    private final static String[] ADMIN = {"admin", "password"};
    private final static String[] OPERATOR = {"oper", "secret"};

    private SwitchStandIn standIn;

    @Before
    public void startSwitch() throws IOException
    {
        standIn = licensedSwitch(1);
    }

    @After
    public void stopSwitch()
    {
        standIn.stop();
    }

    private static SwitchStandIn licensedSwitch(int authVersion) throws IOException
    {
        // Port 0 lets the system choose a free port, and each account string is
        // user:password:role.
        SwitchStandIn sw = new SwitchStandIn(0, authVersion, "admin:password:admin", "oper:secret:operator");
        // The server starts unlicensed and answers every page with the missing-licence line until
        // this call.
        sw.setWebLicensed(true);
        return sw;
    }

    private static SecureSANContext context(SwitchStandIn sw) throws IOException
    {
        return SecureSANContext.getInstance(new URL(sw.getUrl()));
    }

    private static String decode(String token)
    {
        return new String(java.util.Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
    }

    @Test
    public void readsSecurityInfoByRetryAndPlainCommunication() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        // The same context is checked under communication type 1 and then 0, so the second
        // updateContext must yield the same values. The values come from the server's SecInfo
        // page, such as AUTHVERSION=1 and switchType=71.
        for (int commType : new int[] {1, 0}) {
            ctx.setCommunicationType(commType);
            ctx.updateContext();
            assertTrue(ctx.isSecurityEnabled());
            assertTrue(ctx.isPrimaryFCS());
            assertTrue(ctx.isUpfrontLogin());
            assertEquals("SANswitch", ctx.getRealm());
            assertEquals("switch", ctx.getResource());
            assertEquals(0, ctx.getAuthType());
            assertEquals(1, ctx.getAuthVersion());
            assertEquals(71, ctx.getSwitchType());
        }
    }

    @Test
    public void logsInWithPasswordAndRefusesAWrongOne() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        // No updateContext is called first, so the test relies on verifyAuthen working on a fresh
        // context.
        ctx.verifyAuthen(ADMIN);
        assertTrue(ctx.isAuthenticated());
        assertEquals("admin", ctx.getAuthenUser());
        assertEquals("admin", ctx.getAuthenRole());
        assertEquals("admin", ctx.getAuthenInfo("userrole"));
        // At AUTHVERSION 1 the server keys the session on the Base64 of user:xxx:RANDOM, so the
        // held token must decode to that prefix.
        assertTrue(decode(ctx.getAuthenToken()).startsWith("admin:xxx:"));
        assertEquals(0, ctx.getErrorCode());

        // A wrong password must also drop the token from the earlier successful login.
        ctx.verifyAuthen(new String[] {"admin", "wrong"});
        assertFalse(ctx.isAuthenticated());
        assertNull(ctx.getAuthenToken());
        // The server refuses a wrong password with errCode=E8, which the test expects to read back
        // as 8.
        assertEquals(8, ctx.getErrorCode());
    }

    @Test
    public void retriesLoginWhenTheRandomIsOutdated() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        ctx.updateContext();
        // A second context's SecInfo request makes the server issue a newer RANDOM. The one ctx
        // read is now stale and the server refuses it with E9, yet the login must still succeed.
        context(standIn).updateContext();
        ctx.verifyAuthen(ADMIN);
        assertTrue(ctx.isAuthenticated());
    }

    @Test
    public void logsInWithAuthVersion3() throws Exception
    {
        // At AUTHVERSION 3 the server ignores any random sent in the key, makes a fresh one,
        // returns it as Identifier and keys the session on user:xxx:Identifier, which the next
        // assertions check.
        SwitchStandIn v3 = licensedSwitch(3);
        try {
            SecureSANContext ctx = context(v3);
            ctx.verifyAuthen(ADMIN);
            assertTrue(ctx.isAuthenticated());
            assertEquals(3, ctx.getAuthVersion());
            assertEquals("admin:xxx:" + ctx.getAuthenInfo("Identifier"), decode(ctx.getAuthenToken()));

            SecureSANContext other = context(v3);
            // The server finds the token among its live sessions and accepts it without a
            // password.
            other.verifyAuthen(ctx.getAuthenToken());
            assertTrue(other.isAuthenticated());
        }
        finally {
            v3.stop();
        }
    }

    @Test
    public void acceptsAHeldToken() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        ctx.verifyAuthen(OPERATOR);

        SecureSANContext second = context(standIn);
        // The operator's token is passed as a plain string; because the server looks it up as a
        // live session, the user and token must carry over unchanged.
        second.verifyAuthen(ctx.getAuthenToken());
        assertTrue(second.isAuthenticated());
        assertEquals("oper", second.getAuthenUser());
        assertEquals(ctx.getAuthenToken(), second.getAuthenToken());

        SecureSANContext third = context(standIn);
        // initAuthen with the same token must also leave the context authenticated, with the role
        // the server reports.
        third.initAuthen(ctx.getAuthenToken());
        assertTrue(third.isAuthenticated());
        assertEquals("operator", third.getAuthenRole());
    }

    @Test
    public void authorizesTheRequestedPageForAdminOnly() throws Exception
    {
        // The system property page is set for this test only; finally puts the old value back, or
        // clears it if there was none.
        String saved = System.getProperty("page");
        System.setProperty("page", "SwitchExplorer.html");
        try {
            SecureSANContext ctx = context(standIn);
            ctx.verifyAuthen(ADMIN);
            // The server adds isAuthorized only when the Authenticate request carries a query
            // string, and gives 1 only for role admin.
            assertTrue(ctx.isAuthorized());
            assertEquals(0, ctx.getErrorCode());

            // After switching to the operator on the same context, it is still authenticated but
            // must not be authorized, with 0x1f as the expected error code.
            ctx.verifyAuthen(OPERATOR);
            assertTrue(ctx.isAuthenticated());
            assertFalse(ctx.isAuthorized());
            assertEquals(0x1f, ctx.getErrorCode());

            ctx.verifyAuthen(ADMIN);
            // A refused login after an admin one must clear the authorization as well.
            ctx.verifyAuthen(new String[] {"admin", "wrong"});
            assertFalse(ctx.isAuthorized());
        }
        finally {
            if (saved == null) {
                System.clearProperty("page");
            }
            else {
                System.setProperty("page", saved);
            }
        }
    }

    @Test
    public void logoutEndsTheSession() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        ctx.verifyAuthen(ADMIN);
        String token = ctx.getAuthenToken();
        // The server drops the session on Logout.html, so the token saved above must be refused by
        // another context afterwards.
        ctx.logout();
        assertFalse(ctx.isAuthenticated());
        assertNull(ctx.getAuthenToken());
        assertEquals(6, ctx.getErrorCode());

        SecureSANContext other = context(standIn);
        other.verifyAuthen(token);
        assertFalse(other.isAuthenticated());
    }

    @Test
    public void challengeResponseOnTheCurrentTokenClearsTheLogin() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        ctx.verifyAuthen(ADMIN);
        Hashtable headers = new Hashtable();
        // A 401 with no challenge headers does not count and must leave the login in place.
        assertFalse(ctx.isChallengeResponse(401, headers));
        assertTrue(ctx.isAuthenticated());

        // A 401 whose WWW-Authenticate uses the Custom_Basic scheme, with an AuthError and a
        // LastPass equal to the current token, must clear the login; the number from E11 becomes
        // the error code.
        headers.put("WWW-Authenticate", "Custom_Basic realm=SANswitch");
        headers.put("AuthError", "E11");
        headers.put("LastPass", ctx.getAuthenToken());
        assertTrue(ctx.isChallengeResponse(401, headers));
        assertFalse(ctx.isAuthenticated());
        assertEquals(11, ctx.getErrorCode());

        ctx.verifyAuthen(ADMIN);
        // invalidAuthen must end the login too, leaving error code 6 as logout does.
        ctx.invalidAuthen();
        assertFalse(ctx.isAuthenticated());
        assertEquals(6, ctx.getErrorCode());
    }

    @Test
    public void sendsOwnRequestsAndReportsSwitchErrors() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        // doCommunication returns the raw Response for any page the server knows.
        assertTrue(ctx.doCommunication(new Request("SecInfo.html", null)).getData().contains("SECURITY=ON"));
        // The server answers unknown pages with 404, which must surface as SSWCommException.
        assertThrows(SSWCommException.class, () -> ctx.doCommunication(new Request("Missing.html", null)));

        // This server is never licensed, so every page is the missing-licence line, which both raw
        // requests and updateContext must turn into NoLicenseException.
        SwitchStandIn unlicensed = new SwitchStandIn(0, 1, "admin:password:admin");
        try {
            SecureSANContext noLicense = context(unlicensed);
            assertThrows(NoLicenseException.class, () -> noLicense.doCommunication(new Request("SecInfo.html", null)));
            assertThrows(NoLicenseException.class, noLicense::updateContext);
            // Once the server is stopped, the connection fails and the IOException must come
            // through updateContext unchanged.
            unlicensed.stop();
            assertThrows(IOException.class, noLicense::updateContext);
        }
        finally {
            unlicensed.stop();
        }
    }

    @Test
    public void encodesCredentialsAndAuthorizationData() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        // The expected values are fixed Base64 strings. The authorization data must be the key
        // after the Custom_Basic scheme and a space, the form the server's Authenticate handler
        // splits apart.
        assertEquals("YWAfgD99hXKhq4fbcqD=", ctx.encodeCredential(ADMIN));
        String key = ctx.encodeCredential(ADMIN, "4711");
        assertEquals("YWRtaW46cGFzc3dvcmQ6NDcxMQ==", key);
        assertEquals("Authorization", ctx.getAuthorizationHeader());
        assertEquals("Custom_Basic YWRtaW46cGFzc3dvcmQ6NDcxMQ==", ctx.getAuthorizationData(key));
    }

    @Test
    public void refusesUnknownCommunicationType() throws Exception
    {
        SecureSANContext ctx = context(standIn);
        // An unknown type must throw and leave the initial type, 1, in place.
        assertThrows(IllegalArgumentException.class, () -> ctx.setCommunicationType(2));
        assertEquals(1, ctx.getCommunicationType());
    }
}
