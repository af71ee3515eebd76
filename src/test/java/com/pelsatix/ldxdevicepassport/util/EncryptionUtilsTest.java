/*
 * Checks that EncryptionUtils round-trips text under a fixed key and IV, wraps its Base64 output
 * into lines, surfaces a wrong key as GeneralSecurityException, and works when two threads encrypt
 * and decrypt at once.
 */
package com.pelsatix.ldxdevicepassport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {

    /**
     * The key and the IV are each built from a 16-byte string and shared by every test.
     */
    private final Key key = EncryptionUtils.generateSecretKey("0123456789abcdef".getBytes());
    private final AlgorithmParameterSpec iv = EncryptionUtils.getIV("fedcba9876543210".getBytes());

    @Test
    public void encryptThenDecryptReturnsTheText() throws Exception {
        String text = "Device passport: a text long enough that its Base64 form is wrapped into lines.";
        String encrypted = EncryptionUtils.encrypt(text.getBytes("UTF-8"), key, iv);

        // trim drops a final line break, so a newline still present means the output was wrapped
        // inside.
        assertTrue(encrypted.trim().contains("\n"));
        assertEquals(text, EncryptionUtils.decrypt(encrypted, key, iv));
    }

    @Test(expected = GeneralSecurityException.class)
    public void wrongKeyReachesTheCallerAsGeneralSecurityException() throws Exception {
        String encrypted = EncryptionUtils.encrypt("secret text".getBytes("UTF-8"), key, iv);
        // The test requires only that decrypting with a different key fails as a
        // GeneralSecurityException.
        EncryptionUtils.decrypt(encrypted, EncryptionUtils.generateSecretKey("another key 16by".getBytes()), iv);
    }

    @Test
    public void encryptAndDecryptFromTwoThreadsAtOnce() throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        Future<?>[] futures = new Future<?>[2];
        for (int t = 0; t < futures.length; t++) {
            final String text = "thread " + t;
            // Each thread runs 2000 round trips with the shared key and IV; a wrong result fails
            // inside the task.
            futures[t] = executor.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    String encrypted = EncryptionUtils.encrypt((text + i).getBytes("UTF-8"), key, iv);
                    assertEquals(text + i, EncryptionUtils.decrypt(encrypted, key, iv));
                }
                return null;
            });
        }
        try {
            for (Future<?> future : futures) {
                // get rethrows a task's failure as ExecutionException, which fails the test;
                // shutdown in finally frees the pool either way.
                future.get();
            }
        } finally {
            executor.shutdown();
        }
    }
}
