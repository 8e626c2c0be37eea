/*
 * Raises a PAdES signature to a higher level by appending incremental PDF revisions: a document
 * timestamp for ES_T, a document security store of certificates, CRLs and OCSP responses for
 * ES_XL, and another document timestamp for ES_A. upgrade walks these levels in order, each step
 * starting from the level the previous one reached, and returns once the target is met. Every
 * write goes through the PDF reader held by a PAdESSignature, and afterwards that signature is
 * pointed at the new temp file, so each later step builds on the revision just written. Timestamps
 * become new signatures appended to the container's list, and later steps act on the last entry of
 * that list.
 */
package tr.gov.norverix.uekae.esya.api.pades.core;

import static tr.gov.norverix.uekae.esya.api.pades.core.DocSecurityStore.singleItemOnly;
import static tr.gov.norverix.uekae.esya.api.signature.SignatureType.ES_A;
import static tr.gov.norverix.uekae.esya.api.signature.SignatureType.ES_T;
import static tr.gov.norverix.uekae.esya.api.signature.SignatureType.ES_XL;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.LtvTimestamp;
import com.itextpdf.text.pdf.security.LtvVerification;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;
import tr.gov.norverix.uekae.esya.api.asn.cms.EAttribute;
import tr.gov.norverix.uekae.esya.api.asn.ocsp.EBasicOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.ocsp.EOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECRL;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateStatus;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.norverix.uekae.esya.api.cmssignature.CMSSignatureUtil;
import tr.gov.norverix.uekae.esya.api.cmssignature.CertRevocationInfoFinder;
import tr.gov.norverix.uekae.esya.api.cmssignature.attribute.AttributeOIDs;
import tr.gov.norverix.uekae.esya.api.cmssignature.attribute.AttributeUtil;
import tr.gov.norverix.uekae.esya.api.cmssignature.provider.CMSSigProviderUtil;
import tr.gov.norverix.uekae.esya.api.cmssignature.provider.CMSSignatureImpl;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BES;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.Signer;
import tr.gov.norverix.uekae.esya.api.pades.PAdESContainer;
import tr.gov.norverix.uekae.esya.api.pades.PAdESSignature;
import tr.gov.norverix.uekae.esya.api.pades.util.PAdESUtil;
import tr.gov.norverix.uekae.esya.api.signature.Context;
import tr.gov.norverix.uekae.esya.api.signature.NotSupportedException;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFactory;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFormat;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;

