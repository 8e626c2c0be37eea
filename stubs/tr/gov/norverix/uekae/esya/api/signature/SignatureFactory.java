// Stand-in for the signature API: makes and reads CMS (CAdES) containers.
package tr.gov.norverix.uekae.esya.api.signature;

import java.io.InputStream;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;

public class SignatureFactory
{
    public static SignatureContainer createContainer(SignatureFormat format, Context context)
    {
        return new BaseSignedData(context, null);
    }

    // a detached signature is read over the context's data
    public static SignatureContainer readContainer(SignatureFormat format, InputStream in, Context context)
            throws SignatureException
    {
        try {
            byte[] encoded = in.readAllBytes();
            CMSSignedData signedData = new CMSSignedData(encoded);
            if (signedData.getSignedContent() == null)
                signedData = new CMSSignedData(new CMSProcessableByteArray(context.getData().getContent()), encoded);
            return new BaseSignedData(context, signedData);
        }
        catch (Exception e) {
            throw new SignatureException(e);
        }
    }
}
