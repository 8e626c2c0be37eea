// Stand-in for the signature API: an OCSP response.
package tr.gov.norverix.uekae.esya.api.asn.ocsp;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;

public class EOCSPResponse extends BaseASNWrapper
{
    private final int responseStatus;
    private final EBasicOCSPResponse basicResponse;

    public EOCSPResponse(byte[] encoded) throws IOException, OCSPException
    {
        super(encoded);
        OCSPResp response = new OCSPResp(encoded);
        responseStatus = response.getStatus();
        Object basic = response.getResponseObject();
        basicResponse = basic == null ? null : new EBasicOCSPResponse((BasicOCSPResp) basic);
    }

    public int getResponseStatus()
    {
        return responseStatus;
    }

    public EBasicOCSPResponse getBasicOCSPResponse()
    {
        return basicResponse;
    }

    public ESingleResponse getSingleResponse()
    {
        return new ESingleResponse(basicResponse.getObject().getResponses()[0]);
    }
}
