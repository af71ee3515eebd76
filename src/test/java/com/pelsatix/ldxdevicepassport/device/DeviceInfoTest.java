/*
 * Checks that DeviceInfo creates one device id and reuses it, and that it puts the stored one-time
 * password in as CHALLENGE only for an unregistered device.
 */
package com.pelsatix.ldxdevicepassport.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.pelsatix.ldxdevicepassport.Preferences;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void sameDeviceIdAndTheOtpOnlyWhileNotRegistered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Preferences preferences = new Preferences(context);
        preferences.setUrlSchemeOtp("123456");
        preferences.commit();

        NSDictionary unregistered = parse(new DeviceInfo().getDeviceInfo(context, preferences, false));
        // A fresh Preferences on the same context reads back the id committed by the first call,
        // so both plists must carry the same UDID.
        NSDictionary registered = parse(new DeviceInfo().getDeviceInfo(context, new Preferences(context), true));

        assertNotNull(unregistered.get("UDID"));
        assertEquals(unregistered.get("UDID"), registered.get("UDID"));
        assertEquals("123456", unregistered.get("CHALLENGE").toString());
        assertFalse(registered.containsKey("CHALLENGE"));
    }

    private static NSDictionary parse(String plist) throws Exception {
        // Parses the XML back; the cast holds because getDeviceInfo always builds a dictionary as
        // the root.
        return (NSDictionary) PropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8));
    }
}
