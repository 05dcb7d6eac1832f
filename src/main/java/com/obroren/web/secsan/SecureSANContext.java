/*
 * Keeps the client-side session state for one peer URL. It fetches a security-info page and parses
 * the key=value block between its marker lines into context fields. It then builds Base64
 * credential strings, posts them to an authenticate page, and records the resulting authentication
 * flag, user, role, authorization and error code. Two monitors split the state: CTX_UPDATE_LOCK
 * guards the context fields that m_updateContext refreshes, and AUTH_UPDATE_LOCK guards the fields
 * written by verification, logout, invalidAuthen and challenge handling. Every network call goes
 * through m_doCommunication, which turns a null response, a non-200 status or a lost web license
 * into an exception.
 */
package com.obroren.web.secsan;

import com.obroren.web.net.Request;
import com.obroren.web.net.Response;

import java.io.IOException;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SecureSANContext
{
    /**
     * Error numbers the peer reports in errCode and AuthError after the first character of the
     * value is dropped. m_needUpdateContext picks out the subset that calls for a context refresh
     * and a retry.
     */
    private final static int ERR_NONE                   = 0;
    private final static int ERR_INVALID_REQUEST        = 1;
    private final static int ERR_MISSING_AUTHEN         = 2;
    private final static int ERR_INVALID_ENCRYPT        = 3;
    private final static int ERR_INVALID_USER           = 4;
    private final static int ERR_INVALID_ACL            = 5;
    private final static int ERR_INVALID_SESSION        = 6;
    private final static int ERR_INVALID_AUTHTYPE       = 7;
    private final static int ERR_INVALID_PWD            = 8;
    private final static int ERR_INVALID_RANDOM         = 9;
    private final static int ERR_INVALID_FORMAT         = 0xa;
    private final static int ERR_NOT_AUTHEN             = 0xb;
    private final static int ERR_NO_RADIUS_SERVER       = 0xc;
    private final static int ERR_SESSION_EXCEEDED       = 0xd;
    private final static int ERR_INVALID_SESSION_IP     = 0xe;
    private final static int ERR_PWD_EXPIRED            = 0xf;
    private final static int ERR_ACCOUNT_LOCKOUT        = 0x10;
    private final static int ERR_PWS_PROMPTCHG          = 0x11;
    private final static int ERR_INVALID_AUTHORIZATION  = 0x1f;
    private final static int MAX_ERROR                  = 0x20;

    /**
     * Index N holds the text for code N, from 0 up to 0x11. Inserting an entry shifts the meaning
     * of every later index.
     */
    private final static String ERR_MSGS[] = {
            "No Error",
            "Invalid request",
            "Missing authentication",
            "Invalid encryption data",
            "Invalid user",
            "Invalid access control level",
            "Invalid session",
            "Invalid authentication type",
            "Invalid password",
            "Invalid session random",
            "Invalid format",
            "Not authenticated",
            "RADIUS server connection failed",
            "Session is exceeded.",
            "Session accesses from invalid IP.",
            "Password expired.",
            "Account is locked out.",
            "Password needs to be changed"
    };

    private final static String AUTHENINFO_DaysToPwdExpiration = "DaysToPwdExpiration";
    /**
     * These values index AUTHEN_TYPES. getAuthorizationData uses authenType directly as the array
     * index, so authenType must stay within the array's bounds.
     */
    private final static int AUTHEN_CUSTOM_BASIC  = 0;
    private final static int AUTHEN_CUSTOM_RSA    = 1;
    private static final String AUTHEN_TYPES[] = {
            "Custom_Basic",
            "Custom_RSA"
    };

    /**
     * Marker lines that frame the key=value block SecureSANUtil.parseData pulls from each page.
     * The key constants that follow are looked up in the map that parseData returns.
     */
    private final static String SECINFO_BEGIN       = "--BEGIN SECINFO";
    private final static String SECINFO_END         = "--END SECINFO";
    private final static String SWITCH_TYPE         = "switchType";
    private final static String SECURE_ENABLED      = "SECURITY";
    private final static String PRIMARY_FCS         = "primaryFCS";
    private final static String REALM_CMD           = "REALM";
    private final static String RESOURCE_NAME       = "resource";
    private final static String RANDOM              = "RANDOM";
    private final static String UPFRONTLOGIN        = "hasUpfrontLogin";
    private final static String AUTH_METHOD         = "AUTHMETHOD";
    private final static String AUTH_VERSION        = "AUTHVERSION";

    private final static String AUTHEN_BEGIN        = "--BEGIN AUTHENTICATE";
    private final static String AUTHEN_END          = "--END AUTHENTICATE";
    private final static String AUTHENTICATED       = "authenticated";
    private final static String AUTHORIZED          = "isAuthorized";
    private final static String AUTHEN_USER         = "username";
    private final static String AUTHEN_ROLE         = "userrole";
    private final static String AUTHEN_PWD_DAYSTOEXPIRED   = "daysToPwdExpiration";
    private final static String ERROR_CODE          = "errCode";

    private final static String AUTHTYPE            = "authType";

    private final static String LOGOUT_BEGIN        = "--BEGIN LOGOUT";
    private final static String LOGOUT_END          = "--END LOGOUT";
    private final static String LOGOUT              = "logout";

    private final static String SWITCHCERT_BEGIN    = "--BEGIN SWITCHCERT";
    private final static String SWITCHCERT_END      = "--END SWITCHCERT";
    private final static String CERTIFICATE         = "certificate";

    /**
     * Page paths wrapped in a Request and sent to peerUrl through m_doCommunication.
     */
    private final static String SECINFO_PAGE        = "SecInfo.html";
    private final static String AUTHEN_PAGE         = "Authenticate.html";
    private final static String SWITCHCERT_PAGE     = "SwitchCert.html";
    private final static String LOGOUT_PAGE         = "Logout.html";

    /**
     * The only values setCommunicationType accepts. m_doCommunication sends once for COMM_PLAIN
     * and through sendWithRetry for COMM_RETRY.
     */
    private final static int COMM_PLAIN             = 0;
    private final static int COMM_RETRY             = 1;

    private final static String SPACE_1             = " ";
    private final static String EQUAL_1             = "=";

    /**
     * Header names read by m_isChallengeResponse. WWW-Authenticate carries "scheme realm=value",
     * AuthError carries a code behind one leading character, and LastPass carries the token the
     * peer rejected.
     */
    private final static String AUTHENTICATE_HEADER_KEY		= "WWW-Authenticate";
    private final static String AUTHORIZE_HEADER_KEY        = "Authorization";
    private final static String ORIGINAL_PAGE_KEY           = "page";
    private final static String AUTHERR_HEADER_KEY          = "AuthError";
    private final static String LASTPASS_HEADER_KEY         = "LastPass";
    private final String YES_OPT                            = "yes";
    private final String NO_OPT                             = "no";
    private final String ON_OPT                             = "ON";
    private final String OFF_OPT                            = "OFF";
    private final String UNKNOWN                            = "Unknown";

    /**
     * Starts out using retrying sends until setCommunicationType changes it.
     */
    private int commType          = COMM_RETRY;
    private boolean mutualAuth    = true;

    /**
     * Context fields, overwritten by m_updateContext and read through getters that hold
     * CTX_UPDATE_LOCK.
     */
    private boolean securityEnabled;
    private boolean primaryFCS;
    private boolean upfrontLogin;
    private String resourceName;
    private int switchType;
    private String realmCmd;
    /**
     * Value appended to the credentials before encoding. It comes from the RANDOM entry unless
     * authenVersion is 3; in that case m_verifyAuthen sets it from the Identifier entry after a
     * success. verifyAuthen clears it once a login succeeds.
     */
    private String randomNumber;
    private int    authenVersion  = 0;
    private int authenType        = AUTHEN_CUSTOM_BASIC;

    /**
     * Authentication state written under AUTH_UPDATE_LOCK. errCode keeps the last failure, or
     * ERR_NONE or ERR_INVALID_AUTHORIZATION after a successful login.
     */
    private String authenToken;
    private String authenUser;
    private String authenRole;
    private boolean authenticated;
    private boolean authorized;
    private int errCode;
    /**
     * Holds the whole key=value map from the last authenticate response and is replaced on each
     * verification. getAuthenInfo reads single entries from it by key.
     */
    private final Map authenInfoMap = new HashMap();

    /**
     * Cached by m_getPublicKey after its first successful fetch. It stays null after a failure, so
     * the next call fetches again.
     */
    private PublicKey pubkey;
    private URL peerUrl;
    /**
     * Set while m_verifyAuthen runs and reset in its finally block.
     */
    private boolean isDoingVerify = false;
    
    private final String CTX_UPDATE_LOCK = "ctx update lock";
    private final String AUTH_UPDATE_LOCK = "auth update lock";
    private final String VERIFY_LOCK = "verify lock";
    
    /**
     * Builds a new context on every call; nothing is cached per URL. The constructor wraps any
     * failure in IllegalArgumentException.
     */
    public static SecureSANContext getInstance(URL peerUrl)
    {
        return new SecureSANContext(peerUrl);
    }

    /**
     * Refetches the security-info page while holding CTX_UPDATE_LOCK. The getters below take the
     * same lock, so during a refresh they wait instead of seeing a partly updated set of fields.
     */
    public void updateContext() throws IOException, SecureSANException
    {
        synchronized (CTX_UPDATE_LOCK) {
            m_updateContext();
        }
    }

    public boolean isSecurityEnabled()
    {
        synchronized (CTX_UPDATE_LOCK) {
            return securityEnabled;
        }
    }

    public boolean isPrimaryFCS()
    {
        synchronized (CTX_UPDATE_LOCK) {
            return primaryFCS;
        }
    }

    public boolean isUpfrontLogin()
    {
        synchronized (CTX_UPDATE_LOCK) {
            return upfrontLogin;
        }
    }

    public String getRealm()
    {
        synchronized (CTX_UPDATE_LOCK) {
            return realmCmd;
        }
    }

    public String getResource()
    {
    	synchronized (CTX_UPDATE_LOCK) {
            return resourceName;
    	}
    }

    public int getAuthType()
    {
    	synchronized (CTX_UPDATE_LOCK) {
            return authenType;
    	}
    }

    public int getAuthVersion()
    {
    	synchronized (CTX_UPDATE_LOCK) {
        	return authenVersion;
    	}
    }

    public int getSwitchType()
    {
    	synchronized (CTX_UPDATE_LOCK) {
        	return switchType;
    	}
    }
    
    public int getCommunicationType()
    {
    	synchronized (CTX_UPDATE_LOCK) {
    		return commType;
    	}
    }

    /**
     * Rejects any value other than COMM_PLAIN (0) or COMM_RETRY (1). For example, 2 throws
     * IllegalArgumentException and the current type is kept.
     */
    public void setCommunicationType(int communicationtype)
    {
    	synchronized (CTX_UPDATE_LOCK) {
        	if (communicationtype == COMM_PLAIN || communicationtype == COMM_RETRY) {
            	commType = communicationtype;
        	}
        	else {
            	throw new IllegalArgumentException("Invalid communication type: " + communicationtype);
        	}
    	}
    }

    public String getAuthorizationHeader()
    {
        return AUTHORIZE_HEADER_KEY;
    }

    private String getOriginalPageHeader()
    {
        return ORIGINAL_PAGE_KEY;
    }

    /**
     * Uses the token parameter, not the stored field, and prefixes the scheme name for the current
     * authenType. With authenType 0 the result is "Custom_Basic " followed by the token.
     */
    public String getAuthorizationData(String authenToken)
    {
        return AUTHEN_TYPES[authenType] + " " + authenToken;
    }

    public boolean isChallengeResponse(int responseStatusCode, Hashtable headers)
    {
        return m_isChallengeResponse(responseStatusCode, headers);
    }

    public String encodeCredential(String credentials[]) throws IOException, SecureSANException
    {
        return m_encodeCredential(credentials);
    }

    /**
     * Encodes credentials
     *
     * @param credentials The username and password to be encoded
     * @param secret The random value appended to the credentials
     * @throws IOException
     * @throws SecureSANException
     * @see m_encodeCredential method
     */
    public String encodeCredential(String credentials[], String secret) throws IOException, SecureSANException
    {
        return m_encodeCredential(credentials, secret);
    }

    /**Initailize authentication Information
     *
     * @param encAuthen String
     * @see verifyAuthen method
     */
    public void initAuthen(String encAuthen)
    {
        // Every failure, including IOException or a busy verifier, is only traced. Callers learn
        // the outcome through isAuthenticated and getErrorCode.
        try {
            verifyAuthen(encAuthen);
        }
        catch (Exception e) {
            Debug.printTrace(e);
        }
    }

    /**
     * Clear authentication as the authen token is invalid
     *
     */
    public void invalidAuthen()
    {
        // Clears state only while authenticated. When the session is already unauthenticated, the
        // error code from the earlier failure is kept.
        synchronized (AUTH_UPDATE_LOCK) {
            if (authenticated) {
                authenticated = false;
                authenToken   = null;
                authenUser    = null;
                authenRole    = null;
                errCode = ERR_INVALID_SESSION;
            }
        }
    }

    public boolean isAuthenticated()
    {
        synchronized (AUTH_UPDATE_LOCK) {
            return authenticated;
        }
    }

    public String getAuthenToken()
    {
        synchronized (AUTH_UPDATE_LOCK) {
            return authenToken;
        }
    }

    public int getErrorCode()
    {
        synchronized (AUTH_UPDATE_LOCK) {
            return errCode;
        }
    }

    public String getAuthenInfo(String item)
    {
        synchronized (AUTH_UPDATE_LOCK) {
            // Returns null for an absent key. The cast relies on parseData storing String values.
            return (String) authenInfoMap.get(item);
        }
    }

    public String getAuthenUser()
    {
        synchronized (AUTH_UPDATE_LOCK) {
            return authenUser;
        }
    }

    public String getAuthenRole()
    {
        synchronized (AUTH_UPDATE_LOCK) {
            return authenRole;
        }
    }

    public void logout() throws IOException, SecureSANException
    {
        m_logout();
    }

    public void verifyAuthen(String credentials[]) throws IOException, SecureSANException
    {
        // key holds the encoded credential string that is sent for verification.
        String key; // decide which key is to be used for authentication, based on random number and firmware
        // With no random held, as on the first call or after a success cleared it, the context is
        // fetched first so that authenVersion and the random are current.
        if (randomNumber == null) {
	    	synchronized (CTX_UPDATE_LOCK) {
	            m_updateContext();
	    	}
        }

        // Version 3 encodes only user:password. Other versions append the random, so under
        // Custom_Basic "u", "p" and random "R" become Base64 of "u:p:R".
        if (authenVersion == 3) {
            // do not use initial random number value
            key = encodeCredential(credentials);
        } else {
            // use initial or recent random number
            key = encodeCredential(credentials, randomNumber);
        }

        // Calls the String overload, which sends the encoded key. The result is read back through
        // isAuthenticated, not returned.
        verifyAuthen(key);

        // For versions 1 and 3 the stored token is rebuilt from the user name, the fixed
        // placeholder "xxx" and the current random. For version 3 that random is the Identifier
        // m_verifyAuthen has just stored. Other versions keep the key m_verifyAuthen stored.
        if (isAuthenticated()) { // authentication succeeds at first attempt

            // keep a token made of the user name and the random number
            if (authenVersion == 1 || authenVersion == 3) {
                synchronized (AUTH_UPDATE_LOCK) {
                    authenToken = encodeCredential(new String[]{credentials[0], "xxx"}, randomNumber);
                }
            }

            // the random number is used up
            randomNumber = null;

            return;
        }

        // Reattempt authentication as random number might be outdated
		for (int i = 0; i < 2; i++) {
			if (m_needUpdateContext(getErrorCode())) {
				// Refreshes the context so the retry is encoded with a new random and auth type.
				if (randomNumber == null || m_needUpdateContext(getErrorCode())) {
			        synchronized (CTX_UPDATE_LOCK) {
			            m_updateContext();
			    	}
				}

		        key = authenVersion == 3 ? encodeCredential(credentials) : encodeCredential(credentials, randomNumber);
		        verifyAuthen(key);

		        if (isAuthenticated()) {
		            // keep a token made of the user name and the random number
		            if (authenVersion == 1 || authenVersion == 3) {
		                synchronized (AUTH_UPDATE_LOCK) {
		                    authenToken = encodeCredential(new String[]{credentials[0], "xxx"}, randomNumber);
		                }
		            }

		            // the random number is used up
		            randomNumber = null;

		            return;
		        }
			} else {
				return;
			}
		}
    }

    /**
     * Takes an already encoded key and hands it to m_verifyAuthen unchanged.
     */
    public void verifyAuthen(String key) throws IOException, SecureSANException
    {
        m_verifyAuthen(key);
    }

    /**
     * Sends a request to the peer URL and returns its response
     * 
     * @param httpRequest Request Request to be sent
     * @return Response Response feedback details
     * @throws IOException
     * @throws SecureSANException
     * @see m_doCommunication method 
     */
    public Response doCommunication(Request httpRequest) throws IOException, SecureSANException
    {
        return m_doCommunication(httpRequest);
    }

    private SecureSANContext(URL peerUrl)
    {
        // Any failure in setup surfaces as IllegalArgumentException carrying the original message.
        try {
            this.peerUrl = peerUrl;
            m_initContext();
        }
        catch (Exception e) {
            System.err.println("Can not initiate login process");
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private void m_initContext() throws IOException, SecureSANException
    {
    }

    /**
     * Returns COMM_RETRY whatever error code is passed.
     */
    private int m_guessCommunicationType(int errCode)
    {

        return COMM_RETRY;
    }

    /**
     * Maps a scheme name from a challenge to an AUTHEN_TYPES index. An exact match with the
     * current type wins; otherwise the first entry SecureSANUtil.match accepts is used. A null
     * name or no match gives -1. For example, "Custom_RSA" while authenType is 0 falls to the loop
     * and yields 1 if match accepts it.
     */
    private int m_guessAuthType(String authenType)
    {
        int index = -1;
        if (authenType == null) {
            return -1;
        }

        if (authenType.equals(AUTHEN_TYPES[this.authenType])) {
            index = this.authenType;
        }
        else {
            for (int i = 0; i < AUTHEN_TYPES.length; i++) {
                if (SecureSANUtil.match(AUTHEN_TYPES[i], authenType)) {
                  index = i;
                  break;
                }
          }
        }

        if (index == -1) {
            Debug.print("Incompatible authentication type:" + authenType);
        }
        return index;
    }

    /**
     * Errors that suggest the context (random, auth type or session) is out of date; these trigger
     * a refresh and a retry.
     */
    private boolean m_needUpdateContext(int errCode)
    {
        switch (errCode) {
            case ERR_INVALID_REQUEST:
            case ERR_INVALID_ENCRYPT:
            case ERR_INVALID_AUTHTYPE:
            case ERR_INVALID_RANDOM:
            case ERR_INVALID_FORMAT:
            case ERR_INVALID_SESSION:
                return true;
        }

        return false;
    }

    private URL m_getPeerUrl()
    {
        return peerUrl;
    }

    /**
     * Fetches the switch-certificate page once, turns the response text into a Certificate through
     * CertificateManager, and caches its public key. IOException and SecureSANException propagate
     * unchanged; any other failure becomes SecureSANException.
     */
    private PublicKey m_getPublicKey() throws IOException, SecureSANException
    {
        if (pubkey == null) {
            try {
                Request certreq = new Request(SWITCHCERT_PAGE, null);
                Response resp = m_doCommunication(certreq);
                Debug.print("cert resp data ==>\n" + resp.getData());


                // convert the certificate string to PublicKey object

                CertificateManager certMgr = new CertificateManager();
                Certificate cert = certMgr.getCertificate(resp.getData());
                Debug.print(certMgr.dumpCertificate(cert));
                pubkey = cert.getPublicKey();
            }
            catch (SecureSANException e) {
                Debug.printTrace(e);
                throw e;
            }
            catch (IOException e) {
                Debug.printTrace(e);
                throw e;
            }
            catch (Exception e) {
                Debug.printTrace(e);
                throw new SecureSANException("Failed to load certificate.");
            }
        }

        Debug.print("New Pubkey==>" + pubkey);

        return pubkey;
    }

    /**
     * Debug timestamps that bracket the blocks updating shared state.
     */
    private void m_beginProtectedSectionTime(String op)
    {
        Debug.print(op + " begin ==>" + System.currentTimeMillis());
    }

    private void m_endProtectedSectionTime(String op)
    {
        Debug.print(op + " end ==>" + System.currentTimeMillis());
    }

    /**
     * A commType other than the two known values leaves resp null, which surfaces as IOException.
     * The status is checked before the license flag, so a non-200 response raises SSWCommException
     * even when the license is lost.
     */
    private Response m_doCommunication(Request httpReq) throws IOException, SecureSANException
    {
        Response resp = null;

	    switch (getCommunicationType()) {
		    case COMM_PLAIN:
		        Debug.print("Plain Communcation");
		        resp = httpReq.send(peerUrl);
		        break;
		    case COMM_RETRY:
		    	Debug.print("Retry Communication");
		    	resp = httpReq.sendWithRetry(peerUrl);
		    	break;
		    default:
		    	break;
		}

        Debug.print(peerUrl);

        if (resp == null) {
            throw new IOException("Response is null !!");
        }

        if (resp.getStatus() != 200) {
            throw new SSWCommException(resp);
        }

        if (resp.isWebLicenseLost()) {
            throw new NoLicenseException("Web License is missing", resp);
        }

        return resp;
    }

    /**
     * Callers hold CTX_UPDATE_LOCK; this method takes no lock itself.
     */
    private void m_updateContext() throws IOException, SecureSANException
    {
        Debug.print("Context updating");
        try {
            Request secreq = new Request(SECINFO_PAGE, null);
            Response resp = m_doCommunication(secreq);

            Debug.print("Context response==>\n" + resp.getData());

            Map m = SecureSANUtil.parseData(resp.getData(), SECINFO_BEGIN, SECINFO_END, EQUAL_1);

            m_beginProtectedSectionTime("update ctx");
            securityEnabled = SecureSANUtil.match(ON_OPT, (String) m.get(SECURE_ENABLED));
            // Always reset to Custom_Basic here, whatever scheme an earlier challenge reported.
            authenType      = AUTHEN_CUSTOM_BASIC;
            realmCmd        = (String) m.get(REALM_CMD);
            primaryFCS      = SecureSANUtil.match(YES_OPT, (String) m.get(PRIMARY_FCS));
            upfrontLogin    = SecureSANUtil.match(YES_OPT, (String) m.get(UPFRONTLOGIN));
            resourceName     = (String) m.get(RESOURCE_NAME);

            try {
                // A missing or non-numeric AUTHVERSION sets version 0, which means the random is
                // used.
                authenVersion   = Integer.parseInt((String) m.get(AUTH_VERSION));
            }
            catch (Exception e) {
                // does not have the parameter
                Debug.print("Cannot get authentication version");
                Debug.printTrace(e);
                authenVersion = 0;
            }
            // With version 3 the RANDOM entry is ignored, so a random already held from an
            // Identifier survives the refresh.
            if (authenVersion != 3) {
                // if firmware version is 3 do not use random to authenticate
                randomNumber     = (String) m.get(RANDOM);
            }

            // Parsed after the other fields. A missing or non-numeric value reaches the final
            // catch as SecureSANException after the earlier fields have already been assigned.
            switchType = Integer.parseInt((String) m.get(SWITCH_TYPE));

            m_endProtectedSectionTime("update ctx");
            Debug.print("Context==>securityEnabled=" + securityEnabled +
            	"; primaryFCS=" + primaryFCS +
            	"; realm=" + realmCmd +
                "; resource=" + resourceName +
            	"; switchType=" + switchType +
            	"; authType=" + authenType +
            	"; upfrontlogin=" + upfrontLogin +
                "; random=" + randomNumber +
                "; authenVersion=" + authenVersion);
        }
        catch (IOException e) {
            throw e;
        }
        catch (SecureSANException e) {
            throw e;
        }
        catch (Exception e) {
            Debug.printTrace(e);
            throw new SecureSANException("Failed to update switch information.");
        }
    }


    /**
     * Checks for the response headers to see if is is a WWW-Authenticate
     * response
     *
     * @return true if it is a WWW-Authenticate response
     */
    private boolean m_isChallengeResponse(int responseStatusCode, Hashtable headers)
    {
        // A negative status code never counts as a challenge.
        if (responseStatusCode < 0) {
            return false;
        }

        if (Debug.debug) {
            Enumeration keys = headers.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                Debug.print("key=" + key + "; value=" + headers.get(key));
            }
        }

        // checks for standard headers
        String value;
        // A response without WWW-Authenticate is not a challenge.
        if ((value = (String)headers.get(AUTHENTICATE_HEADER_KEY)) == null) {
            return false;
        }

        try {
            // Drops the first character and parses the rest, so "E6" gives 6, which is
            // ERR_INVALID_SESSION. A missing AuthError header throws inside the try and still ends
            // in a true result.
            int authErrCode   = Integer.parseInt(((String)headers.get(AUTHERR_HEADER_KEY)).substring(1));
            String lastpass   = (String)headers.get(LASTPASS_HEADER_KEY);

            // update Authentication info if the token is expired
            if (getAuthenToken() != null && getAuthenToken().equals(lastpass)) {
                m_beginProtectedSectionTime("update auth");
                synchronized (AUTH_UPDATE_LOCK) {
                    this.authenticated = false;
                    this.authenToken   = null;
                    this.authenUser    = null;
                    this.authenRole    = null;
                    this.errCode       = authErrCode;
                    m_endProtectedSectionTime("update auth");
                }
            }

            // For "Custom_Basic realm=admin", spacePos is 12 and equalPos is 18, which gives
            // scheme "Custom_Basic" and realm "admin". The space must be at index 1 or later, and
            // the '=' must come after it.
            int spacePos  = value.indexOf(SPACE_1);
            int equalPos  = value.indexOf(EQUAL_1);

            if (spacePos < 1) {
                throw new SecureSANException("Invalid challenge response.");
            }

            if (equalPos <= spacePos) {
                throw new SecureSANException("Invalid challenge response.");
            }

            int newAuthenType = m_guessAuthType(value.substring(0, spacePos).trim());
            // -1 is only logged. It then differs from getAuthType, so the context refresh below
            // runs.
            if (newAuthenType == -1) {
                Debug.print("Incompatible authentication type");
            }

            String newRealmCmd = value.substring(equalPos+1).trim();

            // The refresh is skipped only when the error doesn't call for one and both the scheme
            // and the realm are unchanged. A null stored realm never equals the new one and forces
            // a refresh.
            if (!m_needUpdateContext(authErrCode) &&
                newAuthenType == getAuthType() &&
                newRealmCmd.equals(this.getRealm())) {
                return true;
            }

	    	synchronized (CTX_UPDATE_LOCK) {
	            m_updateContext();
	    	}
            return true;
        }
        catch (Exception e) {
            Debug.printTrace(e);
        }

        return true;
    }

    /**
     * Returns the encoded credential username/password
     *
     * @param credentials Username/Password
     * @throws IOException
     * @throws SecureSANException
     */
  private String m_encodeCredential(String credentials[]) throws IOException, SecureSANException
  {
      // Both branches give Base64 of "user:password". credentials needs at least two entries.
      String encString = null;
      switch (getAuthType ()) {

	      case AUTHEN_CUSTOM_BASIC:
	          encString = Base64.encode (credentials[0] + ":" + credentials[1]);
	          break;

	     default:
		  encString = Base64.encode (credentials[0] + ":" + credentials[1]);
		  break;
      }
      Debug.print("encAuthen==>[hidden]");
      return encString;
  }

  /**
   * Custom_Basic appends ":" and the secret; other types ignore the secret. Any exception, such as
   * an array that is too short, becomes SecureSANException. A null secret is concatenated as the
   * text "null".
   */
  private String m_encodeCredential(String credentials[], String secret) throws IOException, SecureSANException
  {
      String encString = null;

      try {
          switch (getAuthType()) {
	      case AUTHEN_CUSTOM_BASIC:
		  encString = Base64.encode (credentials[0] + ":" + credentials[1] +
					     ":" + secret);
		  break;

	      default:
	      encString = Base64.encode (credentials[0] + ":" + credentials[1]);
	      break;
          }
      }
      catch (Exception e) {
          throw new SecureSANException("Encryption failed.");
      }

      Debug.print("encString ==>[hidden]");
      return encString;
  }

    private void m_logout() throws IOException, SecureSANException
    {
        synchronized (AUTH_UPDATE_LOCK) {
            // Nothing is sent unless a session with a token exists. AUTH_UPDATE_LOCK stays held
            // across the network call, so the auth getters wait until logout finishes.
            if (!authenticated || authenToken == null) {
                return;
            }

            try {
                Debug.print("Logout Session");

                Hashtable headers = new Hashtable();
                headers.put(getAuthorizationHeader(), getAuthorizationData(getAuthenToken()));
                Request logreq = new Request(LOGOUT_PAGE, headers);
                Response resp = m_doCommunication(logreq);
                Debug.print("Logout response data==>\n" + resp.getData());

                Map m = SecureSANUtil.parseData(resp.getData(), LOGOUT_BEGIN, LOGOUT_END, EQUAL_1);
                if (!SecureSANUtil.match(YES_OPT, (String)m.get(LOGOUT))) {
                    Debug.print("Logout failed:" + m.get(ERROR_CODE));
                }
            }
            catch (IOException e) {
                Debug.printTrace(e);
                throw e;
            }
            catch (SecureSANException ssae) {
                Debug.printTrace(ssae);
                throw ssae;
            }
            catch (Exception e) {
                Debug.printTrace(e);
                // Just keep going
            }

            // Erase what we know about this authen token
            m_beginProtectedSectionTime("clean auth");
            // Re-entering the monitor this thread already holds is allowed, because Java monitors
            // are reentrant.
            synchronized (AUTH_UPDATE_LOCK) {
                this.authenticated = false;
                this.authenToken   = null;
                this.authenUser    = null;
                this.authenRole    = null;
                this.errCode       = ERR_INVALID_SESSION;
                m_endProtectedSectionTime("clean auth");
            }
        }
    }

    private void m_verifyAuthen(String authenToken) throws IOException, SecureSANException
    {
    	// VERIFY_LOCK is held for the whole verification, so concurrent callers run one after
    	// another.
    	synchronized (VERIFY_LOCK) {
            if (isDoingVerify == true) {
                throw new IsBusyException("Can not verify authentication.\n" +
                "Function is busy doing verification.");
    		} else {
    			isDoingVerify = true;
    		}
    		try {
		        Debug.print("Verify Authen");
		
		        Hashtable headers = new Hashtable();
		        headers.put(getAuthorizationHeader(), getAuthorizationData(authenToken));
		
		        boolean originalPageExist = false;
		        StringBuffer reqstr = new StringBuffer();
		        reqstr.append(AUTHEN_PAGE);
		
		        // If there is requested resource in system property, add it to authenticate Request
		        String reqpage = System.getProperty("page");
		        if (reqpage != null && reqpage.trim().length() > 0) {
		            originalPageExist = true;
		            reqstr.append("?").append(getOriginalPageHeader())
		            .append(EQUAL_1).append(reqpage);
		        }
		
		        Debug.print("Auth Header==>" + getAuthorizationHeader() + EQUAL_1 + "[hidden]");
		
		        Request authreq = new Request(reqstr.toString(), headers);
		        Response resp = m_doCommunication(authreq);
		        Debug.print("Authen response data==>\n" + resp.getData());
		
		        Map m = SecureSANUtil.parseData(resp.getData(), AUTHEN_BEGIN, AUTHEN_END, EQUAL_1);
		
		        m_beginProtectedSectionTime("update auth");
		        synchronized (AUTH_UPDATE_LOCK) {
			        // The whole map is replaced, so entries from an earlier response never linger.
			        authenInfoMap.clear();
			        authenInfoMap.putAll(m);
			
			        Debug.print("authenInfoMap=" + this.authenInfoMap);
			
			        this.authorized = false;
			        this.authenticated = SecureSANUtil.match(YES_OPT, (String)m.get(AUTHENTICATED));
			        if (!this.authenticated) {
			            this.authenToken = null;
			            this.authenUser  = null;
			            this.authenRole  = null;
			            // Drops the first character of errCode. A missing errCode throws, which
			            // the generic catch turns into ERR_INVALID_REQUEST and a
			            // SecureSANException.
			            this.errCode     = Integer.parseInt(((String)m.get(ERROR_CODE)).substring(1));
			            Debug.print("errCode=" + this.errCode);
			        }
			        else {
			            // Stores the key that was actually sent, so getAuthenToken returns exactly
			            // what the peer accepted.
			            this.authenToken    = authenToken;
			            this.authenUser     = (String)m.get(AUTHEN_USER);
			            this.authenRole     = (String)m.get(AUTHEN_ROLE);
			            if (authenVersion == 3) {
			                // For version 3 the next random comes from this response's Identifier
			                // entry.
			                this.randomNumber = (String)m.get("Identifier");
			            }
			            if (originalPageExist == true) {
			                String authd = (String)m.get(AUTHORIZED);
			                if (authd != null) {
				                try {
					                // Any non-zero integer authorizes. A missing value leaves
					                // authorized false, and a non-numeric one also leaves it
					                // false.
					                if (Integer.parseInt(authd) != 0) {
						                this.authorized = true;
					                }
				                } catch (NumberFormatException nfe) {
					                nfe.printStackTrace();
					                this.authorized = false;
				                }
			                }
			            }
			            else {
				            // No resource was requested, so treat the user as authorized
				            this.authorized = true;
			            }
			            // Authenticated but not authorized for the requested page reports
			            // ERR_INVALID_AUTHORIZATION (0x1f).
			            errCode = this.authorized == true ? ERR_NONE : ERR_INVALID_AUTHORIZATION;
			            Debug.print("verifyToken=[hidden]" +
			            "; authenUser=" + this.authenUser +
			            "; authenRole=" + this.authenRole);
			        }
			
			        m_endProtectedSectionTime("update auth");
		        }
		    }
		    catch (IOException ioe) {
		        throw ioe;
		    }
		    catch (SecureSANException ssae) {
		        throw ssae;
		    }
		    catch (Exception e) {
		        Debug.printTrace(e);
		        // Unexpected failures, such as a malformed response, mark the request invalid
		        // before failing.
		        errCode = ERR_INVALID_REQUEST;
		        throw new SecureSANException("Failed to verify authentication.");
		    }
		    finally {
		    	Debug.print("End Verify");
		    	// Reset on every exit path, including exceptions.
		    	isDoingVerify = false;
		    }
    	}
    }

    /**
     * Reflects the last verification. Each parsed authenticate response resets it to false before
     * it is decided again.
     */
    public boolean isAuthorized() {
        return authorized;
    }
}