public class PadesSignatureUpgrader
{
    /**
     * Five texts filled by the static block: console messages, exception messages and the
     * temp-file prefix.
     */
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        // Same filling scheme as in DocSecurityStore with different keys: the first literal goes
        // to index 0, then indices 1 to 4 follow in switch order.
        String[] decoded = new String[5];
        String[] target = decoded;
        int index = 0;
        String encoded = "\116\077\135\004\113\153\063\114\021\126\150\172\106\003\002\143\065\133\120\124\154\066\106\024\030\055";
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
                        // Key chosen by position modulo 5; position 12, for example, uses case 2
                        // (12 % 5 = 2).
                        switch (position % 5) {
                            case 0:
                                key = 13;
                                break;
                            case 1:
                                key = 90;
                                break;
                            case 2:
                                key = 47;
                                break;
                            case 3:
                                key = 112;
                                break;
                            default:
                                key = 34;
                                break;
                        }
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
                    String value = new String(buffer).intern();
                    switch (currentStep) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "\114\076\113\031\114\152\172\153\043\161\055\074\100\002\002";
                            step = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "\114\076\113\031\114\152\172\113\037\101\170\067\112\036\126\055\056\106\035\107\176\056\116\035\122";
                            step = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "\055\071\116\036\114\142\056\017\022\107\055\057\137\027\120\154\076\112\024\002\171\065\017";
                            step = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "\175\073\113\025\121";
                            step = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
    }

    /**
     * Levels are applied in order ES_T, ES_XL, ES_A, and the method stops as soon as target is
     * reached. It throws NotSupportedException for an unsupported target, or for a target that is
     * not above the current level unless that target is ES_A.
     */
    public void upgrade(final PAdESSignature padesSignature, final SignatureType currentTypeOfSignatures, final SignatureType target)
            throws SignatureException
    {
        if (!PAdESUtil.isSupported(target))
            throw new NotSupportedException(target + "");
        // ES_A is allowed even when the signature is already ES_A, so an archived signature can be
        // refreshed; every other target must come after the current level.
        if (!PAdESUtil.isPre(currentTypeOfSignatures, target) && target != SignatureType.ES_A)
            throw new NotSupportedException(currentTypeOfSignatures + strings[4] + target);

        SignatureType current = currentTypeOfSignatures;

        //
        // BES
        //
        if (PAdESUtil.isPre(current, ES_T)) {
            // The timestamp is appended as a new document timestamp signature;
            // addSignatureTimestamp does not touch the signer's own attributes.
            ensureSignatureTimestamp(padesSignature);
            current = ES_T;
        }

        if (target == ES_T)
            return;

        //
        // EPES
        //
        // nothing is supported currently

        //
        // CL
        //
        // nothing is supported currently

        //
        // XL
        //
        if(PAdESUtil.isPre(current, ES_XL)) {
            // Both getLastSignature calls resolve to the container's final entry, which after the
            // ES_T step is the timestamp just added. The DSS entries for all signatures are
            // written through that entry's reader.
            addSecurityStoreToAll(getLastSignature(padesSignature));
            current = ES_XL;
        }

        if (target == ES_XL)
            return;

        //
        // A
        //
        if(PAdESUtil.isPre(current, ES_A)) {
            // The document timestamp is taken after the DSS revision, so it covers the revocation
            // data just added.
            addDocumentTimestampStep(getLastSignature(padesSignature));
            current = ES_A;
        }

        // An input that was already ES_A gets a new DSS for the last signature followed by one
        // more document timestamp. An input upgraded to ES_A from a lower level skips this.
        if (currentTypeOfSignatures == ES_A) {
            addSecurityStoreAndTimestamp(padesSignature);
        }

    }

    private void ensureSignatureTimestamp(PAdESSignature signature) throws SignatureException
    {
        // Adds a document timestamp through addSignatureTimestamp, even if one is already present.
        addSignatureTimestamp(signature);
    }

    private void addSecurityStoreToAll(PAdESSignature pSignature) throws SignatureException
    {
        // This resolves to the same entry the caller passed in when it already was the last
        // signature.
        PAdESSignature lastSignature = getLastSignature(pSignature);
        List<Signature> signatures = pSignature.getContainer().getSignatures();
        // Each call writes a new incremental revision into the last signature's reader and moves
        // that reader to it. Entries therefore pile up revision by revision, all filed under the
        // last signature's field name.
        for (Signature signature : signatures){
            addDocumentSecurityStore(((PAdESSignature) signature), lastSignature);
        }
    }

    private void addDocumentTimestampStep(PAdESSignature pSignature) throws SignatureException
    {
        // A null stamper makes addDocumentTimestamp build a fresh appearance from the signature's
        // current reader.
        addDocumentTimestamp(pSignature, null);
    }
    

    private void addSecurityStoreAndTimestamp(PAdESSignature pSignature) throws SignatureException
    {
        PAdESSignature lastSignature = getLastSignature(pSignature);
        // The DSS is written first so the timestamp that follows covers it.
        addDocumentSecurityStore(lastSignature);
        addDocumentTimestamp(pSignature, null);
    }

    private PAdESSignature getLastSignature(PAdESSignature pSignature)
    {
        List<Signature> signatures = pSignature.getContainer().getSignatures();
        // The container must be non-empty; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        return (PAdESSignature) signatures.get(signatures.size()-1);
    }
    
    /**
     * Signs an appearance with the configured TSA, reopens the resulting temp file and wraps the
     * new field as a PAdESSignature appended to the container. Returns the new field name, and any
     * failure is wrapped in SignatureException.
     */
    public String addDocumentTimestamp(PAdESSignature padesSignature, PdfStamper stamper) throws SignatureException
    {
        System.out.println(strings[3]);
        try {
            //create appearance
            TSAClientImpl tsaClientImpl = new TSAClientImpl(padesSignature.getContainer().getContext().getConfig());
            PdfSignatureAppearance appearance;
            // Without a stamper, a new appearance is created from the signature's current reader;
            // otherwise the stamper's own appearance is reused.
            if (stamper == null)
                appearance = PAdESUtil.createAppearence(padesSignature.getPdfReader(), null);
            else
                appearance = stamper.getSignatureAppearance();
            LtvTimestamp.timestamp(appearance, tsaClientImpl, null);

            // The timestamped output lives in the appearance's temp file, not in the original
            // reader, so it is reopened here.
            PdfReader reader = new PdfReader(appearance.getTempFile().getPath());

            //create signature
            PAdESContainer container = (PAdESContainer) padesSignature.getContainer();

            // The field name is read back from the appearance because it was not given to the
            // timestamp call.
            final String fieldName = appearance.getFieldName();

            final AcroFields acroFields = reader.getAcroFields();
            final PdfDictionary pdfDictionary = acroFields.getSignatureDictionary(fieldName);
            final PdfString tsContents = pdfDictionary.getAsString(PdfName.CONTENTS);

            // The raw Contents bytes hold the CMS timestamp token that is parsed below.
            final byte[] tsEncoded = tsContents.getOriginalBytes();
            // Working on a clone keeps setData from writing the signed byte ranges into the
            // container's own context object.
            final Context context = container.getContext().clone();
            context.setData(PAdESUtil.getSignable(reader, pdfDictionary));
            final InputStream input = new ByteArrayInputStream(tsEncoded);
            final SignatureContainer cmsSigned = SignatureFactory.readContainer(SignatureFormat.CAdES, input, context);

            // The index argument is the list size before the add below, so the new signature's
            // index matches its position; with 2 existing signatures it gets index 2.
            PAdESSignature tempSignature = new PAdESSignature(fieldName, reader, acroFields, pdfDictionary, container,
                    cmsSigned, container.getSignatures().size(), true);

            container.getSignatures().add(tempSignature);

            // Pointing the new signature at the temp file lets the next step write on top of this
            // revision.
            tempSignature.updatePdfReader(appearance.getTempFile());

            if (singleItemOnly)
                PAdESSignature.signatureCount++;

            return fieldName;
        }
        catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    public PdfStamper addDocumentSecurityStore(PAdESSignature signature) throws SignatureException
    {
        return addDocumentSecurityStore(signature, signature);
    }

    public PdfStamper addDocumentSecurityStore(PAdESSignature forSignature, PAdESSignature padesSignature) throws SignatureException
    {
        // forSignature provides the certificate whose chain and revocation data are gathered;
        // padesSignature provides the reader written to and the field name the entries are filed
        // under.
        System.out.println(strings[2] + padesSignature.getPdfFieldName());
        try {

            // Passing null as suffix makes File.createTempFile use ".tmp".
            final File file = File.createTempFile(strings[1], null);
            // Version '\0' with append set to true makes PdfStamper write an incremental update,
            // leaving earlier revisions and their signatures byte-for-byte intact.
            final PdfStamper stamper = new PdfStamper(padesSignature.getPdfReader(),
                    new FileOutputStream(file), '\0', true);
            final LtvVerification ltvVerification = stamper.getLtvVerification();

            final ECertificate signerCert = forSignature.getSignerCertificate();
            final Context signerContext = forSignature.getContainer().getContext();

            final CertRevocationInfoFinder revocationFinder = new CertRevocationInfoFinder(true);

            CertificateStatusInfo estatus = null;
            // Validation is tried at the current time first. If that throws and forSignature is a
            // timestamp, it is retried at the timestamp's own time. For any other signature the
            // exception is swallowed, estatus stays null, and the status check below then fails
            // inside the outer try, reaching the caller as SignatureException.
            try {
                final Calendar now = Calendar.getInstance();
                estatus = revocationFinder.validateCertificate(signerCert,
                        CMSSigProviderUtil.toSignatureParameters(signerContext), now);
            }
            catch (Exception e) {
                if (forSignature.isTimestamp()) {
                    Calendar now = forSignature.getTimeStampTime();
                    estatus = revocationFinder.validateCertificate(signerCert,
                            CMSSigProviderUtil.toSignatureParameters(signerContext), now);
                }
            }
            // Only a VALID result is embedded; any other status aborts with the validator's
            // detailed message.
            if (estatus.getCertificateStatus() != CertificateStatus.VALID)
                throw new SignatureException(strings[0] + estatus.getDetailedMessage());

            // This second finder reads back the certificates, CRLs and OCSP responses held in the
            // validation result.
            final CertRevocationInfoFinder dataFinder = new CertRevocationInfoFinder(estatus);

            // security store of the signature being validated
            final DocSecurityStore existingRevInfoStore = forSignature.getSecurityStore();
            final List<ECertificate> certificates = dataFinder.getCertificates();
            // Skips the first entry of the finder's certificate list, so that list needs at least
            // one certificate. A subList is a view, so the addAll calls below also change the
            // finder's list.
            final List<ECertificate> certs2 = certificates.subList(1, certificates.size());
            final List<ECRL> crlList2 = dataFinder.getCRLs();
            final List<EOCSPResponse> encodableOCSPs2 = convertOcspResponses(dataFinder.getOCSPs());

            final Signer signer = ((CMSSignatureImpl) forSignature.getUnderlyingObject()).getSigner();
            // When the signer carries a signature timestamp, the TSA's certificates, CRLs and
            // OCSPs are merged in too. removeAll before addAll drops items already present, by
            // equals: certs [A,B] plus TSA certs [B,C] gives [A,B,C].
            final List<EAttribute> unsigned = signer.getUnsignedAttribute(AttributeOIDs.id_aa_signatureTimeStampToken);
            if (unsigned != null && !unsigned.isEmpty()) {
                final EAttribute tst = unsigned.get(0);
                final List tspSigners = ((BES) signer).getTSData(tst, CMSSigProviderUtil.toSignatureParameters(signerContext));
                final List<ECertificate> tspCerts2 = AttributeUtil.getCertificates(tspSigners);
                final List<ECRL> tspCrls2 = AttributeUtil.getCRLs(tspSigners);
                final List<EOCSPResponse> tspEncodableOCSPs2 = AttributeUtil.getOCSPResponses(tspSigners);

                tspCerts2.removeAll(certs2);
                tspCrls2.removeAll(crlList2);
                tspEncodableOCSPs2.removeAll(encodableOCSPs2);

                certs2.addAll(tspCerts2);
                crlList2.addAll(tspCrls2);
                encodableOCSPs2.addAll(tspEncodableOCSPs2);
            }

            // With an existing DSS, the new items are added to that store's cached lists and the
            // full union is written. For example, stored [A] and new [A,B] give [A,B], so earlier
            // entries are repeated rather than lost.
            if (existingRevInfoStore != null) {
                final List<ECertificate> docCerts2 = existingRevInfoStore.getCertificates();
                final List<ECRL> docCrls2 = existingRevInfoStore.getCRLs();
                final List<EOCSPResponse> docOcsps2 = existingRevInfoStore.getOCSPResponses();

                certs2.removeAll(docCerts2);
                crlList2.removeAll(docCrls2);
                encodableOCSPs2.removeAll(docOcsps2);

                docCerts2.addAll(certs2);
                docCrls2.addAll(crlList2);
                docOcsps2.addAll(encodableOCSPs2);

                ltvVerification.addVerification(
                        padesSignature.getPdfFieldName(), // last signature
                        encodeOcspResponses(docOcsps2),
                        toEncodedSet(docCrls2),
                        toEncodedSet(docCerts2)
                );
            } else {
                ltvVerification.addVerification(
                        padesSignature.getPdfFieldName(), // last signature
                        encodeOcspResponses(encodableOCSPs2),
                        toEncodedSet(crlList2),
                        toEncodedSet(certs2)
                );
            }

            // merge folds the collected data into the DSS, and close writes the incremental
            // revision to the temp file.
            ltvVerification.merge();
            stamper.close();

            // Later steps now read from the revision that holds this DSS.
            padesSignature.updatePdfReader(file);

            // The returned stamper has already been closed.
            return stamper;
        }
        catch (Exception e) {
            throw new SignatureException(e);
        }
    }
    
    private List<EOCSPResponse> convertOcspResponses(List<EBasicOCSPResponse> ocsps)
    {
        // Wraps basic responses as full OCSP responses so they have the same type as the
        // DocSecurityStore entries that removeAll compares them with.
        List<EOCSPResponse> encodableOCSPs2 = new ArrayList<EOCSPResponse>();
        for (EBasicOCSPResponse ocsp : ocsps) {
            encodableOCSPs2.add(CMSSignatureUtil.convertBasicOCSPRespToOCSPResp(ocsp));
        }
        return encodableOCSPs2;
    }

    private Set<byte[]> toEncodedSet(List<? extends BaseASNWrapper> objects)
    {
        // byte[] compares by identity, so this set never merges equal encodings; it only keeps
        // list order.
        Set<byte[]> encodedObjects = new LinkedHashSet<byte[]>(); //preserve order
        for (BaseASNWrapper object : objects) {
            encodedObjects.add(object.getEncoded());
        }
        return encodedObjects;
    }

    private Set<byte[]> encodeOcspResponses(List<EOCSPResponse> ocspResponses)
    {
        // Each full response is unwrapped to its basic response before encoding, so the DSS
        // receives basic-response encodings.
        Set<byte[]> encodedOcspResponses = new LinkedHashSet<byte[]>();
        for (EOCSPResponse ocsp : ocspResponses) {
            EBasicOCSPResponse response = ocsp.getBasicOCSPResponse();
            byte[] encoded = response.getEncoded();
            encodedOcspResponses.add(encoded);
        }
        return encodedOcspResponses;
    }

    public String addSignatureTimestamp(PAdESSignature padesSignature) throws SignatureException
    {
        // This adds a separate document timestamp field through addDocumentTimestamp, not an
        // attribute inside the existing signature.
        return addDocumentTimestamp(padesSignature, null);
    }

}
