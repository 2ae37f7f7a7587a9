/*
 * Sends authorized HTTP requests to a web API using OAuth bearer tokens and passes the JSON
 * replies to the GeocachingParser listener. startAuthorization opens a sign-in page with a SHA-256
 * code challenge, and exchangeCode trades the returned code for tokens through executeWithRetry
 * and requestToken. getRequest, postRequest, putRequest and deleteRequest all go through
 * sendRequest, which refreshes an expired or rejected token before retrying. Tokens and their
 * expiry live in fields, are saved to the UserProfile after each successful token call, and are
 * reloaded from it by hasValidToken when a field is empty. sendRequest's retry loop and
 * clearCredentials lock the same instance, so they never overlap.
 */
package api.parser;

import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;

import app.cache.db.DatabaseUnavailableException;
import app.cache.db.DatabaseWrapper;
import app.garmerel.ImportStats;
import app.cache.model.Event;
import app.cache.model.EventType;
import app.cache.model.Settings;
import app.cache.model.UserProfile;
import app.cache.util.DebugLog;
import app.cache.util.ErrorReporter;
import app.cache.util.NetworkChecker;
import app.cache.util.ThreadUtil;

import com.velnefen.velnefen.activities.MainActivity;
import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import org.json.JSONObject;

public class GeocachingClient {
    private final MainApplication app;
    private final GeocachingParser listener;
    /**
     * Settings object that supplies the api_server preference and keeps the counters for live API
     * calls and retries.
     */
    private final Settings rateLimiter;
    private final NetworkChecker networkChecker;
    /**
     * Null before the first load and empty after clearCredentials; hasValidToken treats both cases
     * as missing.
     */
    private String accessToken;
    private String refreshToken;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis() before each attempt in
     * sendRequest.
     */
    private long tokenExpiry;
    /**
     * Null until startAuthorization runs, so exchangeCode rejects every callback that arrives
     * before it, because state.equals(null) is false.
     */
    private String oauthState;
    private String lastError;
    /**
     * Database used for saving profiles and logging events; refreshAccount replaces it.
     */
    private DatabaseWrapper account;

    GeocachingClient(MainApplication app, GeocachingParser listener) {
        this.app = app;
        this.account = app.getDatabase();
        this.listener = listener;
        this.rateLimiter = app.getSettings();
        this.networkChecker = new NetworkChecker(app);
        // Don't cache failed DNS lookups
        System.setProperty("networkaddress.cache.negative.ttl", "0");
    }

    /**
     * Error is a retryable failure. Expired means the token endpoint answered with a 4xx status or
     * error fields. ToManyRetries means five Error results in a row.
     */
    private enum TokenResult {
        OK,
        Error,
        Expired,
        ToManyRetries
    }

    /**
     * Lets the public wrappers set the HTTP method after the common headers are set and before any
     * body is written.
     */
    private interface RequestConfigurer {
        void configure(HttpURLConnection con) throws ProtocolException;
    }

    /**
     * Appends "\nkey=value" only when the key is present, so absent fields leave no empty lines.
     */
    private void appendField(JsonReader2 json, StringBuilder sb, String key) {
        if (!json.isNull(key)) {
            sb.append("\n");
            sb.append(key);
            sb.append("=");
            sb.append(json.getString(key));
        }
    }

