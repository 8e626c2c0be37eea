/*
 * Wraps one PDF signature field, or one document timestamp, around an inner CMS signature. Policy,
 * content, algorithm and signer questions go to that inner signature; time and level questions are
 * answered from PDF data and the container. There are two construction paths. The certificate path
 * is for a new signature: sign() embeds it through an external container and then swaps the reader
 * to the signed output file. The other path wraps a signature already read from the document,
 * together with its field dictionary and its index in the container's list. Time lookups walk that
 * list by index, so later entries such as document timestamps supply an earlier signature's times.
 * The reader is shared state: sign() and updatePdfReader replace it, while getSecurityStore and
 * getTempFile read whatever reader is current.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.pkixtsp.ETSTInfo;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.crypto.alg.Algorithm;
import tr.gov.norverix.uekae.esya.api.pades.core.DocSecurityStore;
import tr.gov.norverix.uekae.esya.api.pades.core.ExternalSignatureImpl;
import tr.gov.norverix.uekae.esya.api.pades.core.PadesSignatureUpgrader;
import tr.gov.norverix.uekae.esya.api.pades.util.PAdESUtil;
import tr.gov.norverix.uekae.esya.api.pades.validation.PadesSignatureValidator;
import tr.gov.norverix.uekae.esya.api.signature.NotSupportedException;
import tr.gov.norverix.uekae.esya.api.signature.Signable;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFactory;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFormat;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult;
import tr.gov.norverix.uekae.esya.api.signature.attribute.CertValidationReferences;
import tr.gov.norverix.uekae.esya.api.signature.attribute.CertValidationValues;
import tr.gov.norverix.uekae.esya.api.signature.attribute.SignaturePolicyIdentifier;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampInfo;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;
import tr.gov.norverix.uekae.esya.api.signature.impl.TimestampInfoImp;

/**
 * PAdESSignature is wrapper class for {@link Signature} and PDF Signature
 *
 *
 * @see Signature
 */
public class PAdESSignature implements Signature {

    // XOR key used for the encoded message strings below
    private static final int[] STRING_KEY = {71, 16, 2, 67, 115};
    // messages are kept encoded and decoded once at class load
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static Logger logger = LoggerFactory.getLogger(PAdESSignature.class);
    private Signature signature;
    private PAdESContainer container;
    private ECertificate signerCertificate;
    protected PdfReader reader;
    private AcroFields acroFields;
    private PdfDictionary signatureDictionary;
    /**
     * Position of this signature in container.getSignatures(). isLastSignature compares it with
     * the list size, and the time lookups use index + 1 to reach the next entry.
     */
    private int signatureIndex;
    /**
     * True when the wrapped CMS is a document timestamp token. In that case the constructor fills
     * tstInfo, and every time getter returns that token's time first.
     */
    private boolean timestamp;
    protected VisibleSignature visibleSignature;
    protected Calendar signingTime;
    /**
     * Stays null until updatePdfReader runs, which sign() does. getTempFile reads this file when
     * it is set and otherwise reads the reader's own bytes.
     */
    private File tempFile;
    protected String pdfFieldName;
    private ETSTInfo tstInfo;

    /**
     * XORs each character with the key entry at the same index modulo the key length, so the key
     * repeats over longer input, and interns the result. It runs during static initialisation of
     * STRINGS, which works only because STRING_KEY is declared, and so initialised, earlier in the
     * class.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Path for a signature still to be created. The inner CAdES signature is built from the
     * container's context and the given certificate. acroFields and signatureDictionary stay null,
     * so getSigningTimeAttrFromM returns null, and tstInfo stays unset.
     */
    public PAdESSignature(PAdESContainer container, PdfReader reader, ECertificate signerCertificate, int signatureIndex) {
        this.reader = reader;
        this.signerCertificate = signerCertificate;
        this.signatureIndex = signatureIndex;
        this.container = container;

        //Adding pkcs7 as underlying object
        this.signature = SignatureFactory.createContainer(SignatureFormat.CAdES, container.getContext()).createSignature(signerCertificate);
        timestamp = false;
    }

