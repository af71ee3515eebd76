/*
 * Tests two parts of SCEPClient. The first checks that it picks the right CA certificate to
 * encrypt a request for when the chain also holds a certificate without key usage. The second
 * checks that it refuses a response whose signer is not among the CA certificates. The first runs
 * a real PKIOperation against a local enrollment server and reads its log. The second calls the
 * private parseScepResponse by reflection.
 */
package com.pelsatix.ldxdevicepassport.scep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.pelsatix.ldxdevicepassport.R;
import com.pelsatix.ldxdevicepassport.ToastMessageException;
import com.pelsatix.ldxdevicepassport.certificate.CertificateUtil;
import com.pelsatix.ldxdevicepassport.stubs.EnrollmentServer;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SCEPClientTest {

    private static final long HOUR = 3600_000L;

    private final CertificateUtil certificateUtil = new CertificateUtil();
    private EnrollmentServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void caChainWithACertificateWithoutKeyUsageStillEnvelopesForTheCa() throws Exception {
        long now = System.currentTimeMillis();
        // The server is given no one-time passwords here, and the request below carries a
        // challenge it never handed out.
        server = new EnrollmentServer(0, new Date(now - HOUR), new Date(now + HOUR));
        SCEPClient scepClient = new SCEPClient(RuntimeEnvironment.getApplication(), server.scepUrl);
        KeyPair keyPair = certificateUtil.generateKeyPair();
        X500Name root = new X500Name("CN=Root without key usage");
        // The CA chain comes from the server. A self-signed root with no key usage extension is
        // put first, so taking the first certificate of the chain would encrypt for the wrong one.
        List<Object> chain = new ArrayList<>(scepClient.getCACert().getMatches(null));
        chain.add(0, new JcaX509v3CertificateBuilder(root, BigInteger.ONE, new Date(now - HOUR), new Date(now + HOUR),
                root, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        NSDictionary info = new NSDictionary();
        // An empty subject is enough, since the request is meant to be refused.
        info.put("Subject", new NSArray(0));
        info.put("Challenge", "never handed out");

        try {
            scepClient.PKIOperation(info, new CollectionStore<>(chain), scepClient.getCACaps(),
                    certificateUtil.createSelfSignedCertificate(keyPair, "Test Device"), certificateUtil.generateKeyPair(), keyPair.getPrivate());
            fail("a refused request issued a certificate");
        } catch (ToastMessageException e) {
            throw e;
        } catch (Exception expected) {
        }
        // the CA opened the request and refused the challenge
        assertTrue(server.log.toString(), server.log.get(server.log.size() - 1).startsWith("refused a SCEP request"));
    }

    @Test
    public void responseSignedByNoCaCertificateIsRefused() throws Exception {
        KeyPair keyPair = certificateUtil.generateKeyPair();
        // The response is signed by a self-signed stranger certificate, while the CA store holds a
        // different self-signed certificate.
        byte[] response = certificateUtil.createSignedData("not from the CA",
                certificateUtil.createSelfSignedCertificate(keyPair, "Stranger"), keyPair.getPrivate()).getEncoded();
        Store caCerts = new JcaCertStore(Collections.singletonList(
                certificateUtil.createSelfSignedCertificate(certificateUtil.generateKeyPair(), "CA")));

        try {
            // The client's URL is null because only a response already in hand is parsed here.
            ReflectionHelpers.callInstanceMethod(new SCEPClient(RuntimeEnvironment.getApplication(), null), "parseScepResponse",
                    from(byte[].class, response), from(Store.class, caCerts), from(PrivateKey.class, keyPair.getPrivate()));
            fail("a response that no CA certificate signed was read");
        } catch (ToastMessageException e) {
            // The refusal must map to the certificate-not-valid toast.
            assertEquals(R.string.toast_certificate_not_valid, e.getResId());
        }
    }
}
