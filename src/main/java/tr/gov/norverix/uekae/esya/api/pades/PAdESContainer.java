/*
 * Wraps a PDF as a signature container. `read` parses the PDF with iText and turns each signature
 * field into a PAdESSignature backed by a CAdES container parsed from the field's Contents.
 * `createSignature` appends new signatures, each opened on the temp output of the one before, so
 * they build up in order. Read and created signatures share the rootSignatures list. `write`
 * copies the last signature's temp output, so at least one signature must exist. `read` clones the
 * context for each signature, so a context must be set before it is called.
 */
package tr.gov.norverix.uekae.esya.api.pades;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.util.StreamUtil;
import tr.gov.norverix.uekae.esya.api.pades.core.DocSecurityStore;
import tr.gov.norverix.uekae.esya.api.pades.util.PAdESUtil;
import tr.gov.norverix.uekae.esya.api.signature.ContainerValidationResult;
import tr.gov.norverix.uekae.esya.api.signature.Context;
import tr.gov.norverix.uekae.esya.api.signature.NotSupportedException;
import tr.gov.norverix.uekae.esya.api.signature.Signable;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFactory;
import tr.gov.norverix.uekae.esya.api.signature.SignatureFormat;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.impl.AbstractSignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.sigpackage.SignaturePackage;

public class PAdESContainer extends AbstractSignatureContainer {
	
	private static Logger logger = LoggerFactory.getLogger(PAdESContainer.class);
	
	private Context context;
	
	/**
	 * Set by read. createSignature uses it only while rootSignatures is empty, as the base for the
	 * first new signature.
	 */
	protected PdfReader reader;
	
	private static final int headerLength = 5;

	/**
	 * Leading bytes that isSignatureContainer compares the stream against.
	 */
	private static final byte[] signatureHeader = new byte[]{0x25, 0x50, 0x44, 0x46, 0x2D};

	public static boolean forceFlag = false;
	
	public PAdESContainer() {
		
	}
	
	public PAdESContainer(Context context) {
		this.context = context;
	}
			
	@Override
	public Signature createSignature(ECertificate certificate) {
		try {

			// Each new signature is opened on the temp output of the last signature, so earlier
			// signatures stay in the new document. Its index is the count before adding it, e.g. 0
			// for the first.
			PdfReader r = reader;
			if(rootSignatures.size() > 0){
				PAdESSignature lastSignature = (PAdESSignature)rootSignatures.get(rootSignatures.size() - 1);
				InputStream tmp = lastSignature.getTempFile();
				r = new PdfReader(tmp);
			}
			PAdESSignature padesSignature = new PAdESSignature(this, r, certificate, rootSignatures.size());
			rootSignatures.add(padesSignature);
			return padesSignature;
		} catch (Exception e) {
			throw new SignatureRuntimeException(e);
		}
	}
	
	public void addExternalSignature(Signature signature) throws SignatureException {
		throw new NotSupportedException();
		
	}

	@Override
	public List<Signature> getSignatures() {
		return rootSignatures;
	}

	public SignatureFormat getSignatureFormat() {
		return SignatureFormat.PAdES;
	}
	
	public SignaturePackage getPackage() {
		return null;
	}

	@Override
	public ContainerValidationResult verifyAll() {
		return super.verifyAll();
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}

	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * Reads up to headerLength bytes and compares them in order with signatureHeader. The first
	 * mismatch returns false. The loop returns true as soon as j reaches the last header index, so
	 * the final header byte is not itself compared.
	 */
	public boolean isSignatureContainer(InputStream inputStream)
	throws SignatureException {
		try {
			byte[] bytes = new byte[headerLength];
			inputStream.read(bytes, 0, headerLength);
			int j = 0;
			for (byte b : bytes) {
				if (j == signatureHeader.length - 1) {
					return true;
				}
				if (b != signatureHeader[j]) {
					return false;
				}
				j++;
			}
		} catch (Exception e) {
			throw new SignatureException(e);
		}
		return false;
	}

	public void detachSignature(Signature signature) throws SignatureException {
		throw new NotSupportedException();
	}

