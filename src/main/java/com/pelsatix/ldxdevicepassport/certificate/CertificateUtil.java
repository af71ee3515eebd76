/*
 * Wraps the JCA and Bouncy Castle APIs to make 2048-bit RSA key pairs, one-day self-signed
 * client-authentication certificates, CMS (PKCS#7) signed data and PKCS#10 certificate requests,
 * and to verify signed data and parse its embedded content as a property-list dictionary. A JCA
 * KeyPair from generateKeyPair can feed both the self-signed certificate and the request builder,
 * and a certificate with its private key feeds createSignedData. The methods share the
 * process-wide Security provider list: some add the static provider, createSignedData removes "BC"
 * and inserts a fresh one at top priority, and every lookup by the name "BC" needs a provider of
 * that name registered. Failures are logged and rethrown.
 */
package com.pelsatix.ldxdevicepassport.certificate;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.pelsatix.ldxdevicepassport.R;
import com.pelsatix.ldxdevicepassport.ToastMessageException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.PrimeCertaintyCalculator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class CertificateUtil {

    /**
     * Log tag for every message in this class.
     */
    private static final String TAG = CertificateUtil.class.getSimpleName();

    /**
     * Single shared provider instance; selfSigned and verifySignedData register it, and the
     * certificate converter in selfSigned uses it directly instead of looking it up by name.
     */
    private static Provider bcProvider = new BouncyCastleProvider();

    /**
     * keyPairを作成する.
     *
     * @return KeyPair
     */
    public KeyPair generateKeyPair() throws Exception {
        KeyPair keyPair;
        try {
            // Uses whichever registered provider serves "RSA" first, so the public exponent is
            // that provider's default.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            keyPair = kpg.genKeyPair();
        } catch (Exception e) {
            Log.e(TAG, "keyGenerate failed", e);
            throw e;
        }
        return keyPair;
    }

    /**
     * Uses the Bouncy Castle lightweight API with public exponent F4 (65537), producing BC
     * parameter objects rather than a JCA KeyPair, so the result cannot be passed to the
     * KeyPair-based methods here without conversion.
     */
    public AsymmetricCipherKeyPair generateBCKeyPair() {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(
                new RSAKeyGenerationParameters(RSAKeyGenParameterSpec.F4,
                CryptoServicesRegistrar.getSecureRandom(),
                2048,
                PrimeCertaintyCalculator.getDefaultCertainty(2048)));
        return generator.generateKeyPair();

    }

    /**
     * 自己証明書を作成する.
     *
     * @param keypair
     * @param commonName
     * @return X509Certificate
     */
    public X509Certificate createSelfSignedCertificate(KeyPair keypair, String commonName) throws Exception {
        X509Certificate certificate = null;
        try {
            certificate = selfSigned(keypair, commonName);
        } catch (Exception e) {
            Log.e(TAG, "could not create SelfSignedCertificate", e);
            throw e;
        }
        return certificate;
    }

    private static X509Certificate selfSigned(KeyPair keyPair, String commonName) throws OperatorCreationException, CertificateException, IOException {

        // Security.addProvider returns -1 without change when a provider of the same name is
        // already installed, so repeated calls leave the list as it is.
        Security.addProvider(bcProvider);

        // Issuer and subject are the same one-RDN name holding only the common name, which makes
        // the certificate self-issued.
        X500Name issuerName = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, commonName)
                .build();

        long now = System.currentTimeMillis();
        Date startDate = new Date(now);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Validity runs exactly one calendar day from the current instant, so the certificate
        // expires 24 hours after creation (apart from clock shifts in the default time zone).
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        Date endDate = calendar.getTime();

        SecureRandom random = new SecureRandom();

        // Random non-negative 160-bit serial, anywhere from 0 to 2^160-1.
        BigInteger serialNumber = new BigInteger(160, random);
        // The certificate is signed with the same key pair's private key whose public key it
        // certifies.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuerName,
                serialNumber,
                startDate,
                endDate,
                issuerName, keyPair.getPublic()
        );

        // All three extensions are marked non-critical; this one declares the subject is not a CA.
        BasicConstraints basicConstraints = new BasicConstraints(false);
        builder.addExtension(Extension.basicConstraints, false, basicConstraints.getEncoded());
        KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        builder.addExtension(Extension.keyUsage, false, keyUsage.getEncoded());

        // Extended key usage limits the key to TLS client authentication.
        ExtendedKeyUsage eKeyUsage = new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth);
        builder.addExtension(Extension.extendedKeyUsage, false, eKeyUsage.getEncoded());
        return new JcaX509CertificateConverter().setProvider(bcProvider).getCertificate(builder.build(contentSigner));
    }

    /**
     * Create SignedData (PKCS#7).
     * @param strData
     * @param cert
     * @param mine
     * @return
     * @throws Exception
     */
    public CMSSignedData createSignedData(String strData, X509Certificate cert, PrivateKey mine) throws Exception {
        // Removes any provider named "BC", including the shared static instance, before the signer
        // is built.
        Security.removeProvider("BC");

        CMSSignedDataGenerator gen = null;
        CMSProcessableByteArray msg = null;
        JcaCertStore certStore = null;
        CMSSignedData signedData = null;
        ContentSigner signer = null;
        try {
            gen = new CMSSignedDataGenerator();
            List certList = new ArrayList();
            certList.add(cert);
            certStore = new JcaCertStore(certList);
            msg = new CMSProcessableByteArray(strData.getBytes());
            // The signer is built while no "BC" provider is registered, so SHA256withRSA is
            // resolved from the remaining providers.
            signer = new JcaContentSignerBuilder("SHA256withRSA").build(mine);
            // A new Bouncy Castle instance goes in at priority 1 so that the "BC" lookup for the
            // digest calculator below succeeds and later default lookups prefer it.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);

            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder
                    (new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(signer, cert));
            gen.addCertificates(certStore);
            // Passing true encapsulates the content in the output, which signedDataToPlist relies
            // on to read it back.
            signedData = gen.generate(msg, true);

        } catch (Exception e) {
            Log.e(TAG, "could not create SignedData", e);
            throw e;
        }
        return signedData;
    }

    /**
     * verify SignedData (PKCS#7).
     */
    public boolean verifySignedData(CMSSignedData signedData) throws Exception {
        // Registers the shared provider so the lookups by name "BC" below can succeed if none is
        // installed yet.
        Security.addProvider(bcProvider);
        Store certificates = signedData.getCertificates();
        SignerInformationStore signers = signedData.getSignerInfos();
        try {
            // Returns false at the first signer that fails; with no signers the loop is skipped
            // and the result is true.
            for (SignerInformation signer : signers.getSigners()) {
                Collection<?> certCollection = certificates.getMatches(signer.getSID());
                // Takes the first certificate whose issuer and serial or key identifier match the
                // signer; if none matches, next() throws NoSuchElementException, which is rethrown
                // below.
                X509CertificateHolder certHolder = (X509CertificateHolder) certCollection.iterator().next();
                X509Certificate certFromSignedData = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(certFromSignedData))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Only the certificate-not-valid failure from Bouncy Castle becomes a
            // ToastMessageException carrying a user-facing string resource; any other exception
            // propagates unchanged.
            if (e instanceof CMSVerifierCertificateNotValidException) {
                Log.e(TAG, "not valid", e);
                throw new ToastMessageException(e, R.string.toast_certificate_not_valid);
            } else {
                Log.e(TAG, "not valid", e);
                throw e;
            }
        }
    }

    /**
     * Convert to plist from SignedData
     * @param cmsSignedData
     * @return
     * @throws Exception
     */
    public NSDictionary signedDataToPlist(CMSSignedData cmsSignedData) throws Exception{
        NSObject nsObject;
        try {
            // Works only when the content is encapsulated, as createSignedData produces; the cast
            // assumes the content object is a byte array.
            CMSTypedData cmsTypedData = cmsSignedData.getSignedContent();
            byte[] contentByte = (byte[]) cmsTypedData.getContent();
            // PropertyListParser detects the list's format from the bytes themselves.
            nsObject = PropertyListParser.parse(contentByte);
        } catch (Exception e) {
            Log.e(TAG, "could not convert to plist.", e);
            throw e;
        }
        // check plist
        if (!(nsObject instanceof NSDictionary)) {
            Log.e(TAG, "could not convert to plist.");
            throw new Exception();
        }
        return (NSDictionary) nsObject;
    }

    /**
     * Create CertificateRequest(PKCS#10)
     * @param subject
     * @param challenge
     * @return
     * @throws OperatorCreationException
     * @throws IOException
     */
    public byte[] createPKCS10CertificateRequest(NSArray subject, String challenge, KeyPair keyPair) throws OperatorCreationException, IOException {

        // Create subject
        X500NameBuilder x500NameBuilder = new X500NameBuilder(BCStyle.INSTANCE);

        // Add subject value
        NSObject[] array = subject.getArray();
        // Each element must be an NSArray whose first entry is itself an NSArray holding a type
        // name and a value; only that first pair is read, so [[["CN","dev"]],[["O","Org"]]] yields
        // CN=dev then O=Org, in array order. Any other shape fails with a ClassCastException.
        for (NSObject arrayElement : array) {
            NSArray arrayElementArray = (NSArray) arrayElement;
            NSArray valueArray = (NSArray) arrayElementArray.objectAtIndex(0);
            switch (valueArray.objectAtIndex(0).toString()) {
                case "C":
                    x500NameBuilder.addRDN(BCStyle.C, valueArray.objectAtIndex(1).toString());
                    break;
                case "O":
                    x500NameBuilder.addRDN(BCStyle.O, valueArray.objectAtIndex(1).toString());
                    break;
                case "OU":
                    x500NameBuilder.addRDN(BCStyle.OU, valueArray.objectAtIndex(1).toString());
                    break;
                case "L":
                    x500NameBuilder.addRDN(BCStyle.L, valueArray.objectAtIndex(1).toString());
                    break;
                case "ST":
                    x500NameBuilder.addRDN(BCStyle.ST, valueArray.objectAtIndex(1).toString());
                    break;
                case "CN":
                    x500NameBuilder.addRDN(BCStyle.CN, valueArray.objectAtIndex(1).toString());
                    break;
                // This OID is mapped to Bouncy Castle's email-address attribute.
                case "1.2.840.113549.1.9.1":
                    x500NameBuilder.addRDN(BCStyle.E, valueArray.objectAtIndex(1).toString());
                    break;
                default:
                    // Unrecognized types are logged and left out of the subject instead of failing
                    // the request.
                    Log.d(TAG, "Unknown subject component: " + valueArray.objectAtIndex(0).toString() + "=" + valueArray.objectAtIndex(1).toString());
                    break;
            }
        }
        X500Name subjectName = x500NameBuilder.build();

        // Create Extensions for certificate
        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();

        // BasicConstraints: set isCA -> false
        BasicConstraints basicConstraints = new BasicConstraints(false);
        extensionsGenerator.addExtension(Extension.basicConstraints, false, basicConstraints);

        // KeyUsage:digitalSignature | keyEncipherment
        KeyUsage keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        extensionsGenerator.addExtension(Extension.keyUsage, false, keyUsage);

        // The key identifier comes from 12 random bytes, not from the public key.
        SecureRandom random = new SecureRandom();
        byte[] raw = new byte[12];
        random.nextBytes(raw);

        //  SubjectKeyIdentifier
        SubjectKeyIdentifier ski = new SubjectKeyIdentifier(Base64.encode(raw));

        extensionsGenerator.addExtension(Extension.subjectKeyIdentifier, false, new DEROctetString(ski));

        //Certificate Request
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        // The challenge is sent as a PrintableString challengePassword attribute, and the three
        // non-critical extensions travel in an extensionRequest attribute for the issuing
        // authority to copy into the certificate.
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subjectName, keyPair.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(challenge))
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
        // Returns the DER encoding of the signed request, signed by the private key matching the
        // public key it carries.
        return builder.build(signer).getEncoded();
    }
}