    /**
     * Posts the form-encoded content to the token endpoint. On success it stores the tokens in the
     * fields and in the profile. Returns Error for I/O failures, non-JSON bodies, 5xx statuses, or
     * a missing token or bearer type, and returns Expired when handleErrorResponse reports an
     * error.
     */
    private TokenResult requestToken(String content) {
        try {
            URL endpoint = new URL(serverUrl("https://oauth.geocaching.com") + "/token");
            TrafficStats.setThreadStatsTag(12345);
            HttpURLConnection con = (HttpURLConnection) endpoint.openConnection();
            try {
                int responseCode;
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Accept","application/json");
                con.setRequestProperty("Content-type","application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream os = con.getOutputStream()) {
                    os.write(content.getBytes());
                    os.flush();
                }
                responseCode = con.getResponseCode();
                // @formatter:off
                JsonReader2 json;
                // Error replies carry their JSON on the error stream, so a 4xx body is still
                // parsed for handleErrorResponse.
                try (InputStream in = new BufferedInputStream(responseCode >= 400 ? con.getErrorStream() : con.getInputStream())) {
                    json = new JsonReader2(in);
                }
                // The body is checked before the status, so a 5xx page that is not JSON is logged
                // with its first ten characters.
                if (!json.isArray() && !json.isObject()) {
                    lastError = "TokenEndPoint Invalid response, not valid Json "+ json.substring(0, Math.min(json.length(), 10));
                    DebugLog.logMessage(lastError);
                    return TokenResult.Error;
                }
                // Server errors return Error, so executeWithRetry tries again instead of treating
                // the token as expired.
                if (responseCode >= 500) {
                    return TokenResult.Error;
                } else if (!handleErrorResponse("TokenEndPoint", responseCode, json)) {
                    return TokenResult.Expired;
                } else {
                    DebugLog.logMessage("TokenEndPoint Status code " + responseCode);
                    accessToken = json.getString("access_token");
                    if (accessToken == null) {
                        lastError = "TokenEndPoint response does not contain access_token";
                        DebugLog.logMessage(lastError);
                        return TokenResult.Error;
                    }
                    String tokenType = json.getString("token_type");
                    if (tokenType == null || !tokenType.equals("bearer")) {
                        lastError = "TokenEndPoint response does not contain a valid bearer";
                        DebugLog.logMessage(lastError);
                        return TokenResult.Error;
                    }
                    // If the response has no refresh_token, the previous refresh token is kept.
                    if (!json.isNull("refresh_token")) {
                        refreshToken = json.getString("refresh_token");
                    }
                    // expires_in is in relative seconds: 3600 gives now plus 3,600,000 ms.
                    // expires_on is in absolute epoch seconds. With neither field, tokenExpiry
                    // keeps its old value.
                    if (!json.isNull("expires_in")) {
                        int expires = json.getInt("expires_in");
                        tokenExpiry = System.currentTimeMillis()+(expires * 1000);
                    } else if (!json.isNull("expires_on")) {
                        tokenExpiry = (long) json.getInt("expires_on") * 1000;
                    }
                    // The profile copy is what hasValidToken reloads from after the fields are
                    // cleared.
                    UserProfile userProfile = app.waitForUserProfile();
                    if (userProfile != null) {
                        userProfile.setAccessToken(accessToken);
                        userProfile.setRefreshToken(refreshToken);
                        userProfile.setRefreshBefore(tokenExpiry);
                        userProfile.save(account);
                    }
                    // Clears the flag that sendRequest set, so hasValidToken stops returning false
                    // early.
                    listener.clearUnauthorized();
                }
                // @formatter:on
                return TokenResult.OK;
            } catch (DatabaseUnavailableException|IOException ex) {
                lastError = ErrorReporter.describeThrowable(ex);
                Event.logException(app, account, ex);
                DebugLog.log(this, lastError);
                return TokenResult.Error;
            } finally {
                // Runs on every return path, including the early Error returns inside the try.
                con.disconnect();
            }
        } catch (IOException ex) {
            // Either thrown from the URL constructor, or openConnection
            lastError = ErrorReporter.describeThrowable(ex);
            Event.logException(app, account, ex);
            return TokenResult.Error;
        }
    }

