// Stand-in for the signature API: a CMS SignedData and its signers, the CAdES container.
package tr.gov.norverix.uekae.esya.api.cmssignature.signature;

import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import tr.gov.norverix.uekae.esya.api.asn.cms.ESignedData;
import tr.gov.norverix.uekae.esya.api.asn.pkixtsp.ETSTInfo;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.cmssignature.provider.CMSSignatureImpl;
import tr.gov.norverix.uekae.esya.api.signature.Context;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.impl.AbstractSignatureContainer;

public class BaseSignedData extends AbstractSignatureContainer
{
    private final Context context;
    private CMSSignedData signedData;

    public BaseSignedData(Context context, CMSSignedData signedData)
    {
        this.context = context;
        this.signedData = signedData;
        if (signedData != null)
            for (SignerInformation signerInfo : signedData.getSignerInfos())
                rootSignatures.add(new CMSSignatureImpl(this, signerInfo));
    }

    public CMSSignedData getCMS()
    {
        return signedData;
    }

    public void setCMS(CMSSignedData signedData)
    {
        this.signedData = signedData;
    }

    public ESignedData getSignedData()
    {
        return new ESignedData(SignedData.getInstance(signedData.toASN1Structure().getContent()));
    }

    public ContentInfo getContentInfo()
    {
        return signedData.toASN1Structure();
    }

    // the TSTInfo of a timestamp token
    public ETSTInfo getTSTInfo() throws ParseException
    {
        return new ETSTInfo(getSignedData().getEncapsulatedContentInfo().getContent());
    }

    @Override
    public Signature createSignature(ECertificate certificate)
    {
        Signature signature = new CMSSignatureImpl(this, certificate);
        rootSignatures.add(signature);
        return signature;
    }

    @Override
    public List<Signature> getSignatures()
    {
        return rootSignatures;
    }

    @Override
    public Context getContext()
    {
        return context;
    }

    @Override
    public void write(OutputStream out) throws SignatureException
    {
        try {
            out.write(getContentInfo().getEncoded());
        }
        catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    @Override
    public Object getUnderlyingObject()
    {
        return this;
    }
}
