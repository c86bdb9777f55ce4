/*
 * Captures a snapshot of Android device and environment details for callers to read through
 * getters. The constructor reads build properties, the Android ID, telephony-derived names and the
 * Google Play services version once and caches them in final fields. Language, locale, Wi-Fi
 * state, developer-settings state and user agent are read again on every call instead. Two static
 * lookup tables turn telephony integer codes into names, and each read helper falls back to a
 * fixed string when a code has no entry. The country code is the only value a caller can change
 * after construction, through its setter.
 */
package com.paypal.authcore.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Locale;
import java.util.Objects;

public class FoundationDeviceInfo {

    private final Context context;
    private final String deviceId;
    private final String os;
    private final String type;
    private final String osVersion;
    private final String name;
    private final String model;
    private final String make;
    private final String phoneType;
    private final String networkCarrier;
    private final String networkType;
    /**
     * Holds -1 when the Google Play services package is not installed, so callers must treat
     * negative values as absent.
     */
    private final int googlePlayServicesVersion;
    private final DevelopmentSettingsEnabledResolver developmentSettingsResolver;
    private final boolean simulator;
    private WifiManager wifiManager;
    /**
     * Starts null and changes only through setCountryCode, which never puts null back.
     */
    private String countryCode;

    /**
     * One strategy is picked in the constructor from the running SDK level, so later calls never
     * branch on the version again.
     */
    private interface DevelopmentSettingsEnabledResolver {
        boolean isDevelopmentSettingsEnabled(Context context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private class SecureDevelopmentSettingsResolver implements DevelopmentSettingsEnabledResolver {
        @Override
        @SuppressWarnings("deprecation")
        public boolean isDevelopmentSettingsEnabled(Context context) {
            // A missing setting reads as the default 0, so it counts as disabled.
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private class GlobalDevelopmentSettingsResolver implements DevelopmentSettingsEnabledResolver {
        @Override
        public boolean isDevelopmentSettingsEnabled(Context context) {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        }
    }

    private class LegacyDevelopmentSettingsResolver implements DevelopmentSettingsEnabledResolver {
        @Override
        public boolean isDevelopmentSettingsEnabled(Context context) {
            // Below Jelly Bean there is no setting to read, so this always reports disabled.
            return false;
        }
    }

    public FoundationDeviceInfo(Context context) {
        Objects.requireNonNull(context);
        // Keeping the application context stops this long-lived object from holding on to an
        // Activity passed in by the caller.
        this.context = context.getApplicationContext();

        int sdkVersion = Build.VERSION.SDK_INT;
        // API 17 and later read Settings.Global, API 16 reads Settings.Secure, and anything older
        // gets the resolver that always answers false.
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            developmentSettingsResolver = new GlobalDevelopmentSettingsResolver();
        } else if (sdkVersion == Build.VERSION_CODES.JELLY_BEAN) {
            developmentSettingsResolver = new SecureDevelopmentSettingsResolver();
        } else {
            developmentSettingsResolver = new LegacyDevelopmentSettingsResolver();
        }

        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(
                Context.TELEPHONY_SERVICE);

        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        os = "Android";
        type = "Android";
        osVersion = Build.VERSION.RELEASE;
        name = Build.DEVICE;
        make = Build.MANUFACTURER;
        model = Build.MODEL;
        countryCode = null;
        // Emulator detection is a heuristic: a PRODUCT of "sdk" or "google_sdk", or any
        // FINGERPRINT containing "generic", marks the device as a simulator, for example a
        // fingerprint starting "generic/sdk/".
        simulator =
                Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk") || Build.FINGERPRINT.contains(
                        "generic");

        // These three lookups run only once here, so a later change of carrier or network is not
        // reflected in the getters.
        networkCarrier = readNetworkCarrierName(telephonyManager);
        networkType = readNetworkTypeName(telephonyManager);
        phoneType = readPhoneTypeName(telephonyManager);

        googlePlayServicesVersion = findGooglePlayServicesVersion();
    }

    public String getId() {
        return deviceId;
    }

    public String getOs() {
        return os;
    }

    public String getType() {
        return type;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getMake() {
        return make;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getNetworkCarrier() {
        return networkCarrier;
    }

    public String getNetworkType() {
        return networkType;
    }

    /**
     * Read from the default Locale on each call, unlike the cached fields, so a locale change
     * after construction shows up here.
     */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getLocale() {
        return Locale.getDefault().toString();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean isWifiEnabled() {
        // Reports false when the device gave no Wi-Fi service, instead of failing.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public int getGooglePlayServicesVersion() {
        return googlePlayServicesVersion;
    }

    public boolean isDevelopmentSettingsEnabled() {
        // Asks the chosen resolver on every call, so toggling developer options while the app runs
        // is picked up.
        return developmentSettingsResolver.isDevelopmentSettingsEnabled(context);
    }

    public void setCountryCode(String countryCode) {
        // A null argument is ignored, and an equal value leaves the field as it is, so once a code
        // is set it can be replaced but never cleared.
        if (countryCode != null && (this.countryCode == null || !this.countryCode.equals(
                countryCode))) {
            this.countryCode = countryCode;
        }
    }

    public boolean isSimulator() {
        return this.simulator;
    }

    public String getUserAgent() {
        // Returns the JVM's http.agent system property, which is null if the property is not set.
        return System.getProperty("http.agent");
    }

    private String readNetworkCarrierName(TelephonyManager telephonyManager) {
        // Fall back to "Unknown" when no operator name is available
        String networkCarrier = telephonyManager.getNetworkOperatorName();
        if (TextUtils.isEmpty(networkCarrier)) {
            networkCarrier = "Unknown";
        }
        return networkCarrier;
    }

    private String readNetworkTypeName(TelephonyManager telephonyManager) {
        // Fall back to "Unknown" for network types without a known name
        String networkType = networkTypeNames.get(telephonyManager.getNetworkType());
        if (TextUtils.isEmpty(networkType)) {
            networkType = "Unknown";
        }
        return networkType;
    }

    private String readPhoneTypeName(TelephonyManager telephonyManager) {
        // Fall back to "ANDROIDGSM_UNDEFINED" for phone types without a known name
        String phoneType = phoneTypeNames.get(telephonyManager.getPhoneType());
        if (TextUtils.isEmpty(phoneType)) {
            phoneType = "ANDROIDGSM_UNDEFINED";
        }
        return phoneType;
    }

    private int findGooglePlayServicesVersion() {
        PackageManager packageManager = this.context.getPackageManager();
        // -1 stays as the result when the package lookup throws NameNotFoundException.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
            // versionCode is the integer version of the installed Google Play services package.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Return -1 below
        }
        return versionCode;
    }

    /**
     * The static table is filled by an instance initializer in an anonymous subclass when the
     * class loads, so it is ready before any constructor calls readNetworkTypeName. The SDK checks
     * leave out network types that the running release may not define.
     */
    private static final SparseArray<String> networkTypeNames = new SparseArray<String>() {
        {
            put(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT");
            put(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA");
            put(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                put(TelephonyManager.NETWORK_TYPE_EHRPD, "EHRPD");
            }
            put(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO_0");
            put(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO_A");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                put(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO_B");
            }
            put(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS");
            put(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA");
            put(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                put(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP");
            }
            put(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA");
            put(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                put(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
            }
            put(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
            put(TelephonyManager.NETWORK_TYPE_UNKNOWN, "Unknown");
        }
    };

    /**
     * SIP and NONE map to the same string used as the fallback for unknown codes, so only CDMA and
     * GSM give a distinct name.
     */
    private static final SparseArray<String> phoneTypeNames = new SparseArray<String>() {
        {
            put(TelephonyManager.PHONE_TYPE_CDMA, "ANDROIDCDMA_PHONE");
            put(TelephonyManager.PHONE_TYPE_GSM, "ANDROIDGSM_PHONE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                put(TelephonyManager.PHONE_TYPE_SIP, "ANDROIDGSM_UNDEFINED");
            }
            put(TelephonyManager.PHONE_TYPE_NONE, "ANDROIDGSM_UNDEFINED");
        }
    };
}
