/*
 * Stand-in for the two outside servers that the app talks to: the profile server at the enrollment link's
 * url (POST /profile, through CMSRest) and the SCEP certificate authority that it hands out (GET /scep,
 * through SCEPClient). A small working replacement on the JDK's HTTP server, BouncyCastle and dd-plist,
 * listening on 127.0.0.1 only. Start: EnrollmentServer PORT OTP [OTP ...] (see README).
 */
package com.pelsatix.ldxdevicepassport.stubs;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

public class EnrollmentServer {

    private static final ASN1ObjectIdentifier MESSAGE_TYPE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.2");
    private static final ASN1ObjectIdentifier PKI_STATUS = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.3");
    private static final ASN1ObjectIdentifier FAIL_INFO = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.4");
    private static final ASN1ObjectIdentifier SENDER_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.5");
    private static final ASN1ObjectIdentifier RECIPIENT_NONCE = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.6");
    private static final ASN1ObjectIdentifier TRANSACTION_ID = new ASN1ObjectIdentifier("2.16.840.1.113733.1.9.7");
    private static final String SIGNED_DATA = "application/pkcs7-signature";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String base;
    private final X500Name caName;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final Set<String> otps = ConcurrentHashMap.newKeySet();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Set<String> enrolled = ConcurrentHashMap.newKeySet();
    /** One line for each request handled: what was decided, and for whom. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** The SCEP URL handed out; its own /scep unless pointed at another certificate authority. */
    public String scepUrl;

