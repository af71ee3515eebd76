package com.pelsatix.ldxdevicepassport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsatix.ldxdevicepassport.stubs.EnrollmentServer;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    private final AppLauncher app = new AppLauncher();
    private EnrollmentServer server;

    private EnrollmentServer start(long validFrom, long validTo, String... otps) throws Exception {
        long now = System.currentTimeMillis();
        server = new EnrollmentServer(0, new Date(now + validFrom), new Date(now + validTo), otps);
        return server;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void enrollThenUpdate() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        start(-3600_000L, 3600_000L, "111111");
        System.out.println(app.step("open " + server.link("111111")));
        System.out.println(app.step("type abc"));
        System.out.println(app.step("ok"));
        System.out.println(app.step("type secret1"));
        System.out.println(app.step("ok"));
        System.out.println(app.step("install ok"));
        System.out.println(server.log);
        System.out.println(app.step("open"));
        System.out.println(server.log);
    }
}
