/*
 * Holds the shared fixture and helpers of the PAdES test classes. One server and one Context are
 * made before the first test of each subclass and stopped after its last test. The helpers build a
 * plain PDF, read and write containers through byte arrays, and sign in the usual order. Tests
 * that need another configuration pass their own Context to read.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;
import tr.gov.norverix.uekae.esya.api.signature.Context;

/** Starts the stand-in CA and TSA once a class; makes, signs, writes and reads PDFs as a user does. */
abstract class PAdESTestSupport
{
    /**
     * These are static, so every test of a class shares one server, its CA, its revocations and
     * its request counter.
     */
    static StandInServer server;
    static Context context;

    @BeforeAll
    static void startServer() throws Exception
    {
        server = new StandInServer();
        context = new Context(server.config());
    }

    @AfterAll
    static void stopServer()
    {
        server.close();
    }

    /**
     * Builds a one-page PDF whose title is "Original". SignTest alters a byte of that word to
     * break a signature.
     */
    static byte[] unsignedPdf() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.addTitle("Original");
        document.open();
        document.add(new Paragraph("Hello PAdES"));
        document.close();
        return out.toByteArray();
    }

    static PAdESContainer read(byte[] pdf, Context context) throws Exception
    {
        PAdESContainer container = new PAdESContainer(context);
        container.read(new ByteArrayInputStream(pdf));
        return container;
    }

    static PAdESContainer read(byte[] pdf) throws Exception
    {
        return read(pdf, context);
    }

    static byte[] write(PAdESContainer container) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        container.write(out);
        return out.toByteArray();
    }

    /**
     * Calls createSignature and then sign, in that order. The signature is returned so a test can
     * upgrade it at once.
     */
    static PAdESSignature sign(PAdESContainer container, StandInServer.Credential signer) throws Exception
    {
        PAdESSignature signature = (PAdESSignature) container.createSignature(signer.certificate());
        signature.sign(signer);
        return signature;
    }

    static PAdESSignature signature(PAdESContainer container, int index)
    {
        // Entries come in the order the container lists them. After an upgrade, document
        // timestamps are entries of their own.
        return (PAdESSignature) container.getSignatures().get(index);
    }

    static PdfName subFilter(PAdESSignature signature)
    {
        // Reads the SubFilter of the field's signature dictionary, which tells CAdES signatures
        // apart from RFC 3161 document timestamps.
        return signature.getPdfReader().getAcroFields().getSignatureDictionary(signature.getPdfFieldName()).getAsName(PdfName.SUBFILTER);
    }
}