    /**
     * Makes up to five attempts one second apart. Only Error results cause another attempt, and
     * Expired returns at once. For example, four Errors followed by OK take about four seconds of
     * sleeping and return OK.
     */
    private TokenResult executeWithRetry(String callName, String content) {
        DebugLog.logMessage("call "+callName);
        for (int i=0; i<5; i++) {
            int attempt = i+1;
            if (attempt > 1) {
                ThreadUtil.sleep(1000);
            }
            DebugLog.logMessage(callName+" attempt "+attempt);
            Event.log(app, account, EventType.Api, callName+" attempt "+attempt);
            switch (requestToken(content)) {
                case OK: {
                    DebugLog.logMessage(callName+" succeeded");
                    Event.log(app, account, EventType.Api, callName+" succeeded");
                    // Records a successful authentication so the trackable store's status no
                    // longer shows the earlier failure.
                    app.getTrackableStore().setPhaseAndStatus(ApiMethod.Authenticate, null, HttpStatus.OK, false);
                    return TokenResult.OK;
                }
                case Expired:
                    return TokenResult.Expired;
            }
        }
        return TokenResult.ToManyRetries;
    }

    /**
     * Returns true when the reply shows no error. Otherwise it builds, logs and reports a message.
     * For example, status 400 with error "invalid_grant" gives "TokenEndPoint HTTP status code
     * 400\n\nerror=invalid_grant".
     */
    private boolean handleErrorResponse(String name, int responseCode, JsonReader2 json) {
        if (responseCode >= 400 || !json.isNull("error") || !json.isNull("errorMessage") || !json.isNull("errors")) {
            StringBuilder sb = new StringBuilder();
            sb.append(name);
            sb.append(" HTTP status code ");
            sb.append(responseCode);
            sb.append("\n");
            appendField(json, sb, "statusCode");
            appendField(json, sb, "error");
            appendField(json, sb, "error_description");
            appendField(json, sb, "errorMessage");
            // Each element of the errors array adds its message and detail lines.
            if (!json.isNull("errors")) {
                sb.append("\n");
                JsonArrayReader jsarErrors = json.getArray("errors");
                for (int i=0; i<jsarErrors.elementCount(); i++) {
                    JsonReader2 jsonError = jsarErrors.getElement(i);
                    appendField(jsonError, sb, "message");
                    appendField(jsonError, sb, "detail");
                }
            }
            lastError = sb.toString();
            DebugLog.logMessage(lastError);
            listener.reportError(lastError, true);
            return false;
        }
        return true;
    }

    /**
     * The "api_server" preference, when set, replaces the server part of every URL (API, token
     * and sign-in page), so one server on this machine can stand in for all three.
     */
    private String serverUrl(String defaultServer) {
        // The empty default means that an unset preference keeps the default server.
        String server = rateLimiter.getStringPref("api_server", "");
        return server.length() > 0 ? server : defaultServer;
    }

