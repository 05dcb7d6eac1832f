/*
 * Command-line demo. It refreshes a SecureSANContext for the switch URL given as the first
 * argument and prints its security settings. It then logs in with the user and password from the
 * next two arguments and logs out again on success. A SecureSANException is printed as its
 * message; any other exception escapes main.
 */
package examples;

import com.obroren.web.secsan.SecureSANContext;
import com.obroren.web.secsan.SecureSANException;

import java.net.URL;

/** Logs in to a switch and out again: java -cp target/classes examples/Login.java URL USER PASSWORD */
public class Login
{
    public static void main(String[] args) throws Exception
    {
        SecureSANContext ctx = SecureSANContext.getInstance(new URL(args[0]));
        try {
            ctx.updateContext();
            System.out.println("security=" + ctx.isSecurityEnabled() + " primaryFCS=" + ctx.isPrimaryFCS()
                    + " upfrontLogin=" + ctx.isUpfrontLogin() + " realm=" + ctx.getRealm()
                    + " resource=" + ctx.getResource() + " authVersion=" + ctx.getAuthVersion()
                    + " switchType=" + ctx.getSwitchType());
            // Credentials go in as a two-element array, user first, password second.
            ctx.verifyAuthen(new String[] {args[1], args[2]});
            if (ctx.isAuthenticated()) {
                System.out.println("logged in as " + ctx.getAuthenUser() + ", role " + ctx.getAuthenRole());
                ctx.logout();
                System.out.println("logged out");
            }
            else {
                // The error code is printed only when the login was refused, because a successful
                // login logs out at once.
                System.out.println("login refused, error " + ctx.getErrorCode());
            }
        }
        catch (SecureSANException e) {
            System.out.println(e.getMessage());
        }
    }
}
