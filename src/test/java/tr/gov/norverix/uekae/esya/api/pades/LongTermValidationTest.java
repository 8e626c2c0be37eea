/*
 * Checks the long-term levels of PAdES signatures end to end against the local CA and TSA. ES_XL
 * must fill the document security store with the CA certificate, one CRL, and OCSP answers for the
 * signer and the timestamp signer. ES_A must add an archive timestamp that can be extended, and a
 * revocation must stop an upgrade. Most tests write the container and read it back, so the
 * assertions see what the PDF stores. The class also covers signatures timestamped inside the CMS
 * by iText, online versus offline certificate validation, and removal of a signature field.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.StandInServer;
import tr.gov.norverix.uekae.esya.api.asn.ocsp.EOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.norverix.uekae.esya.api.pades.core.DocSecurityStore;
import tr.gov.norverix.uekae.esya.api.pades.util.PAdESUtil;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.attribute.CertValidationValues;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;

class LongTermValidationTest extends PAdESTestSupport
{
    /**
     * Lists, in store order, the serial of the certificate each OCSP response answers. A test can
     * then check which certificates have OCSP data without comparing whole responses.
     */
    static List<BigInteger> ocspSerials(DocSecurityStore dss)
    {
        return dss.getOCSPResponses().stream().map(r -> r.getSingleResponse().getCertID().getSerialNumber()).collect(Collectors.toList());
    }

    static BigInteger serial(PAdESSignature signature)
    {
        return signature.getSignerCertificate().getObject().getSerialNumber();
    }

    @Test
    void esXlStoresValidationDataOfEverySignature() throws Exception
    {
        PAdESContainer container = read(unsignedPdf());
        // sign returns the signature, so the upgrade follows in one chain. ES_XL also brings the
        // single signature timestamp checked below.
        sign(container, server.issue("CN=Signer")).upgrade(SignatureType.ES_XL);

        PAdESContainer signed = read(write(container));
        PAdESSignature signature = signature(signed, 0);
        assertEquals(SignatureType.ES_XL, signature.getSignatureType());
        assertEquals(1, signature.getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP).size());
        DocSecurityStore dss = signature.getSecurityStore();
        // The stored certificates are exactly the config's trusted list, which holds only the CA
        // certificate.
        assertEquals(context.getConfig().certificateValidationPolicies.policy.trustedCertificates, dss.getCertificates());
        assertEquals(1, dss.getCRLs().size());
        // Index 1 is the document timestamp that the upgrade added. So the store holds one OCSP
        // answer for the signer and then one for the TSA certificate, in that order.
        assertEquals(List.of(serial(signature), serial(signature(signed, 1))), ocspSerials(dss));
        assertTrue(dss.toString().contains("CN=Stand-in CA"));
        assertTrue(dss.toString().contains(serial(signature).toString()));

        CertValidationValues values = signature.getCertValidationValues();
        assertEquals(dss.getCertificates(), values.getCertificates());
        assertEquals(dss.getCRLs(), values.getCRLs());
        // CertValidationValues must mirror the store. It keeps basic OCSP responses, so the
        // store's full responses are unwrapped before the comparison.
        assertEquals(dss.getOCSPResponses().stream().map(EOCSPResponse::getBasicOCSPResponse).collect(Collectors.toList()),
                values.getBasicOCSPResponses());
    }

    @Test
    void staticFlagsChangeNoResult() throws Exception
    {
        // The chained assignment sets both static flags to true. The finally block resets them
        // because static state is shared by every later test in the same run.
        PAdESContainer.forceFlag = DocSecurityStore.singleItemOnly = true;
        try {
            // Rerunning the same assertions shows that the flags change nothing visible in the
            // written PDF.
            esXlStoresValidationDataOfEverySignature();
        }
        finally {
            PAdESContainer.forceFlag = DocSecurityStore.singleItemOnly = false;
        }
    }

    @Test
    void revokedSignerIsRefused() throws Exception
    {
        StandInServer.Credential signer = server.issue("CN=Revoked Signer");
        PAdESSignature signature = sign(read(unsignedPdf()), signer);
        // Revoking only after signing lets sign succeed. revoke also drops the cached CRL, so the
        // upgrade's validation sees the signer as revoked both in OCSP and in a freshly built CRL.
        server.revoke(signer.x509());

        assertThrows(SignatureException.class, () -> signature.upgrade(SignatureType.ES_XL));
    }

    @Test
    void esAThenArchiveTimestamp() throws Exception
    {
        PAdESContainer container = read(unsignedPdf());
        sign(container, server.issue("CN=Signer")).upgrade(SignatureType.ES_A);

        PAdESContainer esA = read(write(container));
        assertEquals(SignatureType.ES_A, signature(esA, 0).getSignatureType());
        assertEquals(1, signature(esA, 0).getTimestampInfo(TimestampType.ARCHIVE_TIMESTAMP).size());
        // After ES_A the container lists the signature, its signature timestamp and the archive
        // timestamp. The new archive timestamp is requested through the last entry, index 2.
        signature(esA, 2).addArchiveTimestamp();

        PAdESContainer archived = read(write(esA));
        // One more document timestamp gives four entries. For signature 0 that means one signature
        // timestamp and two archive timestamps, three in all.
        assertEquals(4, archived.getSignatures().size());
        assertEquals(2, signature(archived, 0).getTimestampInfo(TimestampType.ARCHIVE_TIMESTAMP).size());
        assertEquals(3, signature(archived, 0).getAllTimestampInfos().size());
        assertTrue(archived.verifyAll().isValid());
    }

    @Test
    void cmsSignatureTimestampDataIsStored() throws Exception
    {
        StandInServer.Credential signer = server.issue("CN=CMS Timestamped Signer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The signature is made by iText alone, with the TSA token embedded in the CMS instead of
        // a document timestamp. The container must therefore recognise ES_T from inside the CMS.
        // The '\0' keeps the PDF version of the input.
        PdfSignatureAppearance appearance = PdfStamper.createSignature(new PdfReader(unsignedPdf()), out, '\0').getSignatureAppearance();
        // An estimated size of 0 lets iText reserve room for the signature and token itself. The
        // null CRL and OCSP clients mean no revocation data is embedded at signing.
        MakeSignature.signDetached(appearance, new BouncyCastleDigest(), new PrivateKeySignature(signer.privateKey(), "SHA-256", null),
                new Certificate[]{signer.x509()}, null, null, new TSAClientBouncyCastle(server.url("/tsa")), 0, MakeSignature.CryptoStandard.CADES);

        PAdESContainer container = read(out.toByteArray());
        PAdESSignature signature = signature(container, 0);
        assertEquals(SignatureType.ES_T, signature.getSignatureType());
        Calendar tsaTime = signature.getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP).get(0).getTSTInfo().getTime();
        // With no document timestamp present, getTimeStampTime must come from the token embedded
        // in the CMS.
        assertEquals(tsaTime, signature.getTimeStampTime());
        signature.upgrade(SignatureType.ES_XL);

        PAdESSignature upgraded = signature(read(write(container)), 0);
        assertEquals(SignatureType.ES_XL, upgraded.getSignatureType());
        // There are again two OCSP answers, one for the signer and one for the TSA certificate
        // carried by the token.
        assertEquals(2, ocspSerials(upgraded.getSecurityStore()).size());
        assertTrue(upgraded.verify().isValid());
    }

    @Test
    void certValidationSystemOnlineAndOffline() throws Exception
    {
        ECertificate certificate = server.issue("CN=Signer").certificate();
        Calendar now = Calendar.getInstance();

        // Online validation at the current time reaches the server's CRL and OCSP and finds the
        // new certificate VALID.
        assertEquals(CertificateStatus.VALID, CertificateValidation.validateCertificate(
                PAdESUtil.getCertValidationSystem(context.getConfig(), now, certificate, true), certificate).getCertificateStatus());
        int asked = server.requests.get();
        // Offline, the same certificate cannot be shown VALID. The unchanged request counter below
        // proves that no request reached the server.
        assertNotEquals(CertificateStatus.VALID, CertificateValidation.validateCertificate(
                PAdESUtil.getCertValidationSystem(context.getConfig(), now, certificate, false), certificate).getCertificateStatus());
        assertEquals(asked, server.requests.get());
    }

    @Test
    void idAndRemoveSignature() throws Exception
    {
        // id gives eight lowercase hexadecimal characters.
        assertTrue(PAdESUtil.id().matches("[0-9a-f]{8}"));

        PAdESContainer container = read(unsignedPdf());
        String field = sign(container, server.issue("CN=Signer")).getPdfFieldName();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last argument true opens the stamper in append mode, so the existing revision and
        // its signature stay and the changes are added after them.
        PdfStamper stamper = new PdfStamper(new PdfReader(write(container)), out, '\0', true);
        // removeSignature drops the signature but keeps the field, which then appears as the only
        // blank signature field.
        new PAdESUtil().removeSignature(field, stamper);
        // A field name that does not exist is refused with SignatureRuntimeException.
        assertThrows(SignatureRuntimeException.class, () -> new PAdESUtil().removeSignature("Missing", stamper));
        // Closing writes the new revision, so the output is read only afterwards.
        stamper.close();
        assertEquals(List.of(field), new PdfReader(out.toByteArray()).getAcroFields().getBlankSignatureNames());
    }
}
