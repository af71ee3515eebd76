/*
 * Enrolls a device certificate with a SCEP server over HTTP GET using OkHttp and Bouncy Castle
 * CMS. getCACert returns the CA certificate store and getCACaps returns the capability lines.
 * PKIOperation takes that same store and picks the encryption recipient from it. It then builds a
 * PKCS#10 request from a plist dictionary, encrypts it to the CA, signs the result with SCEP
 * attributes, sends it, and checks the response signature against the store. Finally it decrypts
 * the issued certificate with the requester's private key. Each request treats a followed 301/302
 * as a redirect to open in the browser.
 */
package com.pelsatix.ldxdevicepassport.scep;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.pelsatix.ldxdevicepassport.R;
import com.pelsatix.ldxdevicepassport.RedirectException;
import com.pelsatix.ldxdevicepassport.ToastMessageException;
import com.pelsatix.ldxdevicepassport.certificate.CertificateUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class SCEPClient {

    /**
     * Log tag shared by every log call in the class.
     */
    private final static String TAG = SCEPClient.class.getSimpleName();

    /**
     * Used only to launch the browser activity when the server answers with a redirect.
     */
    private Context context;

    /**
     * Base endpoint; each operation appends its own query string to it.
     */
    private String url;

    /**
     * Builds the DER-encoded PKCS#10 request inside PKIOperation.
     */
    private CertificateUtil certUtil = new CertificateUtil();

    public SCEPClient(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    /**
     * Fetches the CA certificate chain. Only the certificate set of the returned CMS signed data
     * is kept, and no signature in that response is checked here.
     */
    public Store getCACert() throws Exception {
        String url = this.url + "?operation=GetCACert&message=DeviceID";

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try (Response response = new OkHttpClient.Builder()
                .build()
                .newCall(request)
                .execute()) {
            // OkHttp follows redirects by default, so a non-null prior response means the final
            // answer came after a redirect. Its status is used so that the 301/302 branch below
            // can still be reached.
            Response priorResponse = response.priorResponse();
            final int responseCode;
            if (priorResponse != null) {
                responseCode = priorResponse.code();
            }
            else {
                responseCode = response.code();
            }
            System.out.println("responseCode: " + responseCode);
            Store store;
            switch (responseCode) {
                case 200:
                    byte[] responded = response.body().bytes();

                    // The body must be raw DER of a CMS ContentInfo; a PEM or base64 body makes
                    // parsing throw.
                    ContentInfo contentInfo = ContentInfo.getInstance(ASN1Sequence.fromByteArray(responded));
                    CMSSignedData certResponse = new CMSSignedData(contentInfo);

                    store = certResponse.getCertificates();
                    break;
                case 301:
                case 302:
                    Intent redirect = new Intent();
                    redirect.setAction(Intent.ACTION_VIEW);
                    redirect.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The target is read from the prior response's headers, because the final
                    // response is the page the redirect already led to.
                    String location = priorResponse.headers().get("location");
                    redirect.setData(Uri.parse(location));
                    context.startActivity(redirect);
                    Log.i(TAG, "Redirect to " + location);
                    // The redirect is reported to callers as a RedirectException after the browser
                    // has been started, so the method never returns a store in this case.
                    throw new RedirectException(new Exception());
                default:
                    Log.e(TAG, "response is error: " + responseCode);
                    throw new Exception();

            }
            return store;
        }
    }

    /**
     * Reads the server's capability list as plain text, one capability per line.
     */
    public String[] getCACaps() throws Exception {
        String url = this.url + "?operation=GetCACaps&message=DeviceID";

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try (Response response = new OkHttpClient.Builder()
                .build()
                .newCall(request)
                .execute()) {
            Response priorResponse = response.priorResponse();
            final int responseCode;
            if (priorResponse != null) {
                responseCode = priorResponse.code();
            }
            else {
                responseCode = response.code();
            }
            System.out.println("responseCode: " + responseCode);
            String[] capsList;
            switch (responseCode) {
                case 200:
                    // Splitting on "\n" keeps any "\r" from CRLF line endings at the end of each
                    // entry. Trailing empty strings are dropped, so "AES\nSHA-256\n" gives two
                    // entries.
                    capsList = new String(response.body().bytes(), StandardCharsets.UTF_8).split("\n");
                    break;
                case 301:
                case 302:
                    Intent redirect = new Intent();
                    redirect.setAction(Intent.ACTION_VIEW);
                    redirect.addCategory(Intent.CATEGORY_BROWSABLE);
                    String location = priorResponse.headers().get("location");
                    redirect.setData(Uri.parse(location));
                    context.startActivity(redirect);
                    Log.i(TAG, "Redirect to " + location);
                    throw new RedirectException(new Exception());
                default:
                    Log.e(TAG, "response is error: " + responseCode);
                    throw new Exception();

            }
            return capsList;
        }
    }

    /**
     * Runs one enrollment round. keyPair is the key pair the new certificate is requested for,
     * while cert and scepReqKey sign the request and later decrypt the reply, so scepReqKey must
     * be the private key of cert.
     */
    public X509Certificate PKIOperation(NSDictionary info, Store store, String[] caps, X509Certificate cert, KeyPair keyPair, PrivateKey scepReqKey) throws Exception {
        List<X509Certificate> recipientCertList = new ArrayList<>();
        try {
            // getMatches(null) returns every certificate in the store; each entry is cast to a
            // holder and converted with the BC provider.
            for (Object objHolder : store.getMatches(null)) {
                X509CertificateHolder holder = (X509CertificateHolder) objHolder;

                X509Certificate x509Cert = new JcaX509CertificateConverter()
                        .setProvider("BC")
                        .getCertificate(holder);

                // key usage bit 2: keyEncipherment
                if (x509Cert.getKeyUsage() != null && x509Cert.getKeyUsage()[2]) {
                    // Certificates without a key usage extension are skipped, as are those whose
                    // keyEncipherment bit is false.
                    recipientCertList.add(x509Cert);
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "could not get recipientCert.", e);
            throw e;
        }

        // Encryption is impossible without at least one key-transport-capable CA certificate, so
        // enrollment stops here.
        if (recipientCertList.size() == 0) {
            Log.e(TAG, "no match recipientCert.");
            throw new Exception();
        }

        // When several certificates qualify, the first one in the store's iteration order is used.
        X509Certificate recipientCert = recipientCertList.get(0);
        // "Subject" must be an NSArray and "Challenge" must be present, or the cast or the
        // toString call throws before any network traffic.
        NSArray subject = (NSArray) info.get("Subject");

        byte[] encodedPkcs10 = certUtil.createPKCS10CertificateRequest(subject, info.get("Challenge").toString(), keyPair);
        // Order matters: the PKCS#10 request is encrypted first and the resulting envelope is what
        // gets signed, so the signature covers the ciphertext.
        byte[] envelopedData = createEnvelopedDataPkcs7(encodedPkcs10, recipientCert);
        byte[] signedData = createSignedDataPkcs7(envelopedData, cert, scepReqKey);

        byte[] bodyResponded = submitRequestToScep(signedData);
        return parseScepResponse(bodyResponded, store, scepReqKey);
    }

    /**
     * Wraps the request in CMS enveloped data: a random AES-256-CBC content key encrypts the
     * bytes, and that key is encrypted to the recipient certificate's public key.
     */
    private byte[] createEnvelopedDataPkcs7(byte[] pkcs10, X509Certificate recipientCert) throws CertificateEncodingException, CMSException, IOException {
        CMSProcessableByteArray processableData = new CMSProcessableByteArray(pkcs10);

        CMSEnvelopedDataGenerator dataGenerator = new CMSEnvelopedDataGenerator();
        dataGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipientCert).setProvider("BC"));
        CMSEnvelopedData enveloped = dataGenerator.generate(
                processableData,
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider("BC").build());
        return enveloped.getEncoded();
    }

    private byte[] createSignedDataPkcs7(byte[] enveloped, X509Certificate cert, PrivateKey privateKey) throws Exception {
        // Re-registers Bouncy Castle at priority 1 so lookups without an explicit provider, such
        // as the SHA256withRSA signer below, resolve to it. This changes provider order for the
        // whole process, not just this call.
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        CMSSignedData signedData;

        //Required attributes are transactionID, senderNonce, and messageType (19 signifies a certificate request)
        Hashtable attrMap = new Hashtable();

        ASN1ObjectIdentifier messageType = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2");

        DERSet msgType = new DERSet(new DERPrintableString("19"));
        Attribute attrMsgType = new Attribute(messageType, msgType);
        attrMap.put(attrMsgType.getAttrType(), attrMsgType);

        //Compute hash of public key to pass as transactionId
        byte[] digestBytes = generateSHA512Fingerprint(cert.getPublicKey().getEncoded());
        // Base64 of a 64-byte SHA-512 digest is 88 characters: 21 full 3-byte groups plus one
        // leftover byte give 22 groups of 4 characters, ending in "==". The same signer
        // certificate always yields the same transaction ID.
        ASN1ObjectIdentifier transactionId = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");

        DERSet transId = new DERSet(new DERPrintableString(new String(Base64.encode(digestBytes))));
        Attribute attrTrans = new Attribute(transactionId, transId);
        attrMap.put(attrTrans.getAttrType(), attrTrans);

        //A random sender nonce of 20 bytes must be set
        byte[] senderNonce = new byte[20];
        SecureRandom rand = new SecureRandom();
        // A new nonce is drawn on every call, so two requests built from the same inputs still
        // differ.
        rand.nextBytes(senderNonce);

        ASN1ObjectIdentifier senderNonceOid = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5");

        DERSet senderNonceSet = new DERSet(new DEROctetString(senderNonce));

        Attribute attrNonce = new Attribute(senderNonceOid, senderNonceSet);
        attrMap.put(attrNonce.getAttrType(), attrNonce);

        try {

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

            List<X509Certificate> certList = new ArrayList<>();
            certList.add(cert);
            JcaCertStore certs = new JcaCertStore(certList);

            // The envelope is tagged as plain data content, and the SCEP meaning of the message
            // comes from the signed attributes.
            CMSProcessableByteArray content =
                    new CMSProcessableByteArray(CMSObjectIdentifiers.data, enveloped);
            final ContentSigner sigGen =
                    new JcaContentSignerBuilder("SHA256withRSA").build(privateKey);

            JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder()
                            .setProvider("BC")
                            .build());

            // Beyond the three attributes passed in, the default generator also adds standard ones
            // such as content type and message digest.
            builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attrMap)));

            SignerInfoGenerator sig1Gen = builder.build(sigGen, cert);

            //next, remove the cmsAlgorithmProtect attribute from the signed attributes
            final CMSAttributeTableGenerator sAttrGen = sig1Gen.getSignedAttributeTableGenerator();
            // Wraps the built signer so its signed-attribute generator delegates to the original
            // and then drops cmsAlgorithmProtect. The unsigned-attribute generator is reused
            // unchanged.
            generator.addSignerInfoGenerator(
                    new SignerInfoGenerator(sig1Gen, new DefaultSignedAttributeTableGenerator() {
                        @Override
                        public AttributeTable getAttributes(Map params) {
                            return sAttrGen.getAttributes(params)
                                    .remove(CMSAttributes.cmsAlgorithmProtect);
                        }
                    }, sig1Gen.getUnsignedAttributeTableGenerator()));

            // The signer certificate travels with the message so the server can verify the
            // signature and encrypt its reply to it.
            generator.addCertificates(certs);

            // true encapsulates the envelope inside the signed data; false would produce a
            // detached signature with no request in it.
            signedData = generator.generate(content, true);
        } catch (Exception e) {
            Log.e(TAG, "createSignedDataPkcs7 failed", e);
            throw e;
        }
        return signedData.getEncoded();
    }

    /**
     * Returns the raw 64-byte digest, or null if the platform has no SHA-512 implementation; the
     * exception is only logged.
     */
    private byte[] generateSHA512Fingerprint(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            return messageDigest.digest(bytes);
        } catch (Exception e) {
            Log.d(TAG, "SHA-512 not supported", e);
        }
        return null;
    }

    private byte[] submitRequestToScep(byte[] signedData) throws Exception {
        // The signed message is base64-encoded and then URL-encoded, because base64's '+', '/' and
        // '=' carry meaning in a query string. The URL length grows with the size of the signer
        // certificate and the request.
        String url = this.url + "?operation=PKIOperation&message=" + URLEncoder.encode(new String(Base64.encode(signedData)), "UTF-8");

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try (Response response = new OkHttpClient.Builder()
                .build()
                .newCall(request)
                .execute()) {
            // Same redirect handling as the other requests: a followed 301/302 is read from the
            // prior response.
            Response priorResponse = response.priorResponse();
            final int responseCode;
            if (priorResponse != null) {
                responseCode = priorResponse.code();
            }
            else {
                responseCode = response.code();
            }
            System.out.println("responseCode: " + responseCode);
            byte[] scepResponse;
            switch (responseCode) {
                case 200:
                    scepResponse = response.body().bytes();
                    break;
                case 301:
                case 302:
                    Intent redirect = new Intent();
                    redirect.setAction(Intent.ACTION_VIEW);
                    redirect.addCategory(Intent.CATEGORY_BROWSABLE);
                    String location = priorResponse.headers().get("location");
                    redirect.setData(Uri.parse(location));
                    context.startActivity(redirect);
                    Log.i(TAG, "Redirect to " + location);
                    throw new RedirectException(new Exception());
                default:
                    Log.e(TAG, "response is error: " + responseCode);
                    throw new Exception();

            }
            return scepResponse;
        }
    }

    /**
     * Verifies and unpacks the server's CertRep: a signed message whose content is enveloped data
     * holding the issued certificate.
     */
    private X509Certificate parseScepResponse(byte[] scepResponse, Store store, PrivateKey scepReqKey) throws Exception {
        ContentInfo contentInfo = ContentInfo.getInstance(ASN1Sequence.fromByteArray(scepResponse));

        CMSSignedData signedData = new CMSSignedData(contentInfo);

        // Only the first signer is examined; a response with no signers throws
        // NoSuchElementException here.
        SignerInformation signerInfo = signedData.getSignerInfos().getSigners().iterator().next();
        JcaSignerInfoVerifierBuilder verifierBuilder = new JcaSignerInfoVerifierBuilder(
                new JcaDigestCalculatorProviderBuilder()
                        .build());


        // The signature is checked against every certificate from getCACert, not only the
        // recipient chosen for encryption.
        Collection certList = store.getMatches(null);

        boolean verified = false;
        try {
            for (Object certHolder : certList) {
                // The |= accumulation means one successful verification is enough. An exception
                // from any certificate ends the loop at once.
                verified |= signerInfo.verify(verifierBuilder.build((X509CertificateHolder) certHolder));
            }
        } catch (Exception e) {
            // A signer certificate that was outside its validity period is mapped to a
            // user-visible toast; other failures are rethrown unchanged.
            if (e instanceof CMSVerifierCertificateNotValidException) {
                Log.e(TAG, "not valid", e);
                throw new ToastMessageException(e, R.string.toast_certificate_not_valid);
            }
            Log.e(TAG, "not valid", e);
            throw e;
        }
        if (!verified) {
            Log.e(TAG, "not valid");
            throw new ToastMessageException(new Exception(), R.string.toast_certificate_not_valid);
        }

        AttributeTable signerAttributesList = signerInfo.getSignedAttributes();

        // a failInfo attribute means the request was rejected
        if (signerAttributesList.get(new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.4")) != null) {
            Log.e(TAG, "Failed to issue the certificate.");
            throw new Exception();
        }

        // The encapsulated content is expected as a byte array holding the DER of the enveloped
        // data.
        byte[] rawIssuedCert = (byte[]) signedData.getSignedContent().getContent();

        CMSEnvelopedData rawIssuedCertData = new CMSEnvelopedData(rawIssuedCert);

        RecipientInformationStore recipients = rawIssuedCertData.getRecipientInfos();
        Collection recipientList = recipients.getRecipients();
        // Only the first recipient is tried, since the reply is expected to be encrypted solely to
        // the requester's certificate.
        RecipientInformation recipientInfo = ((RecipientInformation) recipientList.iterator().next());

        // Decrypts the content key with the private key that signed the request; a key not
        // matching that certificate makes getContent throw.
        var recp = new JceKeyTransEnvelopedRecipient(scepReqKey).setContentProvider("BC");
        byte[] decryptData = recipientInfo.getContent(recp);

        if (decryptData == null) {
            Log.e(TAG, "decryptData is null");
            throw new Exception();
        }

        // One X.509 certificate is parsed from the decrypted bytes and returned to PKIOperation's
        // caller.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream in = new ByteArrayInputStream(decryptData);
        X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
        return cert;
    }

}
