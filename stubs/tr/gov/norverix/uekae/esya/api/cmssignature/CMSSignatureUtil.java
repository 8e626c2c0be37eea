// Stand-in for the signature API: CMS helpers.
package tr.gov.norverix.uekae.esya.api.cmssignature;

import org.bouncycastle.cert.ocsp.OCSPRespBuilder;

import tr.gov.norverix.uekae.esya.api.asn.ocsp.EBasicOCSPResponse;
import tr.gov.norverix.uekae.esya.api.asn.ocsp.EOCSPResponse;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;

public class CMSSignatureUtil
{
    public static EOCSPResponse convertBasicOCSPRespToOCSPResp(EBasicOCSPResponse basic)
    {
        try {
            return new EOCSPResponse(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic.getObject()).getEncoded());
        }
        catch (Exception e) {
            throw new SignatureRuntimeException(e);
        }
    }
}
