/*
 * Checks signing at the ES_BES level through the PAdES container. It covers two signers in one
 * document, and a visible signature with a chosen position, image and signing time. It also covers
 * detection of a changed byte in the signed range, a round trip of a signature policy, and
 * recognition of PDF input. Each signing test writes the container and reads it into a new one, so
 * the checks run on the saved PDF.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfName;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.attribute.SignaturePolicyIdentifier;

class SignTest extends PAdESTestSupport
{
    @Test
    void signsTwiceAndReadsBothSignaturesBack() throws Exception
    {
        PAdESContainer container = read(unsignedPdf());
        // Both signatures are added to the same container before a single write, and both must
        // survive it.
        sign(container, server.issue("CN=First Signer"));
        sign(container, server.issue("CN=Second Signer"));

        PAdESContainer signed = read(write(container));
        assertEquals(2, signed.getSignatures().size());
        String[] signers = {"CN=First Signer", "CN=Second Signer"};
        for (int i = 0; i < 2; i++) {
            PAdESSignature signature = signature(signed, i);
            // ETSI.CAdES.detached is the SubFilter that ExternalSignatureImpl puts into the
            // signature dictionary.
            assertEquals(PdfName.ETSI_CADES_DETACHED, subFilter(signature));
            assertEquals(signers[i], signature.getSignerCertificate().getSubject().stringValue());
            // No upgrade was asked for, so each stays at ES_BES, and neither is a document
            // timestamp.
            assertEquals(SignatureType.ES_BES, signature.getSignatureType());
            assertFalse(signature.isTimestamp());
            assertNotNull(signature.getSigningTime());
        }
        // verifyAll must accept both signatures together.
        assertTrue(signed.verifyAll().isValid());
    }

    @Test
    void visibleSignatureKeepsItsPlaceAndSigningTime() throws Exception
    {
        File image = File.createTempFile("stamp", ".png");
        image.deleteOnExit();
        // An 8 by 8 black PNG in a temporary file gives setImage a real URL to load.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        VisibleSignature visible = new VisibleSignature();
        visible.setPosition(new Position(1, 36, 36, 236, 96));
        visible.setText("Signed");
        visible.setLocation("Ankara");
        visible.setImage(image.toURI().toURL());
        // The time is set five minutes in the past so that a signing time of "now" cannot pass the
        // later check by accident. Milliseconds are zeroed so the comparison does not depend on
        // sub-second precision being stored.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, -5);
        time.set(Calendar.MILLISECOND, 0);

        StandInServer.Credential signer = server.issue("CN=Visible Signer");
        PAdESContainer container = read(unsignedPdf());
        PAdESSignature signature = (PAdESSignature) container.createSignature(signer.certificate());
        signature.setVisibleSignature(visible);
        signature.setSigningTime(time);
        signature.sign(signer);
        // A second signature reuses the same VisibleSignature object. The checks are on the first,
        // which must keep its own place and time.
        PAdESSignature second = (PAdESSignature) container.createSignature(signer.certificate());
        second.setVisibleSignature(visible);
        second.sign(signer);

        PAdESSignature read = signature(read(write(container)), 0);
        assertEquals(time.getTime(), read.getSigningTime().getTime());
        // The field position read from the PDF must match the Position given: left 36 and top 96.
        Rectangle place = read.getPdfReader().getAcroFields().getFieldPositions(read.getPdfFieldName()).get(0).position;
        assertEquals(36, place.getLeft(), 0.01);
        assertEquals(96, place.getTop(), 0.01);
        assertTrue(read.verify().isValid());
    }

    @Test
    void changedByteInSignedRangeMakesSignatureInvalid() throws Exception
    {
        PAdESContainer container = read(unsignedPdf());
        sign(container, server.issue("CN=Signer"));
        byte[] pdf = write(container);
        // ISO-8859-1 maps each byte to one char, so the string index of "Original" equals its byte
        // offset. Its first byte, in the title and inside the signed byte ranges, becomes 'X'.
        pdf[new String(pdf, StandardCharsets.ISO_8859_1).indexOf("Original")] = 'X';

        assertFalse(signature(read(pdf), 0).verify().isValid());
    }

    @Test
    void signaturePolicyIsReadBack() throws Exception
    {
        // The policy hash is 32 zero bytes, the length of a SHA-256 value. It only has to survive
        // the round trip.
        SignaturePolicyIdentifier policy = new SignaturePolicyIdentifier(new SignaturePolicyId(new ASN1ObjectIdentifier("2.999.2"),
                new OtherHashAlgAndValue(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), new DEROctetString(new byte[32]))));
        StandInServer.Credential signer = server.issue("CN=Policy Signer");
        PAdESContainer container = read(unsignedPdf());
        PAdESSignature signature = (PAdESSignature) container.createSignature(signer.certificate());
        signature.setSignaturePolicy(policy);
        signature.sign(signer);

        // Equality after writing and reading shows the policy is stored with the signature and
        // parsed back unchanged.
        assertEquals(policy, signature(read(write(container)), 0).getSignaturePolicy());
    }

    @Test
    void recognisesPdfStreams() throws Exception
    {
        // isSignatureContainer judges the stream's content: it must accept the generated PDF and
        // refuse bytes that are not a PDF.
        assertTrue(new PAdESContainer().isSignatureContainer(new ByteArrayInputStream(unsignedPdf())));
        assertFalse(new PAdESContainer().isSignatureContainer(new ByteArrayInputStream("%PNG plain".getBytes())));
    }
}