    /**
     * Path for a signature read from the PDF. Only the first signature of pkcs7Container becomes
     * the inner signature, and index must match this object's position in the container for the
     * sibling lookups to work.
     */
    public PAdESSignature(String fieldname, PdfReader reader, AcroFields acroFields, PdfDictionary signatureDictionary,
                             PAdESContainer container, SignatureContainer pkcs7Container, int index, boolean timestamp) {
        // The flag is read once on entry, so whether this object is counted depends on its value
        // when construction starts.
        boolean countingEnabled = PAdESContainer.forceFlag;
        this.pdfFieldName = fieldname;
        this.reader = reader;
        this.container = container;
        //Adding pkcs7 signature as underlying object
        this.signature = pkcs7Container.getSignatures().get(0);
        this.acroFields = acroFields;
        this.signatureDictionary = signatureDictionary;
        this.signatureIndex = index;
        this.timestamp = timestamp;
        logger.debug(STRINGS[2], signature.getSigningTime());
        if (timestamp){
            try {
                BaseSignedData bs = (BaseSignedData) pkcs7Container.getUnderlyingObject();
                // An RFC 3161 token's signed data encapsulates its TSTInfo. Any parse or cast
                // failure here aborts construction with a SignatureRuntimeException, so a
                // timestamp object never exists without tstInfo.
                tstInfo = new ETSTInfo(bs.getSignedData().getEncapsulatedContentInfo().getContent());
                logger.debug(STRINGS[1], tstInfo.getTime().getTime());
            } catch (Exception e) {
                throw new SignatureRuntimeException(e);
            }
        }
        // counts created signatures while the container flag is set
        if (countingEnabled)
            signatureCount++;
    }

    public Signature getInternalSignature() {
        return signature;
    }

    public void setSigningTime(Calendar time) {
        this.signingTime = time;
    }

