// Stand-in for the servers that can't be had: a CA with its CRL and OCSP responder, and a timestamp authority.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;

/** On 127.0.0.1 and a free port: /tsa (RFC 3161), /ocsp (RFC 6960) and /crl, all made with BouncyCastle. */
public class StandInServer implements AutoCloseable
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer server;
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
    private final Map<BigInteger, Date> revoked = new ConcurrentHashMap<BigInteger, Date>();
    private volatile byte[] crl;
    private final KeyPair caKeys = keyPair();
    private final X509CertificateHolder caCert;
    private final KeyPair tsaKeys = keyPair();
    private final X509Certificate tsaCert;
    /** the requests answered so far */
    public final AtomicInteger requests = new AtomicInteger();

    public StandInServer() throws Exception
    {
        X500Name ca = new X500Name("CN=Stand-in CA");
        caCert = certificate(ca, caKeys, new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()));
        tsaCert = toX509(certificate(new X500Name("CN=Stand-in TSA"), tsaKeys, new Extension(Extension.extendedKeyUsage, true,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer("/tsa", "application/timestamp-reply", this::timestamp);
        answer("/ocsp", "application/ocsp-response", this::ocsp);
        answer("/crl", "application/pkix-crl", request -> crl());
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A configuration that trusts this CA, asks its CRL and OCSP, and its TSA. */
    public Config config() throws Exception
    {
        Config config = new Config();
        config.timestampConfig.settings.url = url("/tsa");
        ValidationPolicy policy = config.certificateValidationPolicies.policy;
        policy.trustedCertificates.add(new ECertificate(toX509(caCert)));
        policy.crlURLs.add(url("/crl"));
        policy.ocspURLs.add(url("/ocsp"));
        return config;
    }

    public Credential issue(String subject) throws Exception
    {
        KeyPair keys = keyPair();
        return new Credential(keys.getPrivate(), toX509(certificate(new X500Name(subject), keys, null)));
    }

    public void revoke(X509Certificate certificate)
    {
        revoked.put(certificate.getSerialNumber(), new Date());
        crl = null;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    private X509CertificateHolder certificate(X500Name subject, KeyPair keys, Extension extension) throws Exception
    {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert == null ? subject : caCert.getSubject(),
                BigInteger.valueOf(serials.incrementAndGet()), new Date(now - DAY), new Date(now + 365 * DAY), subject, keys.getPublic());
        if (extension != null)
            builder.addExtension(extension);
        return builder.build(caSigner());
    }

    private byte[] timestamp(byte[] request) throws Exception
    {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("2.999.1"));
        generator.addCertificates(new JcaCertStore(List.of(tsaCert)));
        return new TimeStampResponseGenerator(generator, TSPAlgorithms.ALLOWED)
                .generate(new TimeStampRequest(request), BigInteger.valueOf(serials.incrementAndGet()), new Date()).getEncoded();
    }

    private byte[] ocsp(byte[] request) throws Exception
    {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caCert.getSubject()));
        for (Req req : new OCSPReq(request).getRequestList()) {
            Date revocation = revoked.get(req.getCertID().getSerialNumber());
            CertificateStatus status = !req.getCertID().matchesIssuer(caCert, digests) ? new UnknownStatus()
                    : revocation != null ? new RevokedStatus(revocation, CRLReason.keyCompromise) : CertificateStatus.GOOD;
            builder.addResponse(req.getCertID(), status);
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                builder.build(caSigner(), new X509CertificateHolder[]{caCert}, new Date())).getEncoded();
    }

    /** The published CRL; a new one is issued after a revocation. */
    private synchronized byte[] crl() throws Exception
    {
        if (crl == null) {
            Date now = new Date();
            X509v2CRLBuilder builder = new X509v2CRLBuilder(caCert.getSubject(), now);
            builder.setNextUpdate(new Date(now.getTime() + DAY));
            revoked.forEach((serial, date) -> builder.addCRLEntry(serial, date, CRLReason.keyCompromise));
            crl = builder.build(caSigner()).getEncoded();
        }
        return crl;
    }

    private void answer(String path, String contentType, Responder responder)
    {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            try {
                byte[] response = responder.respond(exchange.getRequestBody().readAllBytes());
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, response.length);
                exchange.getResponseBody().write(response);
            }
            catch (Exception e) {
                // Any failure, including a malformed request, gives a bare HTTP 500 with no body.
                // An RFC 6960 responder would instead send an OCSPResponse with an error status
                // such as malformedRequest.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
    }

    private ContentSigner caSigner() throws Exception
    {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    private static X509Certificate toX509(X509CertificateHolder holder) throws Exception
    {
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    private static KeyPair keyPair()
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Responder
    {
        byte[] respond(byte[] request) throws Exception;
    }

    /** A key this CA certified, signing SHA256withRSA as the caller's signer. */
    public record Credential(PrivateKey privateKey, X509Certificate x509) implements BaseSigner
    {
        public ECertificate certificate() throws Exception
        {
            return new ECertificate(x509);
        }

        @Override
        public byte[] sign(byte[] data) throws Exception
        {
            java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data);
            return signature.sign();
        }
    }
}
