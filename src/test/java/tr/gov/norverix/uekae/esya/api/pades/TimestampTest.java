/*
 * Checks document timestamps. Upgrading to ES_T adds an RFC 3161 timestamp, signed by the TSA, as
 * a separate entry, and the signature's timestamp getters must all report its time. Upgrading an
 * earlier signature once a later one exists is refused. With timestamp validation during signing
 * turned on, a TSA that does not chain to a trusted certificate makes the upgrade fail.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfName;

import java.util.Date;

import org.junit.jupiter.api.Test;

import tr.gov.norverix.uekae.esya.api.signature.Context;
import tr.gov.norverix.uekae.esya.api.signature.NotSupportedException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;

class TimestampTest extends PAdESTestSupport
{
    @Test
    void upgradeToEsTAddsDocumentTimestamp() throws Exception
    {
        PAdESContainer container = read(unsignedPdf());
        sign(container, server.issue("CN=Signer")).upgrade(SignatureType.ES_T);

        PAdESContainer signed = read(write(container));
        PAdESSignature signature = signature(signed, 0);
        // The document timestamp is read back as the second entry, after the signature it covers.
        PAdESSignature timestamp = signature(signed, 1);
        assertTrue(timestamp.isTimestamp());
        assertEquals(PdfName.ETSI_RFC3161, subFilter(timestamp));
        assertEquals("CN=Stand-in TSA", timestamp.getSignerCertificate().getSubject().stringValue());
        assertEquals(SignatureType.ES_T, signature.getSignatureType());
        assertTrue(signature.verify().isValid());
        assertTrue(timestamp.verify().isValid());

        // The timestamp entry's signing time is the TSA time. The signature-timestamp info, the
        // document-timestamp time and the timestamp time must all equal it, and with one timestamp
        // getAllTimestampInfos has exactly one entry.
        Date tsaTime = timestamp.getSigningTime().getTime();
        assertEquals(tsaTime, signature.getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP).get(0).getTSTInfo().getTime().getTime());
        assertEquals(1, signature.getAllTimestampInfos().size());
        assertEquals(tsaTime, signature.getDocTimeStampTime().getTime());
        assertEquals(tsaTime, signature.getTimeStampTime().getTime());
        assertEquals(signature.getSigningTimeAttrFromM(), signature.getSigningTime());
        assertEquals(signature.getSigningTimeAttrFromM(), signature.getSigningTimeAttrTime());
    }

    @Test
    void onlyTheLastSignatureIsUpgraded() throws Exception
    {
        PAdESContainer container = read(unsignedPdf());
        PAdESSignature first = sign(container, server.issue("CN=First Signer"));
        sign(container, server.issue("CN=Second Signer"));

        // Once the second signature exists, the first is no longer the last entry, so it cannot be
        // upgraded.
        assertThrows(NotSupportedException.class, () -> first.upgrade(SignatureType.ES_T));
    }

    @Test
    void timestampIsValidatedWhileSigning() throws Exception
    {
        // server.config() builds a new Config on each call, so the two configs can differ. Both
        // validate the timestamp while signing, but the second trusts no certificate, so the TSA
        // certificate cannot be validated.
        Config trusting = server.config();
        trusting.parameters.validateTimestampWhileSigning = true;
        Config distrusting = server.config();
        distrusting.parameters.validateTimestampWhileSigning = true;
        distrusting.certificateValidationPolicies.policy.trustedCertificates.clear();

        PAdESContainer accepted = read(unsignedPdf(), new Context(trusting));
        sign(accepted, server.issue("CN=Signer")).upgrade(SignatureType.ES_T);
        // The accepted container has two entries: the signature and its document timestamp.
        assertEquals(2, accepted.getSignatures().size());

        PAdESContainer refused = read(unsignedPdf(), new Context(distrusting));
        PAdESSignature signature = sign(refused, server.issue("CN=Signer"));
        // The same upgrade without a trusted CA ends in SignatureException.
        assertThrows(SignatureException.class, () -> signature.upgrade(SignatureType.ES_T));
    }
}
