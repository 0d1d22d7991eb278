// Stand-in for the OpenID Connect provider that account/LoginActivity signs in against through
// AppAuth (authorization_endpoint_uri and token_endpoint_uri in res/raw/a.json and b.json).
// Authorization-code flow with PKCE: the authorization endpoint redirects to the request's
// redirect_uri with a code and the request's state, the token endpoint exchanges codes and
// refresh tokens. The users and passwords are those of BackendStore. The ID token is an unsigned
// JWT ("alg":"none"): AppAuth 0.11.1 checks its audience, expiry, issue time and nonce, not a
// signature, and checks the issuer only when a discovery document was used, which these configs
// do not.
package com.syvemex.stubs;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class OpenIdProvider {

    /** What an answer needs: a status, a content type, a body and, for redirects, a location. */
    static class Answer {
        final int status;
        final String contentType;
        final String body;
        final String location;

        Answer(int status, String contentType, String body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    private static class Code {
        String email;
        String clientId;
        String redirectUri;
        String nonce;
        String scope;
        String codeChallenge;
        String codeChallengeMethod;
        long expiresAt;
        boolean used;
    }

    private static class AccessToken {
        String email;
        long expiresAt;
    }

    private static class RefreshToken {
        String email;
        String clientId;
        String scope;
        boolean revoked;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final BackendStore store;
    private final Gson gson = new Gson();
    private final Map<String, Code> codes = new LinkedHashMap<>();
    private final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    private final Map<String, RefreshToken> refreshTokens = new LinkedHashMap<>();
    private String browserUser;
    private int accessTokenLifetimeSeconds = 3600;

    OpenIdProvider(BackendStore store) {
        this.store = store;
    }

    // ------------------------------------------------------------------ test control

    /** Lifetime given to new access tokens. AppAuth refreshes a token within 60 s of its expiry. */
    public synchronized void setAccessTokenLifetimeSeconds(int seconds) {
        accessTokenLifetimeSeconds = seconds;
    }

    /** Every refresh token issued so far is refused with invalid_grant. */
    public synchronized void revokeRefreshTokens() {
        for (RefreshToken t : refreshTokens.values()) t.revoked = true;
    }

    public synchronized int getIssuedAccessTokenCount() {
        return accessTokens.size();
    }

    public synchronized void reset() {
        codes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        browserUser = null;
        accessTokenLifetimeSeconds = 3600;
    }

    /**
     * Signs a user in as a finished authorization-code exchange would, without the browser round
     * trip: returns the token endpoint's JSON answer (access, refresh and id token).
     */
    public synchronized String signIn(String email, String clientId, String issuer) {
        RefreshToken refresh = new RefreshToken();
        refresh.email = email;
        refresh.clientId = clientId;
        String refreshValue = randomValue();
        refreshTokens.put(refreshValue, refresh);
        return tokenAnswer(email, clientId, null, refreshValue, null, issuer).body;
    }

    /** The user of a valid access token, or null. */
    public synchronized String userForAccessToken(String token) {
        AccessToken t = token == null ? null : accessTokens.get(token);
        if (t == null || t.expiresAt < System.currentTimeMillis()) return null;
        return t.email;
    }

    // ------------------------------------------------------------------ endpoints

    /** GET shows the form or redirects; POST carries the form's user name and password. */
    synchronized Answer authorize(String method, Map<String, String> params) {
        String redirectUri = params.get("redirect_uri");
        String clientId = params.get("client_id");
        // Any redirect_uri and client_id pass here as long as both are present, whereas an OpenID
        // Connect provider also requires a known client and a redirect URI that matches one
        // registered for it.
        if (BackendStore.isEmpty(redirectUri) || BackendStore.isEmpty(clientId)) {
            return new Answer(400, "text/plain; charset=utf-8", "redirect_uri and client_id are required", null);
        }
        if (!"code".equals(params.get("response_type"))) {
            return redirectWithError(params, "unsupported_response_type");
        }
        String email = null;
        String error = null;
        if ("POST".equals(method)) {
            BackendStore.User user = store.getUser(params.get("username"));
            if (user != null && user.password != null && user.password.equals(params.get("password"))) {
                email = user.email;
                // The signed-in user sits in one field shared by every caller rather than in a
                // per-browser session cookie, so after one successful POST each later GET, for any
                // client, gets a code for that user without showing the form.
                browserUser = user.email;
            } else {
                error = "Wrong e-mail or password.";
            }
        } else if (browserUser != null && store.getUser(browserUser) != null) {
            email = browserUser;
        }
        if (email == null) {
            return new Answer(200, "text/html; charset=utf-8", signInForm(params, error), null);
        }

        Code code = new Code();
        code.email = email;
        code.clientId = clientId;
        code.redirectUri = redirectUri;
        code.nonce = params.get("nonce");
        code.scope = params.get("scope");
        code.codeChallenge = params.get("code_challenge");
        code.codeChallengeMethod = params.get("code_challenge_method");
        code.expiresAt = System.currentTimeMillis() + 600_000L;
        String value = randomValue();
        codes.put(value, code);

        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("code", value);
        if (params.get("state") != null) reply.put("state", params.get("state"));
        return new Answer(302, null, null, appendQuery(redirectUri, reply));
    }

    synchronized Answer token(Map<String, String> form, String issuer) {
        String grantType = form.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            Code code = codes.get(form.get("code"));
            // A reused code is refused here, but the tokens already issued from it stay valid; RFC
            // 6749 says a provider should revoke those tokens when a code is presented twice.
            if (code == null || code.used || code.expiresAt < System.currentTimeMillis()) {
                return error("invalid_grant", "Unknown or used code.");
            }
            if (!code.redirectUri.equals(form.get("redirect_uri"))) return error("invalid_grant", "redirect_uri differs.");
            // A request without client_id is let through here, whereas RFC 6749 requires a client
            // that does not authenticate to send client_id with the code.
            if (form.get("client_id") != null && !code.clientId.equals(form.get("client_id"))) {
                return error("invalid_grant", "client_id differs.");
            }
            if (code.codeChallenge != null && !pkceMatches(code, form.get("code_verifier"))) {
                return error("invalid_grant", "PKCE verification failed.");
            }
            code.used = true;
            RefreshToken refresh = new RefreshToken();
            refresh.email = code.email;
            refresh.clientId = code.clientId;
            refresh.scope = code.scope;
            String refreshValue = randomValue();
            refreshTokens.put(refreshValue, refresh);
            return tokenAnswer(code.email, code.clientId, code.scope, refreshValue, code.nonce, issuer);
        }
        if ("refresh_token".equals(grantType)) {
            String refreshValue = form.get("refresh_token");
            RefreshToken refresh = refreshValue == null ? null : refreshTokens.get(refreshValue);
            if (refresh == null || refresh.revoked || store.getUser(refresh.email) == null) {
                return error("invalid_grant", "The refresh token is not valid.");
            }
            // A scope parameter sent with the refresh request is ignored, and the token always
            // gets the scope of the original grant; RFC 6749 lets the client ask for a narrower
            // scope there.
            return tokenAnswer(refresh.email, refresh.clientId, refresh.scope, refreshValue, null, issuer);
        }
        return error("unsupported_grant_type", "Only authorization_code and refresh_token are supported.");
    }

    // ------------------------------------------------------------------ helpers

    private Answer tokenAnswer(String email, String clientId, String scope, String refreshValue, String nonce, String issuer) {
        long now = System.currentTimeMillis();
        AccessToken access = new AccessToken();
        access.email = email;
        access.expiresAt = now + accessTokenLifetimeSeconds * 1000L;
        String accessValue = randomValue();
        accessTokens.put(accessValue, access);

        BackendStore.User user = store.getUser(email);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        claims.put("sub", user.aspNetUserId);
        claims.put("aud", clientId);
        claims.put("exp", now / 1000 + 3600);
        claims.put("iat", now / 1000);
        if (nonce != null) claims.put("nonce", nonce);
        claims.put("email", user.email);
        String idToken = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(gson.toJson(claims)) + ".";

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", accessValue);
        body.put("token_type", "Bearer");
        body.put("expires_in", accessTokenLifetimeSeconds);
        body.put("refresh_token", refreshValue);
        body.put("id_token", idToken);
        if (scope != null) body.put("scope", scope);
        return new Answer(200, "application/json; charset=utf-8", gson.toJson(body), null);
    }

    private Answer error(String error, String description) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return new Answer(400, "application/json; charset=utf-8", gson.toJson(body), null);
    }

    private Answer redirectWithError(Map<String, String> params, String error) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("error", error);
        if (params.get("state") != null) reply.put("state", params.get("state"));
        return new Answer(302, null, null, appendQuery(params.get("redirect_uri"), reply));
    }

    private static boolean pkceMatches(Code code, String verifier) {
        if (verifier == null) return false;
        if ("S256".equals(code.codeChallengeMethod)) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
                return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(code.codeChallenge);
            } catch (Exception e) {
                return false;
            }
        }
        return verifier.equals(code.codeChallenge);
    }

    private static String signInForm(Map<String, String> params, String error) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><title>Sign in</title></head><body>");
        html.append("<h1>Sign in</h1>");
        if (error != null) html.append("<p id=\"error\">").append(escape(error)).append("</p>");
        html.append("<form method=\"post\">");
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().equals("username") || e.getKey().equals("password")) continue;
            html.append("<input type=\"hidden\" name=\"").append(escape(e.getKey()))
                    .append("\" value=\"").append(escape(e.getValue())).append("\">");
        }
        html.append("<label>E-mail <input name=\"username\" type=\"email\"></label>");
        html.append("<label>Password <input name=\"password\" type=\"password\"></label>");
        html.append("<button type=\"submit\">Sign in</button></form></body></html>");
        return html.toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String appendQuery(String uri, Map<String, String> values) {
        StringBuilder sb = new StringBuilder(uri);
        char sep = uri.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return sb.toString();
    }

    private static String base64Url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String randomValue() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
