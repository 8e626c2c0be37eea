/*
 * Bridges iText's external signing to the library's CMS signature. iText passes the bytes covered
 * by the signature's byte ranges to sign. That method adds them as detached content, signs them
 * with the stored signer, and returns the encoded ContentInfo for iText to write into the Contents
 * entry. modifySigningDictionary marks the field as a CAdES detached signature.
 */
package tr.gov.norverix.uekae.esya.api.pades.core;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.signature.Context;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.impl.SignableBytes;

public class ExternalSignatureImpl
        implements ExternalSignatureContainer
{
    private Signature cms;
    private BaseSigner signer;

    public ExternalSignatureImpl(Signature cms, BaseSigner signer, Context ctx)
    {
        this.cms = cms;
        this.signer = signer;
    }

    @Override
    public byte[] sign(InputStream data)
            throws GeneralSecurityException
    {
        try {
            // the byte ranges of the PDF are the detached content of the CMS signature
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The whole signed range is buffered in memory because SignableBytes takes a byte
            // array. The stream is read to its end here, so it cannot be read again.
            data.transferTo(content);
            cms.addContent(new SignableBytes(content.toByteArray(), null, null), false);
            cms.sign(signer);
            // The cast requires the underlying object to be a BaseSignedData. A ClassCastException
            // there is wrapped below like any other failure.
            return ((BaseSignedData) cms.getUnderlyingObject()).getContentInfo().getEncoded();
        }
        catch (Exception e) {
            // ExternalSignatureContainer.sign may only throw GeneralSecurityException, so every
            // failure from reading, signing or encoding is wrapped with its cause kept.
            throw new GeneralSecurityException(e);
        }
    }

    @Override
    public void modifySigningDictionary(PdfDictionary signDic)
    {
        signDic.put(PdfName.FILTER, PdfName.ADOBE_PPKLITE);
        signDic.put(PdfName.SUBFILTER, PdfName.ETSI_CADES_DETACHED);
    }
}
