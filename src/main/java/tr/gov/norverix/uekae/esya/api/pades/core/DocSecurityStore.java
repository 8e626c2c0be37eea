/*
 * Wraps a PDF document security store dictionary and turns its certificate, CRL and OCSP stream
 * arrays into ESYA ASN wrapper objects on first request. Each getter caches its list. A null
 * dictionary or a missing array gives an empty cached list. A parse failure clears that cache and
 * rethrows as SignatureRuntimeException, so a later call parses again. toString calls all three
 * getters and mixes their fields with labels from a static string table filled when the class
 * loads. The public static flag singleItemOnly is shared by all instances and is read by
 * PadesSignatureUpgrader.
 */
package tr.gov.norverix.uekae.esya.api.pades.core;

import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.ocsp.ESingleResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECRL;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;

public class DocSecurityStore
{
    /**
     * Source dictionary, kept as given; when null, every getter returns an empty list without
     * touching the PDF.
     */
    private PdfDictionary dss;
    /**
     * Lazy caches: null means not parsed yet or the last parse failed. The getters hand out these
     * very lists, so a caller that adds to them changes what later calls return, as
     * PadesSignatureUpgrader does with addAll.
     */
    private List<ECertificate> certificates;
    private List<ECRL> crls;
    private List<EOCSPResponse> ocspResponses;