    public EnrollmentServer(int port, Date caNotBefore, Date caNotAfter, String... otps) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        this.otps.addAll(Arrays.asList(otps));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        scepUrl = base + "/scep";

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        caName = new X500Name("O=LDX Enrollment Stub,CN=CA " + base);
        caCert = sign(new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(random.nextInt() & 0x7fffffff),
                caNotBefore, caNotAfter, caName, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true,
                        new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign)));

        server.createContext("/profile", this::profile);
        server.createContext("/scep", this::scep);
        server.createContext("/enroll", exchange -> answer(exchange, 200, "text/plain",
                "This enrollment link is unknown or used already: ask for a new one.\n".getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        long now = System.currentTimeMillis();
        EnrollmentServer server = new EnrollmentServer(Integer.parseInt(args[0]), new Date(now - 3600_000L),
                new Date(now + 365 * 86400_000L), Arrays.copyOfRange(args, 1, args.length));
        for (int i = 1; i < args.length; i++) {
            System.out.println(server.link(args[i]));
        }
    }

    public String link(String otp) {
        return "ldxdevicepassport://enroll?otp=" + otp + "&url=" + base + "/profile";
    }

    public void stop() {
        server.stop(0);
    }

    private void record(String line) {
        log.add(line);
        System.out.println("[enrollment server] " + line);
    }

    private void profile(HttpExchange exchange) throws IOException {
        try {
            CMSSignedData request = new CMSSignedData(exchange.getRequestBody().readAllBytes());
            X509Certificate signer = verify(request);
            NSDictionary info = (NSDictionary) PropertyListParser.parse((byte[]) request.getSignedContent().getContent());
            String udid = info.get("UDID").toString();
            NSDictionary answer = new NSDictionary();

            if (issuedHere(signer)) {
                String state = enrolled.add(udid) ? "enrolled" : "updated";
                record(state + " " + udid + " (" + info.get("PRODUCT") + ", " + info.get("VERSION") + ")");
                answer.put("Status", state);
            } else {
                NSObject otp = info.get("CHALLENGE");
                if (otp == null || !otps.remove(otp.toString())) {
                    record("refused one-time password " + otp + " of " + udid + ": redirect to /enroll");
                    exchange.getResponseHeaders().set("Location", base + "/enroll");
                    answer(exchange, 302, "text/plain", new byte[0]);
                    return;
                }
                String challenge = UUID.randomUUID().toString();
                challenges.put(challenge, udid);
                NSDictionary scepPayload = new NSDictionary();
                scepPayload.put("URL", scepUrl);
                scepPayload.put("Subject", new String[][][]{{{"O", "LDX Device Passport"}}, {{"CN", udid}}});
                scepPayload.put("Challenge", challenge);
                NSDictionary payload = new NSDictionary();
                payload.put("PayloadType", "com.apple.security.scep");
                payload.put("PayloadContent", scepPayload);
                answer.put("PayloadContent", new NSArray(payload));
                record("accepted one-time password " + otp + ": SCEP challenge for " + udid);
            }
            byte[] plist = answer.toXMLPropertyList().getBytes(StandardCharsets.UTF_8);
            answer(exchange, 200, SIGNED_DATA, sign(new CMSProcessableByteArray(plist), null));
        } catch (Exception e) {
            record("bad profile request: " + e);
            answer(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private void scep(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String parameter : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] pair = parameter.split("=", 2);
            query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        try {
            switch (String.valueOf(query.get("operation"))) {
                case "GetCACert":
                    record("GetCACert: sent the CA certificate");
                    // The reply carries the RA content type and a certificates-only SignedData
                    // holding just the CA certificate, whereas a SCEP server with no RA or
                    // intermediate certificates answers GetCACert with application/x-x509-ca-cert
                    // and the bare DER certificate.
                    answer(exchange, 200, "application/x-x509-ca-ra-cert", certsOnly(caCert));
                    break;
                case "GetCACaps":
                    record("GetCACaps: sent the capabilities");
                    answer(exchange, 200, "text/plain", "AES\nSHA-256\nSCEPStandard".getBytes(StandardCharsets.UTF_8));
                    break;
                case "PKIOperation":
                    answer(exchange, 200, "application/x-pki-message", pkiOperation(Base64.decode(query.get("message"))));
                    break;
                default:
                    throw new IllegalArgumentException("operation " + query.get("operation"));
            }
        } catch (Exception e) {
            record("bad SCEP request: " + e);
            answer(exchange, 400, "text/plain", new byte[0]);
        }
    }

    /** A PKCSReq: a CertRep with the issued certificate, or a failure with failInfo badRequest. */
    private byte[] pkiOperation(byte[] message) throws Exception {
        // Every PKIOperation is handled as a PKCSReq: the request's messageType attribute is never
        // read, and the enveloped content is always parsed as a PKCS#10 request, whereas SCEP also
        // defines CertPoll, GetCert and GetCRL messages with other contents.
        CMSSignedData request = new CMSSignedData(message);
        X509Certificate requester = verify(request);
        AttributeTable attributes = request.getSignerInfos().getSigners().iterator().next().getSignedAttributes();
        CMSEnvelopedData enveloped = new CMSEnvelopedData((byte[]) request.getSignedContent().getContent());
        RecipientInformation recipient = enveloped.getRecipientInfos().getRecipients().iterator().next();
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                recipient.getContent(new JceKeyTransEnvelopedRecipient(caKeys.getPrivate())));
        org.bouncycastle.asn1.pkcs.Attribute[] password = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        String udid = password.length == 0 ? null
                : challenges.remove(((ASN1String) password[0].getAttrValues().getObjectAt(0)).getString());

        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        Hashtable<ASN1ObjectIdentifier, Attribute> reply = new Hashtable<>();
        put(reply, MESSAGE_TYPE, new DERPrintableString("3"));
        put(reply, TRANSACTION_ID, attributes.get(TRANSACTION_ID).getAttrValues().getObjectAt(0));
        put(reply, RECIPIENT_NONCE, attributes.get(SENDER_NONCE).getAttrValues().getObjectAt(0));
        put(reply, SENDER_NONCE, new DEROctetString(nonce));
        if (udid == null) {
            record("refused a SCEP request for " + csr.getSubject() + ": unknown or used challenge");
            put(reply, PKI_STATUS, new DERPrintableString("2"));
            put(reply, FAIL_INFO, new DERPrintableString("2"));
            return sign(new CMSAbsentContent(), new AttributeTable(reply));
        }

        long now = System.currentTimeMillis();
        X509Certificate issued = sign(new X509v3CertificateBuilder(caName, BigInteger.valueOf(now),
                new Date(now - 60_000L), new Date(now + 365 * 86400_000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)));
        record("issued a certificate to " + udid);

        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(requester));
        CMSEnvelopedData certRep = generator.generate(new CMSProcessableByteArray(certsOnly(issued)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build());
        put(reply, PKI_STATUS, new DERPrintableString("0"));
        return sign(new CMSProcessableByteArray(certRep.getEncoded()), new AttributeTable(reply));
    }

    private static void put(Hashtable<ASN1ObjectIdentifier, Attribute> table, ASN1ObjectIdentifier type, ASN1Encodable value) {
        table.put(type, new Attribute(type, new DERSet(value)));
    }

    /** Verifies SignedData with the certificate inside it and returns that certificate. */
    private static X509Certificate verify(CMSSignedData signedData) throws Exception {
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
            throw new SignatureException("signature does not verify");
        }
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private boolean issuedHere(X509Certificate certificate) {
        try {
            certificate.verify(caCert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    private byte[] sign(CMSTypedData content, AttributeTable attributes) throws Exception {
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
        if (attributes != null) {
            builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes));
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()), caCert));
        generator.addCertificate(new JcaX509CertificateHolder(caCert));
        return generator.generate(content, true).getEncoded();
    }

    private static byte[] certsOnly(X509Certificate certificate) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        return generator.generate(new CMSAbsentContent()).getEncoded();
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
