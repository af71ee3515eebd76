/*
 * Keeps the OTP, profile URL, issuer name and device id as strings in a private SharedPreferences
 * file named "default". Setters only stage changes in one shared editor, and nothing is written
 * until commit() runs. Null or empty values remove their key, so the getters return null, never
 * "".
 */
package com.pelsatix.ldxdevicepassport;

import android.content.Context;
import android.content.SharedPreferences;

public final class Preferences {

    private static final String URL_SCHEME_OTP_KEY = "urlSchemeOtpKey";
    private static final String URL_SCHEME_PROFILE_URL_KEY = "urlSchemeProfileUrlKey";
    private static final String ISSUE_DN_KEY = "issueDNKey";
    private static final String DEVICE_ID_KEY = "deviceId";

    private final SharedPreferences preferences;
    /**
     * One editor is reused for every setter, so changes from several setters pile up and are
     * written together by the next commit.
     */
    private final SharedPreferences.Editor editor;

    public Preferences(Context context) {
        this.preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
    }

    public void commit() {
        // commit writes to disk synchronously on the calling thread and returns a success flag,
        // which is ignored here.
        editor.commit();
    }

    public String getUrlSchemeOtp() {
        return getString(URL_SCHEME_OTP_KEY, null);
    }

    public void setUrlSchemeOtp(String value) {
        putString(URL_SCHEME_OTP_KEY, value);
    }

    public String getUrlSchemeProfileUrl() {
        return getString(URL_SCHEME_PROFILE_URL_KEY, null);
    }

    public void setUrlSchemeProfileUrl(String value) {
        putString(URL_SCHEME_PROFILE_URL_KEY, value);
    }

    public String getIssueDN() {
        return getString(ISSUE_DN_KEY, null);
    }

    public void setIssueDN(String value) {
        putString(ISSUE_DN_KEY, value);
    }

    public String getDeviceId() {
        return getString(DEVICE_ID_KEY, null);
    }

    public void setDeviceId(String value) {
        putString(DEVICE_ID_KEY, value);
    }

    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        // For example, setUrlSchemeOtp("") followed by commit() makes getUrlSchemeOtp() return
        // null.
        if (value == null || value.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}
