/*
 * A stand-in for the storage switch's web server, not the switch: a plain loopback server that answers
 * SecInfo.html, Authenticate.html and Logout.html in the switch's text format, so that SecureSANContext
 * can be run and tested where no switch can be had. Its accounts and AUTHVERSION come from whoever starts it.
 * The switch's Web licence check stays in force: it starts unlicensed and then answers every page with the
 * missing-licence page; only a test's own call to setWebLicensed(true) licenses it.
 *
 * Start: java stubs/SwitchStandIn.java PORT AUTHVERSION user:password:role ...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SwitchStandIn
{
    private final static String NOLICENSE = "--BEGIN NOLICENSE";

    private final HttpServer server;
    private final int authVersion;
    private final Map<String, String[]> accounts = new HashMap<>(); // user -> {password, role}
    private final Map<String, String> sessions = new HashMap<>();   // live token -> user
    private final Random random = new Random();
    private String newestRandom;
    private volatile boolean webLicensed;

    public SwitchStandIn(int port, int authVersion, String... accounts) throws IOException
    {
        for (String account : accounts) {
            String[] fields = account.split(":", 3);
            this.accounts.put(fields[0], new String[] {fields[1], fields[2]});
        }
        this.authVersion = authVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        SwitchStandIn standIn = new SwitchStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Switch stand-in (without Web licence) on " + standIn.getUrl());
    }

    public void setWebLicensed(boolean licensed)
    {
        webLicensed = licensed;
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String page = exchange.getRequestURI().getPath().substring(1);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        String body;
        if (!webLicensed) {
            body = NOLICENSE + "\n";
        }
        else if (page.equals("SecInfo.html")) {
            newestRandom = newRandom();
            body = "--BEGIN SECINFO\nSECURITY=ON\nprimaryFCS=yes\nREALM=SANswitch\nresource=switch\n"
                    + "hasUpfrontLogin=yes\nAUTHVERSION=" + authVersion + "\nswitchType=71\nRANDOM=" + newestRandom
                    + "\n--END SECINFO\n";
        }
        else if (page.equals("Authenticate.html")) {
            body = "--BEGIN AUTHENTICATE\n" + authenticate(authorization, exchange.getRequestURI().getQuery() != null)
                    + "--END AUTHENTICATE\n";
        }
        else if (page.equals("Logout.html")) {
            boolean dropped = authorization != null && sessions.remove(authorization.substring(authorization.indexOf(' ') + 1)) != null;
            body = "--BEGIN LOGOUT\n" + (dropped ? "logout=yes\n" : "logout=no\nerrCode=E6\n") + "--END LOGOUT\n";
        }
        else {
            status = 404;
            body = "Not found\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String authenticate(String authorization, boolean pageAsked)
    {
        if (authorization == null) {
            return refused(2);
        }
        String[] typeAndKey = authorization.split(" ", 2);
        if (!typeAndKey[0].equals("Custom_Basic") || typeAndKey.length < 2) {
            return refused(7);
        }
        String key = typeAndKey[1];
        String user = sessions.get(key);
        String answer = "";
        if (user == null) {
            String[] credentials = new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8).split(":", 3);
            String[] account = accounts.get(credentials[0]);
            if (account == null) {
                return refused(4);
            }
            if (credentials.length < 2 || !credentials[1].equals(account[0])) {
                return refused(8);
            }
            String used = credentials.length > 2 ? credentials[2] : null;
            if (authVersion == 3) {
                used = newRandom();
                answer = "Identifier=" + used + "\n";
            }
            else if (used == null || !used.equals(newestRandom)) {
                return refused(9);
            }
            user = credentials[0];
            sessions.put(authVersion == 1 || authVersion == 3 ? encode(user + ":xxx:" + used) : key, user);
        }
        String role = accounts.get(user)[1];
        answer += "authenticated=yes\nusername=" + user + "\nuserrole=" + role + "\n";
        if (pageAsked) {
            answer += "isAuthorized=" + (role.equals("admin") ? 1 : 0) + "\n";
        }
        return answer;
    }

    private static String refused(int errCode)
    {
        return "authenticated=no\nerrCode=E" + errCode + "\n";
    }

    private static String encode(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String newRandom()
    {
        return String.valueOf(random.nextInt(Integer.MAX_VALUE));
    }
}
