package com.pelsatix.ldxdevicepassport.device;

import android.content.Context;
import android.os.Build;

import com.dd.plist.NSDictionary;
import com.pelsatix.ldxdevicepassport.Preferences;

import java.util.UUID;

public class DeviceInfo {

    /**
     * Device information as an XML property list: UDID, PRODUCT, VERSION and, while the device is
     * not registered yet, the link's one-time password as CHALLENGE.
     */
    public String getDeviceInfo(Context context, Preferences preferences, boolean isRegistered) {
        String deviceId = preferences.getDeviceId();
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.setDeviceId(deviceId);
            preferences.commit();
        }

        NSDictionary dict = new NSDictionary();
        dict.put("UDID", deviceId);
        dict.put("PRODUCT", Build.MODEL);
        dict.put("VERSION", Build.VERSION.RELEASE);
        if (!isRegistered) {
            dict.put("CHALLENGE", preferences.getUrlSchemeOtp());
        }
        return dict.toXMLPropertyList();
    }
}