	public void read(InputStream inputStream) throws SignatureException {
		try{
			reader = new PdfReader(inputStream);
			
			AcroFields acroFields = reader.getAcroFields();
			List<String> signatureNames = acroFields.getSignatureNames();
			for (String signatureName : signatureNames) {
				PdfDictionary signatureDictionary = acroFields.getSignatureDictionary(signatureName);
				
				// Named signature fields without a dictionary are skipped instead of failing.
				if (signatureDictionary == null) {
					continue;
				}
				
				PdfName subFilter = signatureDictionary.getAsName(PdfName.SUBFILTER);
				PdfString pdfStringSignatureData = signatureDictionary.getAsString(PdfName.CONTENTS);
				byte[] signatureData = pdfStringSignatureData.getOriginalBytes();
				logger.debug(logMessages[1], signatureName);
				logger.debug(logMessages[3], subFilter.toString());

				// Only the RFC 3161 subfilter marks a signature as a document timestamp; the
				// detached flag is only logged.
				boolean isTimeStamp = PdfName.ETSI_RFC3161.equals(subFilter);
				boolean isDetached = PdfName.ETSI_CADES_DETACHED.equals(subFilter);
				logger.debug(logMessages[2], isDetached);
				logger.debug(logMessages[0], isTimeStamp);
				// Each signature gets its own clone, so setting its signed data does not touch the
				// shared context. A null context throws here.
				Context newContext = context.clone();
				Signable signed = PAdESUtil.getSignable(reader, signatureDictionary);
				newContext.setData(signed);
				SignatureContainer cmsContainer = SignatureFactory.readContainer(SignatureFormat.CAdES,new ByteArrayInputStream(signatureData),newContext);
				// The index is the field's position in signatureNames.
				PAdESSignature padesSignature = new PAdESSignature(signatureName, reader, acroFields, signatureDictionary, this, cmsContainer, signatureNames.indexOf(signatureName), isTimeStamp);
				DocSecurityStore docSecurityStore = padesSignature.getSecurityStore();
				if (docSecurityStore != null) {
                    logger.debug (docSecurityStore.toStringInternal());
                }
                rootSignatures.add(padesSignature);
			}
		} catch (IOException e) {
			throw new SignatureException(e);
		}		
	}

	SignatureType getDocumentSignatureType() {

		// Walks the signatures in order, starting from ES_BES. A timestamp, or a CAdES level above
		// BES/EPES, gives ES_T, or ES_XL if that signature has a security store. A timestamp seen
		// while at ES_T gives ES_XL, and one seen at ES_XL returns ES_A at once. Example with no
		// stores: a BES signature followed by three timestamps goes ES_BES, ES_T, ES_XL, then
		// ES_A.
		SignatureType signatureType = SignatureType.ES_BES;
		
		for (int i = 0; i < rootSignatures.size(); i++) {

			PAdESSignature signature = (PAdESSignature) rootSignatures.get(i);

			Signature cadesS = (Signature) signature.getUnderlyingObject();
			SignatureType cadesSigType = cadesS.getSignatureType();
			if ((signatureType == SignatureType.ES_XL)
					&& (signature.isTimestamp()))
				return SignatureType.ES_A;
			if ((signatureType == SignatureType.ES_T) && (signature.isTimestamp())) {
				signatureType = SignatureType.ES_XL;
				continue;
			}
			if ((signature.isTimestamp()) || 
                      !(cadesSigType == SignatureType.ES_BES || cadesSigType == SignatureType.ES_EPES)) {
				signatureType = SignatureType.ES_T;
				if (signature.getSecurityStore() != null) {
					signatureType = SignatureType.ES_XL;
				}
			}
		}
		return signatureType;
	}

	@Override
	public void write(OutputStream outputStream) throws SignatureException {
		try{
			// With no signatures, get(-1) throws, and the error is rethrown as SignatureException.
			PAdESSignature lastSignature = (PAdESSignature)rootSignatures.get(rootSignatures.size() - 1);
			InputStream tmp = lastSignature.getTempFile();
			StreamUtil.copy(tmp, outputStream);
		} catch (Exception e) {
			throw new SignatureException(e);
		}
	}

	@Override
	public Object getUnderlyingObject() {
		return this;
	}
	
	private static final String[] logMessages = { 
            "",
            "",
            "",
            ""
    };

}