    /**
     * Precedence runs from document timestamp time, to the first CMS signature timestamp, to the
     * dictionary M entry, to the CMS signing-time attribute, and last to the value from
     * setSigningTime. For example, with no timestamps and no M entry but a CMS signing time, that
     * CMS time is returned and the value set by hand is ignored.
     */
    @Override
    public Calendar getSigningTime() {
        if (isTimestamp())
            return tstInfo.getTime();
        List<TimestampInfo> signatureTimestamps = signature.getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP);
        if (signatureTimestamps != null && signatureTimestamps.size() > 0) {
            return signatureTimestamps.get(0).getTSTInfo().getTime();
        } else {
            // try getting time attribute from the signature dictionary M entry
            Calendar c = getSigningTimeAttrFromM();
            if (c != null) {
                return c;
            }
            c = getSigningTimeAttrFromCMS();
            if (c != null)
                return c;
        }
        return signingTime;
    }

    @Override
    public void setSignaturePolicy(SignaturePolicyIdentifier aPolicyID) {
        signature.setSignaturePolicy(aPolicyID);
    }

    @Override
    public SignaturePolicyIdentifier getSignaturePolicy() {
        return signature.getSignaturePolicy();
    }

    /**
     * Returns an empty list at BES/EPES level. Both cases read the container's first signature,
     * not this one, and cast every container entry to PAdESSignature. Types other than the two
     * handled cases fall out of the switch and get an empty list. Any exception, including the
     * runtime exception thrown when no signature timestamp is found, is wrapped again in a new
     * SignatureRuntimeException.
     */
    @Override
    public List<TimestampInfo> getTimestampInfo(TimestampType aType) {
        if ((getSignatureType() == SignatureType.ES_BES)
                || (getSignatureType() == SignatureType.ES_EPES)) {
            return Collections.emptyList();
        }
        List<TimestampInfo> timestampInfoList = new ArrayList<TimestampInfo>();
        List<TimestampInfo> timestampInfoListCMS;
        try {
            switch (aType) {
                case SIGNATURE_TIMESTAMP: {
                    //check if signature timestamp is stored in CMS level
                    Signature esig = (Signature) container.getSignatures().get(0).getUnderlyingObject();
                    timestampInfoListCMS = esig.getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP);
                    if (timestampInfoListCMS != null && timestampInfoListCMS.size() > 0) {
                        return timestampInfoListCMS;
                    }
                    // If the CMS carries no signature timestamp, the first document timestamp in
                    // container order takes that role, and only that one is returned.
                    for (Signature ets : container.getSignatures()) {
                        PAdESSignature ps = (PAdESSignature) ets;
                        if (ps.isTimestamp()) {
                            BaseSignedData sd = (BaseSignedData) ((Signature) ps.getUnderlyingObject()).getUnderlyingObject();
                            TimestampInfoImp timestampInfo = new TimestampInfoImp(TimestampType.SIGNATURE_TIMESTAMP, sd.getSignedData(), ps.getTstInfo());
                            timestampInfoList.add(timestampInfo);
                            return timestampInfoList;
                        }
                    }
                    throw new SignatureRuntimeException(STRINGS[4]);
                }
                // Collects every document timestamp in container order. For example, with
                // [sig(BES), ts1, ts2] the signature-timestamp case yields ts1 and this case
                // yields [ts2].
                case ARCHIVE_TIMESTAMP: {
                    for (Signature ets : container.getSignatures()) {
                        PAdESSignature ps = (PAdESSignature) ets;
                        if (ps.isTimestamp()) {
                            BaseSignedData sd = (BaseSignedData) ((Signature) ps.getUnderlyingObject()).getUnderlyingObject();
                            TimestampInfoImp timestampInfo = new TimestampInfoImp(TimestampType.ARCHIVE_TIMESTAMP, sd.getSignedData(), ps.getTstInfo());
                            timestampInfoList.add(timestampInfo);
                        }
                    }
                    Signature esig = (Signature) container.getSignatures().get(0).getUnderlyingObject();
                    SignatureType st = esig.getSignatureType();
                    //if the CMS signature has no signature timestamp,
                    // first document timestamp is the signature timestamp (we exclude this)
                    if ((st == SignatureType.ES_BES) || (st == SignatureType.ES_EPES)) {
                        if (timestampInfoList.size() > 0) {
                            // remove signature time stamp too
                            return timestampInfoList.subList(1, timestampInfoList.size());
                        } else
                            return timestampInfoList;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            throw new SignatureRuntimeException(e);
        }
        return timestampInfoList;
    }

    /**
     * @return List<TimestampInfo> List of all timestamps such as SIGNATURE & ARCHIVE
     */
    public List<TimestampInfo> getAllTimestampInfos() {
        List<TimestampInfo> list = new ArrayList<TimestampInfo>();
        list.addAll(getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP));
        list.addAll(getTimestampInfo(TimestampType.ARCHIVE_TIMESTAMP));
        return list;
    }

    public CertValidationReferences getCertValidationReferences() {
        return null;
    }

    /**
     * Builds the values from the catalog's DSS dictionary of the current reader. OCSP entries are
     * unwrapped to their basic responses. The result is null when no DSS exists.
     */
    public CertValidationValues getCertValidationValues() {
        // read validation data from the DSS dictionary
        DocSecurityStore dss = getSecurityStore();
        CertValidationValues cvv = null;
        if (dss != null) {
            List basicRespArrayList = new ArrayList();
            for(EOCSPResponse resp: dss.getOCSPResponses()) {
                basicRespArrayList.add(resp.getBasicOCSPResponse());
            }
            cvv = new CertValidationValues(dss.getCertificates(), dss.getCRLs(), basicRespArrayList);
        }
        return cvv;
    }

    public Signature createCounterSignature(ECertificate signerCertificate)
            throws SignatureException {
        throw new NotSupportedException();
    }

    public List<Signature> getCounterSignatures() {
        return Collections.emptyList();
    }

    public void detachFromParent() throws SignatureException {
        throw new NotSupportedException();
    }

    /**
     * Only detached content is accepted. It is handed to the inner signature with includeContent
     * false.
     */
    @Override
    public void addContent(Signable aData, boolean includeContent) throws SignatureException {
        if (includeContent) {
            throw new NotSupportedException(STRINGS[3]);
        }
        signature.addContent(aData, false);
    }

    @Override
    public List<Signable> getContents() throws SignatureException {
        return signature.getContents();
    }

    @Override
    public Algorithm getSignatureAlg() {
        return signature.getSignatureAlg();
    }

    /**
     * First builds the appearance, using the optional sign date and the visible-signature
     * settings. The field name is captured before signing so that getPdfFieldName is valid
     * afterwards. 8192 is the space iText reserves for the signature container. Reloading the
     * reader from the appearance's temp file makes later DSS, upgrade and stream calls see the
     * signed PDF. Any failure is rethrown as SignatureException.
     */
    @Override
    public void sign(BaseSigner cryptoSigner) throws SignatureException {
        try {
            ExternalSignatureImpl signer = new ExternalSignatureImpl(signature, cryptoSigner,container.getContext());

            PdfSignatureAppearance appearance = PAdESUtil.createAppearence(reader, visibleSignature);

            if (signingTime != null) {
                appearance.setSignDate(signingTime);
            }
            this.pdfFieldName = appearance.getFieldName();
            MakeSignature.signExternalContainer(appearance, signer, 8192);
            updatePdfReader(appearance.getTempFile());
        } catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    public static int signatureCount =0;

    /**
     * Upgrading is refused unless this is the container's last signature. The upgrader receives
     * the level computed by getSignatureType as the starting level.
     */
    @Override
    public void upgrade(SignatureType sigType) throws SignatureException {
        if (!isLastSignature()) {
            throw new NotSupportedException(STRINGS[0]);
        }
        PadesSignatureUpgrader upgrader = new PadesSignatureUpgrader();
        SignatureType type = this.getSignatureType();
        upgrader.upgrade(this, type, sigType);
    }

    @Override
    public SignatureValidationResult verify() throws SignatureException {
        PadesSignatureValidator pv = new PadesSignatureValidator();
        return pv.verify(this);
    }

    /**
     * Delegates to upgrade, so the same last-signature rule applies.
     */
    public void addArchiveTimestamp() throws SignatureException {
        upgrade(SignatureType.ES_A);
    }

    /**
     * A document-level result other than BES/EPES wins outright. Otherwise any CMS level above
     * BES/EPES is reported as ES_T. For example, a BES document whose CMS is ES_T or higher
     * reports ES_T, and a BES document with a BES CMS reports BES.
     */
    @Override
    public SignatureType getSignatureType() {
        SignatureType docType = container.getDocumentSignatureType();
        if ((docType != SignatureType.ES_BES) && (docType != SignatureType.ES_EPES))
            return docType;
        // has level of simple cms signature
        SignatureType cmsType = signature.getSignatureType();
        if ((cmsType == SignatureType.ES_BES) || (cmsType == SignatureType.ES_EPES))
            return docType;
        else
            return SignatureType.ES_T;
    }

    public SignatureFormat getSignatureFormat() {
        return SignatureFormat.PAdES;
    }

    /**
     * The certificate given at construction takes precedence. Parsed signatures have none, so they
     * fall back to the inner signature's certificate.
     */
    @Override
    public ECertificate getSignerCertificate() {
        if (signerCertificate != null)
            return signerCertificate;
        else
            return signature.getSignerCertificate();
    }

    @Override
    public SignatureContainer getContainer() {
        return container;
    }

    public String getPdfFieldName() {
        return pdfFieldName;
    }

    /**
     * Set only for document timestamps, so it is null whenever isTimestamp is false.
     */
    ETSTInfo getTstInfo() {
        return tstInfo;
    }

    @Override
    public Object getUnderlyingObject() {
        return signature;
    }

    public void setVisibleSignature(VisibleSignature visibleSignature) {
        this.visibleSignature = visibleSignature;
    }

    public PdfReader getPdfReader() {
        return reader;
    }

    /**
     * Opens a new reader on the file and remembers the file so that getTempFile returns its bytes
     * from then on.
     */
    public PdfReader updatePdfReader(File tempFile) throws SignatureException {
        try {
            this.tempFile = tempFile;
            reader = new PdfReader(tempFile.getPath());
        } catch (Exception e) {
            throw new SignatureException(e);
        }
        return reader;
    }

    /**
     * Reads the catalog of the current reader, so DSS data added by a sign or upgrade that
     * replaced the reader is visible. Returns null when the catalog has no DSS entry.
     */
    public DocSecurityStore getSecurityStore() {
        PdfDictionary dss = getPdfReader().getCatalog().getAsDict(PdfName.DSS);
        if (dss == null)
            return null;
        return new DocSecurityStore(dss);
    }

    /**
     * Returns the current PDF content as a stream.
     *
     * @return InputStream
     * @throws SignatureException
     */
    public InputStream getTempFile() throws SignatureException {
        InputStream in;
        try {
            if (tempFile == null) {
                RandomAccessFileOrArray rf = reader.getSafeFile().createView();
                byte[] input = new byte[(int) rf.length()];
                rf.readFully(input);
                return new ByteArrayInputStream(input);
            } else {
                in = new FileInputStream(tempFile);
            }
        } catch (Exception e) {
            throw new SignatureException(e);
        }
        return in;
    }

    /**
     * Checks if signature is a timestamp or not.
     *
     * @return
     */
    public boolean isTimestamp() {
        return timestamp;
    }


    /**
     * Checks if signature is last signature in  signaturefields
     *
     * @return
     */
    public boolean isLastSignature() {
        int lastIndex = container.getSignatures().size() - 1;
        return lastIndex == signatureIndex;
    }

    /**
     * The null check on acroFields guards a signatureDictionary read because both are set
     * together, only by the parsing constructor. The result is null when there is no M entry.
     */
    public Calendar getSigningTimeAttrFromM() {
        if (acroFields != null) {
            PdfString ds = signatureDictionary.getAsString(PdfName.M);
            if (ds != null) {
                return PdfDate.decode(ds.toString());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Calendar getSigningTimeAttrFromCMS() {
        return signature.getSigningTime();
    }

    /**
     * Moves forward through the next entries until one is a document timestamp or the list ends.
     * For example, in [sig0, sig1, ts2], sig0 asks sig1, sig1 asks ts2, and ts2 returns its own
     * time.
     */
    public Calendar getDocTimeStampTime() {
        if (timestamp)
            return tstInfo.getTime();
        if (!isLastSignature()) {
            PAdESSignature ps = (PAdESSignature) container.getSignatures().get(signatureIndex + 1);
            return ps.getDocTimeStampTime();
        }
        return null;
    }

    /**
     * Like getDocTimeStampTime, but each visited entry's own CMS signature timestamp also counts.
     * For example, in [sig0, sig1 carrying a CMS timestamp], sig0 returns sig1's timestamp time.
     */
    public Calendar getTimeStampTime() {
        if (timestamp)
            return tstInfo.getTime();
        List<TimestampInfo> signatureTimestamps = signature.getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP);
        if (signatureTimestamps != null && signatureTimestamps.size() > 0) {
            return signatureTimestamps.get(0).getTSTInfo().getTime();
        }
        if (!isLastSignature()) {
            PAdESSignature ps = (PAdESSignature) container.getSignatures().get(signatureIndex + 1);
            return ps.getTimeStampTime();
        }
        return null;
    }

    /**
     * Uses only the signing-time attributes, M before CMS. Unlike getSigningTime, it ignores
     * timestamps and the value from setSigningTime.
     */
    public Calendar getSigningTimeAttrTime() {
        Calendar c = getSigningTimeAttrFromM();
        if (c == null)
            c = getSigningTimeAttrFromCMS();
        return c;
    }

}