    /**
     * Ten label texts filled once by the static block below and used only by toStringInternal.
     */
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        // Filling order: the first literal goes to index 0, then each switch case stores the
        // current result at the index chosen by the previous step and loads the next literal,
        // ending at index 9.
        String[] decoded = new String[10];
        String[] target = decoded;
        int index = 0;
        String encoded = "\163\031\063\155\113\126\025\042\170\126\125\106\141";
        int step = -1;
        decode:
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int done;
            if (length <= 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] work = buffer;
                    int slot = position;
                    while (true) {
                        char ch = work[slot];
                        int key;
                        // The key cycles over five values by character position, so position 7
                        // takes case 2 because 7 % 5 = 2.
                        switch (position % 5) {
                            case 0:
                                key = 48;
                                break;
                            case 1:
                                key = 124;
                                break;
                            case 2:
                                key = 65;
                                break;
                            case 3:
                                key = 25;
                                break;
                            default:
                                key = 34;
                                break;
                        }
                        // XOR with the same key turns the stored character back into the encoded
                        // one, so each character must be changed only once.
                        work[slot] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        slot = limit;
                    }
                    done = 1;
                    continue;
                }
                if (limit <= position) {
                    // Interning lets equal decoded entries share one String instance.
                    String value = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "\020\017\044\153\113\121\020\173\071";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "\103\031\063\160\103\134\106\141";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "\020\025\062\152\127\125\016\173\071";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "\177\077\022\111\030\020";
                            step = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "\020\010\051\160\121\145\014\045\170\126\125\106\141";
                            step = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = decoded;
                            index = 7;
                            encoded = "\164\057\022\071\107\136\030";
                            step = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = decoded;
                            index = 8;
                            encoded = "\163\056\015\043\002";
                            step = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = decoded;
                            index = 9;
                            // This is the same literal loaded at step 5, and the key depends only
                            // on position, so strings[6] and strings[9] hold equal text.
                            encoded = "\020\010\051\160\121\145\014\045\170\126\125\106\141";
                            step = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "\164\057\022\023";
                            step = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
    }


    /**
     * Only stores the reference; no PDF stream is read until a getter is called.
     */
    public DocSecurityStore(PdfDictionary dss)
    {
        this.dss = dss;
    }

    public List<ECertificate> getCertificates()
    {
        if (certificates != null)
            return certificates;

        // The cache is set before the null checks so that an empty result is cached too, and later
        // calls return the same list object.
        certificates = new ArrayList<ECertificate>();
        if (dss == null)
            return certificates;

        PdfArray array = dss.getAsArray(PdfName.CERTS);
        if (array == null)
            return certificates;

        for (int i = 0; i < array.size(); i++) {
            try {
                // Each array entry is read as a stream, and its decoded bytes are handed to the
                // certificate parser.
                final PRStream stream = (PRStream) array.getAsStream(i);
                final byte[] streamBytes = PdfReader.getStreamBytes(stream);
                final ECertificate certificate = new ECertificate(new ByteArrayInputStream(streamBytes));
                certificates.add(certificate);
            }
            catch (Exception e) {
                // Dropping the partly filled list makes the next call start over instead of
                // returning a truncated list.
                certificates = null;
                throw new SignatureRuntimeException(e);
            }
        }
        return certificates;
    }

    public List<ECRL> getCRLs()
    {
        if (crls != null)
            return crls;

        // Same cache-then-parse scheme as getCertificates, reading the CRLS array instead.
        crls = new ArrayList<ECRL>();
        if (dss == null)
            return crls;

        PdfArray array = dss.getAsArray(PdfName.CRLS);
        if (array == null)
            return crls;

        for (int i = 0; i < array.size(); i++) {
            try {
                PRStream stream = (PRStream) array.getAsStream(i);
                byte[] streamBytes = PdfReader.getStreamBytes(stream);
                ECRL crl = new ECRL(new ByteArrayInputStream(streamBytes));
                crls.add(crl);
            }
            catch (Exception e) {
                // Clears the partial list so a later call parses again from the first entry.
                crls = null;
                throw new SignatureRuntimeException(e);
            }
        }
        return crls;
    }

    public List<EOCSPResponse> getOCSPResponses()
    {
        if (ocspResponses != null)
            return ocspResponses;

        // Same cache-then-parse scheme, reading the OCSPS array.
        ocspResponses = new ArrayList<EOCSPResponse>();
        if (dss == null)
            return ocspResponses;

        PdfArray array = dss.getAsArray(PdfName.OCSPS);
        if (array == null)
            return ocspResponses;

        for (int i = 0; i < array.size(); i++) {
            try {
                final PRStream stream = (PRStream) array.getAsStream(i);
                final byte[] streamBytes = PdfReader.getStreamBytes(stream);
                // Unlike the certificate and CRL parsers, this one takes the raw byte array
                // instead of an input stream.
                final EOCSPResponse ocspResponse = new EOCSPResponse(streamBytes);
                // keep only responses with status 0 (successful)
                if(ocspResponse.getResponseStatus() == 0)
                    ocspResponses.add(ocspResponse);
            }
            catch (Exception e) {
                // On failure every response read so far is discarded, whether or not it had passed
                // the status filter.
                ocspResponses = null;
                throw new SignatureRuntimeException(e);
            }
        }
        return ocspResponses;
    }

    @Override
    public String toString()
    {
        // Delegates so the same text is also reachable through the public toStringInternal.
        return toStringInternal();
    }
    
    public String toStringInternal()
    {
        // Calling the three getters parses the store on first use, so printing a malformed store
        // throws SignatureRuntimeException. Certificate lines hold subject, issuer and hex serial.
        // CRL lines hold issuer and thisUpdate time.
        StringBuilder message = new StringBuilder(strings[1]);
        for (ECertificate certificate : getCertificates()) {
            message.append(strings[0]).append(certificate.getSubject().stringValue())
                    .append(strings[4] + certificate.getIssuer().stringValue() + " ")
                    .append(strings[3]).append(certificate.getSerialNumberHex())
                    .append("\n");
        }
        for (ECRL crl : getCRLs()) {
            message.append(strings[8]).append(crl.getIssuer().stringValue())
                    .append(strings[9]).append(crl.getThisUpdate().getTime())
                    .append("\n");
        }
        for (EOCSPResponse ocsp : getOCSPResponses()) {
            ESingleResponse single = ocsp.getSingleResponse();
            // Uses the first certificate embedded in the basic response, so each kept response
            // must carry one. The serial shown is the one from the single response's CertID.
            message.append(strings[5]).append(ocsp.getBasicOCSPResponse().getCertificate(0).getSubject().stringValue())
                    .append(strings[6]).append(single.getThisUpdate().getTime())
                    .append(strings[2]).append(single.getCertID().getSerialNumber())
                    .append("\n");
        }
        // A closing label is appended after all entries; with an empty store the result is just
        // the opening and closing labels.
        message.append(strings[7]);
        return message.toString();
    }
    
    /**
     * Mutable and static, so it applies to every instance. When true,
     * PadesSignatureUpgrader.addDocumentTimestamp increments PAdESSignature.signatureCount after
     * each timestamp it adds.
     */
    public static boolean singleItemOnly = false;
}
