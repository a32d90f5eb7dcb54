/*
 * Status reply with chainable setters: status and message as free text, then two tokens and two
 * URLs. Every field starts null, and status is a plain String, so no fixed set of states is
 * enforced here.
 */
package com.raldefen.license.common.oauth;

/**
 * State of an OAuth login brokered by the licence server, with the tokens once it has completed.
 */
public class OAuthStatusResponse {
    private String status;
    private String message;
    /**
     * Both tokens stay null until set; toString is not overridden, so printing the object shows
     * only the class name and hash code, not the tokens.
     */
    private String accessToken;
    private String refreshToken;
    private String idUrl;
    private String instanceUrl;

    public String getStatus() {
        return status;
    }

    public OAuthStatusResponse setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public OAuthStatusResponse setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public OAuthStatusResponse setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public OAuthStatusResponse setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public String getIdUrl() {
        return idUrl;
    }

    public OAuthStatusResponse setIdUrl(String idUrl) {
        this.idUrl = idUrl;
        return this;
    }

    public String getInstanceUrl() {
        return instanceUrl;
    }

    public OAuthStatusResponse setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
        return this;
    }
}
