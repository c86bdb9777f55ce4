/*
 * Robolectric tests for TokenState's encrypted storage of the refresh token, risk visitor ID and
 * token URL. Each test points BaseContext at the current application, takes the shared TokenState
 * and wipes it, then writes values, reads them back and checks that the raw preference map holds
 * none of the plain text.
 */
package com.paypal.authcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.paypal.authcore.authentication.BaseContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenStateTest {

    private TokenState tokenState;

    /**
     * TokenState is made once, from the context BaseContext holds when the class first loads, and
     * stays for the whole run while each test gets a fresh application. Its preferences therefore
     * outlive a test: each test starts from a wiped store.
     */
    @Before
    public void setUp() {
        // Set before getInstance so that, on the first test, TokenState is built with a non-null
        // context.
        BaseContext.getInstance().setContext(RuntimeEnvironment.getApplication());
        tokenState = TokenState.getInstance();
        tokenState.wipeRefreshTokenFromStorage();
    }

    @Test
    public void storesAndReadsBackEncrypted() {
        assertNull(tokenState.getRefreshTokenFromStorage());
        assertNull(tokenState.getRiskVisitorIdFromStorage());
        assertNull(tokenState.getTokenURLFromStorage());

        tokenState.persistRefreshToken("refresh-123");
        tokenState.persistRiskVisitorID("visitor-456");
        tokenState.persistTokenURL("https://auth.example/token");

        assertEquals("refresh-123", tokenState.getRefreshTokenFromStorage());
        assertEquals("visitor-456", tokenState.getRiskVisitorIdFromStorage());
        assertEquals("https://auth.example/token", tokenState.getTokenURLFromStorage());
        // The package-visible preferences field exposes the stored map; its text should hold only
        // Base64 ciphertext, never the plain values.
        String raw = tokenState.preferences.getAll().toString();
        assertFalse(raw, raw.contains("refresh-123"));
        assertFalse(raw, raw.contains("visitor-456"));
        assertFalse(raw, raw.contains("auth.example"));
    }

    @Test
    public void wipeClearsAllAndStoringWorksAfter() {
        tokenState.persistRefreshToken("refresh-123");
        tokenState.persistRiskVisitorID("visitor-456");
        tokenState.persistTokenURL("https://auth.example/token");

        // Despite its name, the wipe empties all three values, as the null reads below show.
        tokenState.wipeRefreshTokenFromStorage();
        assertNull(tokenState.getRefreshTokenFromStorage());
        assertNull(tokenState.getRiskVisitorIdFromStorage());
        assertNull(tokenState.getTokenURLFromStorage());

        // A write after the wipe still round-trips, showing storage stays usable once everything
        // is cleared.
        tokenState.persistRefreshToken("refresh-789");
        assertEquals("refresh-789", tokenState.getRefreshTokenFromStorage());
    }
}