    /**
     * Joins the server, the endpoint path and any query that the GeocacheQuery writes into the
     * builder.
     */
    private String buildUrl(String endpoint, GeocacheQuery query) {
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl("https://api.groundspeak.com"));
        sb.append(endpoint);
        if (query != null) {
            query.appendTo(sb);
        }
        return sb.toString();
    }

    /**
     * Returns false when there is no network, no valid token, an expired refresh, too many token
     * retries, a 4xx other than 401 or 429, or five failed attempts. Otherwise it returns
     * listener.startParse's result.
     */
    private boolean sendRequest(ApiMethod method, String endpoint, GeocacheQuery query, JSONObject content,
                                GeocacheDetails details, ImportStats importStats, RequestConfigurer configurer) {

        if (!networkChecker.waitForNetwork(false)) {
            return false;
        }
        // Fails before touching the counters, so a call without credentials is not counted as a
        // live API call.
        if (!hasValidToken()) {
            listener.setUnauthorized();
            app.getTrackableStore().setPhaseAndStatus(method, details, HttpStatus.Unauthorized, false);
            return false;
        }

        // Counted once per call. Each later attempt is counted separately as a retry in the loop.
        rateLimiter.incrementLiveApiCalls();

        TrafficStats.setThreadStatsTag(12345);

        synchronized (GeocachingClient.this) {
            String apiName = method.name();
            // Every exception, including the ones thrown on purpose below, goes to
            // handleErrorWithRetry with the attempt number, and the loop then sleeps and tries
            // again.
            for (int i=0; i<5; i++) {
                if (i > 0) {
                    ThreadUtil.sleep(1000);
                    rateLimiter.incrementLiveApiRetries();
                    DebugLog.logMessage(apiName + " Retry" + (i+1));
                }
                try {
                    // A successful refresh uses up one of the five attempts, because continue
                    // moves on to the next pass. If the refresh has expired and no service is
                    // running, the thrown exception makes it an ordinary failed attempt.
                    if (System.currentTimeMillis() > tokenExpiry) {
                        DebugLog.logMessage(apiName+" AccessToken has expired");
                        // Marks the session unauthorized before refreshing. A successful
                        // requestToken clears the mark.
                        listener.setUnauthorized();
                        switch (refreshAccessToken()) {
                            case OK:
                                // Retry with the new token
                                continue;
                            case Expired: {
                                MainService svc = app.getService();
                                if (svc == null) {
                                    throw new Exception("refreshAccessToken has expired");
                                }
                                svc.showNotAuthenticated();
                                clearCredentials();
                                return false;
                            }
                            case ToManyRetries: {
                                DebugLog.log(this, "refreshAccessToken to many retries");
                                return false;
                            }
                            default: {
                                throw new Exception("refreshAccessToken failed");
                            }
                        }
                    }
                    URL endpointUrl = new URL(buildUrl(endpoint, query));
                    HttpURLConnection con = (HttpURLConnection) endpointUrl.openConnection();
                    try {
                        // GET is the default method
                        con.setRequestProperty("Accept", "application/json");
                        con.setRequestProperty("Content-type", "application/json; charset=UTF-8");
                        con.setRequestProperty("Authorization", "bearer " + accessToken);
                        // The method must be chosen before getOutputStream is called, because
                        // HttpURLConnection fixes its method once output starts.
                        if (configurer != null) {
                            configurer.configure(con);
                        }
                        DebugLog.logMessage(apiName + " " + con.getRequestMethod() + " " + con.getURL().toString());
                        // getRequest passes null, so a GET never sends a body.
                        if (content != null) {
                            DebugLog.logMessage(apiName + " " + con.getRequestMethod() + " " + content.toString());
                            con.setDoOutput(true);
                            try (OutputStream os = con.getOutputStream()) {
                                os.write(content.toString().getBytes());
                                os.flush();
                            }
                        }
                        int responseCode = con.getResponseCode();
                        DebugLog.logMessage(apiName + " " + responseCode);
                        // @formatter:off
                        JsonReader2 json;
                        try (InputStream in = new BufferedInputStream(responseCode >= 400 ? con.getErrorStream() : con.getInputStream())) {
                            json = new JsonReader2(in);
                        }
                        DebugLog.log(this, apiName + " responseLength="+json.length());
                        // A 401 triggers a refresh. Both OK and ToManyRetries fall to default and
                        // retry the request.
                        if (responseCode==401) {
                            DebugLog.logMessage(apiName + " 401 Unauthorized");
                            listener.setUnauthorized();
                            switch (refreshAccessToken()) {
                                case Expired:
                                    throw new Exception("refreshAccessToken has expired");
                                case Error:
                                    throw new Exception("refreshAccessToken failed");
                                default:
                                    // Retry
                                    continue;
                            }
                        }
                        // x-rate-limit-reset is in seconds: "30" sleeps 30,000 ms before the
                        // attempt is counted as failed. A header that is not a number throws
                        // NumberFormatException, which the catch also counts.
                        if (responseCode == 429) {
                            String limit = con.getHeaderField("x-rate-limit-reset");
                            if (limit != null) {
                                long waitTime = Integer.parseInt(limit);
                                DebugLog.logMessage(apiName + " 429 " + waitTime + " seconds left");
                                ThreadUtil.sleep(waitTime * 1000);
                            }
                            // Counted as a failed attempt by the catch below, so the loop retries
                            throw new Exception(apiName + " 429 Too Many Requests");
                        } else if (responseCode >= 400) {
                            handleErrorResponse(apiName, responseCode, json);
                            return false;
                        }
                        // 204 No Content may have an empty body, so only other statuses must
                        // return a JSON array or object.
                        if (responseCode != 204 && !json.isArray() && !json.isObject()) {
                            String msg = apiName+ "Invalid response, not valid Json\n" + json.substring(0, Math.min(json.length(), 10));
                            DebugLog.logMessage(msg);
                            throw new Exception(msg);
                        }
                        // When the server reports a total count, it is written into details before
                        // parsing starts.
                        String headerTotalCount = con.getHeaderField("x-total-count");
                        if (headerTotalCount != null) {
                            details.endIndex = Integer.parseInt(headerTotalCount);
                            details.archived = true;
                        }
                        DebugLog.logMessage(apiName + " RESULT "+json.toString());
                        // The parse result becomes the request result. A thrown parse exception is
                        // caught below and retried.
                        return listener.startParse(method, details, responseCode, json, importStats);
                        // @formatter:on
                    } finally {
                        con.disconnect();
                    }
                } catch (Exception ex) {
                    listener.handleErrorWithRetry(ex, method, i+1, false);
                }
            }
            return false;
        }
    }

    /**
     * The length ranges from first up to last minus one: (43,128) gives 43 to 127 characters.
     * Every character is a letter, digit, '-', '.', '_' or '~', so none need URL encoding.
     */
    private String randomString(int first, int last) {
        String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        int length = random.nextInt(last-first)+first;
        for (int i=0; i<length; i++) {
            sb.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
        }
        return sb.toString();
    }

    /**
     * Uses the current refreshToken field, so it must have been loaded, which hasValidToken does
     * before sendRequest gets here.
     */
    private TokenResult refreshAccessToken() {
        DebugLog.logMessage("refreshAccessToken");
        String content = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=refresh_token"
                +"&refresh_token="+refreshToken
                +"&redirect_uri=https://app.example/authenticate/production";
        return executeWithRetry("RefreshAccessToken", content);
    }

    /**
     * The verifier is not stored in a field. It travels in the intent, and exchangeCode receives
     * it as a parameter.
     */
    void startAuthorization() {
        String codeVerifier = randomString(43,128);
        String codeChallenge;
        String codeChallengeMethod;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            // java.util.Base64 is only available from Oreo on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                codeChallenge = Base64.getUrlEncoder().encodeToString(hash);
            } else {
                // The 32-byte hash encodes to 44 characters ending in one '='. The android encoder
                // also adds a trailing newline, and the loop below removes both, leaving 43
                // characters.
                codeChallenge = android.util.Base64.encodeToString(hash, android.util.Base64.URL_SAFE);
            }

            // Strip padding and line breaks
            while (codeChallenge.endsWith("=") || codeChallenge.endsWith("\n")) {
                codeChallenge = codeChallenge.substring(0, codeChallenge.length() - 1);
            }
            codeChallengeMethod = "S256";
        } catch (NoSuchAlgorithmException e) {
            // Fall back to the plain method
            codeChallenge = codeVerifier;
            codeChallengeMethod = "plain";
        }
        // Kept in oauthState so exchangeCode can match the state returned with the code.
        oauthState = randomString(8, 10);
        String url = serverUrl("https://www.geocaching.com") + "/oauth/authorize.aspx?"
                +"client_id=YOUR_CLIENT_ID&"
                +"response_type=code&"
                +"scope=*&"
                +"redirect_uri=https://app.example/authenticate/production&"
                +"code_challenge="+codeChallenge+"&"
                +"code_challenge_method="+codeChallengeMethod+"&"
                +"state="+GeocacheQuery.encode(oauthState);
        // The activity receives the sign-in URL, the redirect prefix to watch for and the
        // verifier.
        Intent intent = new Intent(app.getApplicationContext(), MainActivity.class);
        intent.setAction("authenticate");
        intent.putExtra("redirectUrl", "https://app.example/authenticate/production");
        intent.putExtra("authenticateUrl", url);
        intent.putExtra("codeVerifier", codeVerifier);
        // Required when starting an activity from a non-activity context
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    public boolean deleteRequest(ApiMethod method, String endpoint, GeocacheQuery query, JSONObject content, GeocacheDetails details, ImportStats importStats) {
        // The lambda sets DELETE. Content may still be sent, since sendRequest writes any non-null
        // body.
        return sendRequest(method, endpoint, query, content, details, importStats, con -> con.setRequestMethod("DELETE"));
    }

    public boolean getRequest(ApiMethod method, String endpoint, GeocacheQuery query, GeocacheDetails details, ImportStats importStats) {
        // A null configurer keeps HttpURLConnection's default method, GET.
        return sendRequest(method, endpoint, query, null, details, importStats, null);
    }

    boolean exchangeCode(String code, String state, String codeVerifier) {
        // Rejects a callback whose state differs from the one sent by the latest
        // startAuthorization, without contacting the token endpoint.
        if (!state.equals(oauthState)) {
            lastError = "Possible XSRF attack";
            listener.reportError(lastError, true);
            return false;
        }
        DebugLog.logMessage("getAccessToken");
        String content = "client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=authorization_code"
                +"&redirect_uri=https://app.example/authenticate/production"
                +"&code="+code
                +"&code_verifier="+codeVerifier;
        // Expired and ToManyRetries both count as failure here. lastError holds the reason.
        TokenResult result = executeWithRetry("GetAccessToken", content);
        return result==TokenResult.OK;
    }

    String getLastError() {
        return lastError;
    }

    /**
     * The unauthorized flag takes priority over stored tokens. Expiry is not checked here, because
     * sendRequest refreshes expired tokens itself.
     */
    boolean hasValidToken() {
        if (listener.isUnauthorized()) {
            return false;
        }
        if (accessToken==null || refreshToken==null || accessToken.length()==0 || refreshToken.length()==0) {
            // Reload the tokens from the user profile
            UserProfile userProfile = app.waitForUserProfile();
            if (userProfile != null) {
                accessToken = userProfile.getAccessToken();
                refreshToken = userProfile.getRefreshToken();
                tokenExpiry = userProfile.getRefreshBefore();
            }
        }
        // An empty profile leaves the fields empty, so this returns false after clearCredentials.
        return accessToken!=null && refreshToken!=null && accessToken.length()>0 && refreshToken.length()>0;
    }

    public boolean postRequest(ApiMethod method, String endpoint, GeocacheQuery query, JSONObject content, GeocacheDetails details, ImportStats importStats) {
        return sendRequest(method, endpoint, query, content, details, importStats, con -> con.setRequestMethod("POST"));
    }

    public boolean putRequest(ApiMethod method, String endpoint, GeocacheQuery query, JSONObject content, GeocacheDetails details, ImportStats importStats) {
        return sendRequest(method, endpoint, query, content, details, importStats, con -> con.setRequestMethod("PUT"));
    }

    void refreshAccount() {
        // Later saves and event logs use the newly returned database.
        account = app.getDatabase();
    }

    /**
     * Sets empty strings rather than null, so hasValidToken reloads from the profile, finds it
     * empty too, and returns false. The tokenExpiry field keeps its value, while the profile's
     * expiry is reset to 0.
     */
    void clearCredentials() {
        synchronized (GeocachingClient.this) {
            accessToken = "";
            refreshToken = "";
            UserProfile userProfile = app.waitForUserProfile();
            if (userProfile != null) {
                userProfile.setAccessToken("");
                userProfile.setRefreshToken("");
                userProfile.setRefreshBefore(0L);
                userProfile.save(account);
            }
            Event.log(app, account, EventType.Api, "Unauthenticated");
        }
    }
}
