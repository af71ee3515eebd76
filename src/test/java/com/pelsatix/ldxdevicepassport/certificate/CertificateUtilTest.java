/*
 * Checks CertificateUtil's key generation, CMS signing and verification, reading a signed property
 * list, and building a PKCS#10 request from a SCEP subject. Key pairs come from both JCA and
 * Bouncy Castle. Signed data is checked after a round trip through its encoded form, and also
 * against a signature made with a non-matching key.
 */
package com.pelsatix.ldxdevicepassport.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateUtilTest {

    private final CertificateUtil certificateUtil = new CertificateUtil();

    @Test
    public void rsaKeyPairsFromJcaAndBouncyCastle() throws Exception {
        // Both generators must yield 2048-bit RSA moduli, and the Bouncy Castle pair must also use
        // public exponent 65537.
        assertEquals(2048, ((RSAPublicKey) certificateUtil.generateKeyPair().getPublic()).getModulus().bitLength());
        RSAKeyParameters bcPublic = (RSAKeyParameters) certificateUtil.generateBCKeyPair().getPublic();
        assertEquals(2048, bcPublic.getModulus().bitLength());
        assertEquals(BigInteger.valueOf(0x10001), bcPublic.getExponent());
    }

    @Test
    public void signedPlistVerifiesAndReadsBackWhileOtherContentIsRefused() throws Exception {
        KeyPair keyPair = certificateUtil.generateKeyPair();
        X509Certificate certificate = certificateUtil.createSelfSignedCertificate(keyPair, "Test Device");
        NSDictionary plist = new NSDictionary();
        plist.put("UDID", "device-1");

        CMSSignedData signedData = certificateUtil.createSignedData(plist.toXMLPropertyList(), certificate, keyPair.getPrivate());
        assertEquals("CN=Test Device", certificate.getSubjectX500Principal().getName());
        // Re-parsing the encoded bytes checks the signature as a receiver would see it, not only
        // the in-memory object.
        assertTrue(certificateUtil.verifySignedData(new CMSSignedData(signedData.getEncoded())));
        assertEquals("device-1", certificateUtil.signedDataToPlist(signedData).get("UDID").toString());
        // The certificate's public key does not match this private key, so verification must fail.
        CMSSignedData signedWithAnotherKey = certificateUtil.createSignedData(plist.toXMLPropertyList(), certificate,
                certificateUtil.generateKeyPair().getPrivate());
        assertFalse(certificateUtil.verifySignedData(signedWithAnotherKey));

        try {
            // A signed plist whose root is a string rather than a dictionary must make
            // signedDataToPlist throw.
            certificateUtil.signedDataToPlist(certificateUtil.createSignedData("<plist><string>x</string></plist>", certificate, keyPair.getPrivate()));
            fail("a plist that is no dictionary was read");
        } catch (Exception expected) {
        }
    }

    @Test
    public void pkcs10RequestFromScepSubject() throws Exception {
        // Each argument is one RDN. The last has a type the request builder does not know, and the
        // expected subject below leaves it out.
        NSArray subject = new NSArray(rdn("C", "JP"), rdn("O", "LDX"), rdn("CN", "device-1"),
                rdn("1.2.840.113549.1.9.1", "device@example.com"), rdn("XX", "skipped"));

        PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                certificateUtil.createPKCS10CertificateRequest(subject, "challenge-1", certificateUtil.generateKeyPair()));

        // RDN order is kept as given, and the numeric type appears as E in the subject string.
        assertEquals("C=JP,O=LDX,CN=device-1,E=device@example.com", request.getSubject().toString());
        // The challenge travels as the PKCS#9 challengePassword attribute, with the text as its
        // first value.
        ASN1String challenge = (ASN1String) request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0]
                .getAttrValues().getObjectAt(0);
        assertEquals("challenge-1", challenge.getString());
    }

    /**
     * A subject is an array of RDNs and each RDN an array of type-value pairs, so one pair is
     * wrapped twice.
     */
    private static NSArray rdn(String type, String value) {
        return new NSArray(new NSArray(NSObject.fromJavaObject(type), NSObject.fromJavaObject(value)));
    }
}
