/*
 * Stand-in for Android's credential storage (android.security.KeyChain and its certificate installer and
 * chooser), which Robolectric does not provide. A Robolectric shadow, registered in robolectric.properties:
 * it keeps the PKCS#12 credentials that the installer was given, in memory for one run.
 */
package com.pelsatix.ldxdevicepassport.stubs;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KeyChain.class)
public class ShadowKeyChain {

    private static final Map<String, KeyStore.PrivateKeyEntry> credentials = new ConcurrentHashMap<>();

    /** What Android's installer does once the user has given the PKCS#12's password. */
    public static void install(byte[] pkcs12, String password, String name) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(pkcs12), password.toCharArray());
        String alias = keyStore.aliases().nextElement();
        credentials.put(name, (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray())));
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
            Principal[] issuers, String host, int port, String alias) {
        new Thread(() -> {
            String chosen = null;
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> credential : credentials.entrySet()) {
                X509Certificate certificate = (X509Certificate) credential.getValue().getCertificate();
                if (Arrays.asList(issuers).contains(certificate.getIssuerX500Principal())) {
                    chosen = credential.getKey();
                }
            }
            response.alias(chosen);
        }).start();
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        return credentials.get(alias).getPrivateKey();
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        Certificate[] chain = credentials.get(alias).getCertificateChain();
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }
}
