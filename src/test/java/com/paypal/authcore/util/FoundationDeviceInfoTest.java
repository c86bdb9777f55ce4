/*
 * Robolectric tests for FoundationDeviceInfo: each sets device state through shadows, Settings or
 * system properties, builds an instance over the test application and checks what its getters
 * report. They show which values follow changes made after construction (locale, user agent,
 * development settings, Wi-Fi, country code) and which are checked on a freshly built instance. An
 * @After hook restores the JVM-wide locale and http.agent property so one test cannot leak them
 * into another.
 */
package com.paypal.authcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FoundationDeviceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured before any test changes it, so restoreDefaults can put it back.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreDefaults() {
        Locale.setDefault(defaultLocale);
        System.clearProperty("http.agent");
    }

    @Test
    public void describesTheDevice() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setDevice("walleye");
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Model 2");
        ShadowBuild.setProduct("walleye");
        ShadowBuild.setFingerprint("maker/walleye/walleye:15/release-keys");

        FoundationDeviceInfo info = new FoundationDeviceInfo(app);
        // Set after the instance is built, yet language and locale below report fr and fr_CA, so
        // both are read from the default locale on each call.
        Locale.setDefault(new Locale("fr", "CA"));

        assertEquals("a1b2c3", info.getId());
        assertEquals("Android", info.getOs());
        assertEquals("Android", info.getType());
        assertEquals("15", info.getOsVersion());
        assertEquals("walleye", info.getName());
        assertEquals("Maker", info.getMake());
        assertEquals("Model 2", info.getModel());
        assertEquals("fr", info.getLanguage());
        assertEquals("fr_CA", info.getLocale());
        // With no http.agent property the user agent is null; setting it afterwards is reflected
        // by the same instance.
        assertNull(info.getUserAgent());
        System.setProperty("http.agent", "Agent/1.0");
        assertEquals("Agent/1.0", info.getUserAgent());
        // None of the values set above mark an emulator, so this is false.
        assertFalse(info.isSimulator());
    }

    @Test
    public void simulatorByProductOrGenericFingerprint() {
        // A release fingerprint is set first so only the product triggers the first two checks;
        // the last check restores a real product and relies on the generic fingerprint alone.
        ShadowBuild.setFingerprint("maker/walleye/walleye:15/release-keys");
        ShadowBuild.setProduct("sdk");
        assertTrue(new FoundationDeviceInfo(app).isSimulator());
        ShadowBuild.setProduct("google_sdk");
        assertTrue(new FoundationDeviceInfo(app).isSimulator());
        ShadowBuild.setProduct("walleye");
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/test-keys");
        assertTrue(new FoundationDeviceInfo(app).isSimulator());
    }

    @Test
    public void namesTheTelephony() {
        ShadowTelephonyManager telephony = telephony();
        telephony.setNetworkOperatorName("Carrier");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

        FoundationDeviceInfo info = new FoundationDeviceInfo(app);

        assertEquals("Carrier", info.getNetworkCarrier());
        assertEquals("LTE", info.getNetworkType());
        // The phone type is reported with an ANDROIDGSM_ prefix before the type name.
        assertEquals("ANDROIDGSM_PHONE", info.getPhoneType());
    }

    @Test
    public void telephonyFallbacks() {
        ShadowTelephonyManager telephony = telephony();
        // An empty carrier name falls back to Unknown, NR is reported as Unknown, and SIP maps to
        // ANDROIDGSM_UNDEFINED.
        telephony.setNetworkOperatorName("");
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_SIP);

        FoundationDeviceInfo info = new FoundationDeviceInfo(app);
        assertEquals("Unknown", info.getNetworkCarrier());
        assertEquals("Unknown", info.getNetworkType());
        assertEquals("ANDROIDGSM_UNDEFINED", info.getPhoneType());

        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A new instance is built after the change, and PHONE_TYPE_NONE gives the same undefined
        // value as SIP.
        assertEquals("ANDROIDGSM_UNDEFINED", new FoundationDeviceInfo(app).getPhoneType());
    }

    @Test
    public void developmentSettingsAreReadOnEveryCall() {
        FoundationDeviceInfo info = new FoundationDeviceInfo(app);
        // Nothing has set the global flag yet, so it reads as off.
        assertFalse(info.isDevelopmentSettingsEnabled());

        Settings.Global.putInt(app.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(info.isDevelopmentSettingsEnabled());

        Settings.Global.putInt(app.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        assertFalse(info.isDevelopmentSettingsEnabled());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void googlePlayServicesVersion() {
        // Without the Google Play services package installed the version is -1.
        assertEquals(-1, new FoundationDeviceInfo(app).getGooglePlayServicesVersion());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 243600;
        shadowOf(app.getPackageManager()).installPackage(gms);
        assertEquals(243600, new FoundationDeviceInfo(app).getGooglePlayServicesVersion());

        // Removing the package brings the result back to -1.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        assertEquals(-1, new FoundationDeviceInfo(app).getGooglePlayServicesVersion());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void wifiEnabled() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        FoundationDeviceInfo info = new FoundationDeviceInfo(app);

        // The same instance follows each toggle of the Wi-Fi shadow.
        wifi.setWifiEnabled(true);
        assertTrue(info.isWifiEnabled());
        wifi.setWifiEnabled(false);
        assertFalse(info.isWifiEnabled());
    }

    @Test
    public void countryCodeIsKeptUntilAnotherReplacesIt() {
        FoundationDeviceInfo info = new FoundationDeviceInfo(app);
        assertNull(info.getCountryCode());

        info.setCountryCode("US");
        assertEquals("US", info.getCountryCode());
        // A null code leaves the stored value in place; only a non-null code replaces it.
        info.setCountryCode(null);
        assertEquals("US", info.getCountryCode());
        info.setCountryCode("GB");
        assertEquals("GB", info.getCountryCode());
    }

    /**
     * Shadow of the application's TelephonyManager, through which tests set the carrier, network
     * type and phone type that the instance reads.
     */
    private ShadowTelephonyManager telephony() {
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }
}
