/*
 * Keeps a refresh token, a risk visitor ID and a token URL encrypted in one named preference
 * store, through a single shared instance whose getters pass null as the fallback to the inherited
 * decryptString.
 */
package com.paypal.authcore.util;

import com.paypal.authcore.authentication.BaseContext;

public class TokenState extends BasePreferences {
    /**
     * Built eagerly when the class loads, so BaseContext must already hold a context before
     * TokenState is first used.
     */
    private static TokenState instance = new TokenState();

    public static TokenState getInstance() {
        return instance;
    }

    private TokenState() {
        super(BaseContext.getInstance().getContext(), "com.paypal.android.authcore" +
                ".refreshToken");
    }

    public void persistRefreshToken(String refreshToken) {
        encryptAndAddToPreference("refreshToken", refreshToken);
    }

    public String getRefreshTokenFromStorage() {
        return decryptString("refreshToken", null);
    }

    public void persistRiskVisitorID(String visitorId) {
        encryptAndAddToPreference("riskVisitorId", visitorId);
    }

    public String getRiskVisitorIdFromStorage() {
        return decryptString("riskVisitorId", null);
    }

    /**
     * Calls the inherited clear() rather than removing only the refreshToken key.
     */
    public void wipeRefreshTokenFromStorage() {
        clear();
    }

    public void persistTokenURL(String tokenUrl) {
        encryptAndAddToPreference("authUrl", tokenUrl);
    }

    public String getTokenURLFromStorage() {
        return decryptString("authUrl", null);
    }
}
