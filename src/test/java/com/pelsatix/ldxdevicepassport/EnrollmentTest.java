/*
 * Runs whole user flows against a local enrollment server stub. The flows cover launching without
 * a link, enrolling from a link and then updating, rotating while the password is asked,
 * cancelling or failing the install, following an unknown link, server and network errors, and an
 * update with no certificate present. Each test steps the app through AppLauncher and checks the
 * reported lines, toasts, started intents, stored preferences and the server's log. Servers are
 * started per test on a free port and stopped after it.
 */
package com.pelsatix.ldxdevicepassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelsatix.ldxdevicepassport.stubs.EnrollmentServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The user's jobs, through MainActivity as Android starts it, the enrollment server and KeyChain stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private static final long HOUR = 3600_000L;

    private final AppLauncher app = new AppLauncher();
    private EnrollmentServer server;
    private EnrollmentServer otherServer;

    /**
     * Each test stands for a fresh process, but static fields can outlive a test in the same JVM.
     * Clearing extracting keeps an earlier test's value from carrying over.
     */
    @Before
    public void newProcess() {
        // a new app process: the fragment's static state starts over
        ReflectionHelpers.setStaticField(MainFragment.class, "extracting", false);
    }

    @After
    public void stop() {
        // Either server may be null, since most tests start only one.
        for (EnrollmentServer running : Arrays.asList(server, otherServer)) {
            if (running != null) {
                running.stop();
            }
        }
    }

    /**
     * The offsets are milliseconds from now and set the validity window handed to the server. Port
     * 0 lets the system pick a free port, and otps are the one-time passwords it accepts. For
     * example, start(-HOUR, HOUR, "111111") gives a window from an hour ago to an hour ahead.
     */
    private static EnrollmentServer start(long validFrom, long validTo, String... otps) throws Exception {
        long now = System.currentTimeMillis();
        return new EnrollmentServer(0, new Date(now + validFrom), new Date(now + validTo), otps);
    }

    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    private Preferences preferences() {
        return new Preferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launchedWithoutLinkAndNeverIssued() throws Exception {
        List<String> seen = app.step("open");

        // Preferences start empty in each test, so this plain launch finds no issued certificate.
        assertEquals(text(R.string.toast_never_issued_cert), ShadowToast.getTextOfLatestToast());
        assertTrue(seen.contains("activity finished"));
    }

    @Test
    public void enrollThenUpdate() throws Exception {
        server = start(-HOUR, HOUR, "111111");

        app.step("open " + server.link("111111"));
        assertNotNull(app.dialog());
        assertNull(preferences().getUrlSchemeOtp());
        assertTrue(app.step("type abc").contains("password dialog: open"));
        // Three characters are refused with a toast, and the dialog stays open because OK does not
        // dismiss it by itself.
        assertTrue(app.step("ok").contains("toast: " + text(R.string.toast_error_password_length)));
        assertNotNull(app.dialog());

        app.step("type secret12");
        // Eight characters pass, the dialog closes, and the app asks Android to install the PKCS12
        // bundle.
        List<String> seen = app.step("ok");
        assertTrue(seen.contains("password dialog: closed"));
        Intent install = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        assertEquals("android.credentials.INSTALL", install.getAction());
        assertEquals("LDX Device Passport", install.getStringExtra("name"));
        assertNotNull(install.getByteArrayExtra("PKCS12"));

        // Answering ok installs the bundle under the typed password; the empty status and hidden
        // progress bar show the work has ended.
        assertTrue(app.step("install ok").contains("status: \"\", progress bar hidden"));
        String udid = preferences().getDeviceId();
        // The last log entry must name the device id stored in preferences, tying the enrollment
        // to this device.
        assertTrue(server.log.toString(), server.log.get(server.log.size() - 1).startsWith("enrolled " + udid));

        // A plain launch after enrolling takes the update path for the same device id.
        app.step("open");
        assertTrue(server.log.toString(), server.log.get(server.log.size() - 1).startsWith("updated " + udid));
    }

    @Test
    public void turnedWhileAskingThePasswordGoesOn() throws Exception {
        server = start(-HOUR, HOUR, "999999");
        app.step("open " + server.link("999999"));

        // turning the device recreates the activity; Android restores its fragments
        ((ActivityController<?>) ReflectionHelpers.getField(app, "controller")).recreate();
        app.step("type secret12");

        assertTrue(app.step("ok").contains("started: android.credentials.INSTALL"));
    }

    @Test
    public void installCancelledAsksAgainAndFailedCloses() throws Exception {
        server = start(-HOUR, HOUR, "222222");
        app.step("open " + server.link("222222"));
        app.step("type secret12");
        app.step("ok");

        // A cancelled install goes back to the password dialog rather than finishing.
        assertTrue(app.step("install cancel").contains("password dialog: open"));

        app.step("type secret12");
        app.step("ok");
        // The argument fail sends RESULT_FIRST_USER, which the app answers with the unknown-error
        // toast and finishing.
        List<String> seen = app.step("install fail");
        assertTrue(seen.contains("toast: " + text(R.string.toast_unknown_error)));
        assertTrue(seen.contains("activity finished"));
    }

    @Test
    public void unknownLinkOpensTheBrowserThenANewLinkReachesTheRunningApp() throws Exception {
        server = start(-HOUR, HOUR, "444444");

        // 333333 is not among the server's passwords. The server answers with a redirect, and the
        // app opens its target in the browser without a toast.
        List<String> seen = app.step("open " + server.link("333333"));
        assertTrue(seen.toString(), seen.get(seen.size() - 1).matches("started: android.intent.action.VIEW http://127.0.0.1:\\d+/enroll"));
        assertEquals(0, ShadowToast.shownToastCount());

        // The activity is still alive behind the browser, so this link reaches it through a new
        // intent rather than a new launch.
        assertTrue(app.step("open " + server.link("444444")).contains("password dialog: open"));
    }

    @Test
    public void serverErrorsShowAToast() throws Exception {
        // A window from two days ago to one day ago has already ended, and the app reports it as a
        // certificate that is not valid.
        server = start(-2 * 24 * HOUR, -24 * HOUR, "555555");
        app.step("open " + server.link("555555"));
        assertEquals(text(R.string.toast_certificate_not_valid), ShadowToast.getTextOfLatestToast());

        // the profile server hands out a certificate authority that never gave this challenge
        otherServer = start(-HOUR, HOUR, "666666");
        server = start(-HOUR, HOUR, "777777");
        // Pointing the SCEP URL at another server's CA makes that CA see a challenge it never
        // issued.
        server.scepUrl = otherServer.scepUrl;
        app.step("open " + server.link("777777"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(text(R.string.toast_unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(otherServer.log.toString(), otherServer.log.get(2).startsWith("refused a SCEP request"));

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on, so the
        // request fails at connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        app.step("open ldxdevicepassport://enroll?otp=888888&url=http://127.0.0.1:" + closedPort + "/profile");
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(text(R.string.toast_unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(preferences().getUrlSchemeOtp());
    }

    @Test
    public void updateWithNoInstalledCertificate() throws Exception {
        Preferences preferences = preferences();
        preferences.setIssueDN("CN=Nobody,O=Nowhere");
        preferences.commit();

        List<String> seen = app.step("open");

        assertTrue(seen.contains("toast: " + text(R.string.toast_not_found_cert)));
        assertTrue(seen.contains("activity finished"));
    }
}
