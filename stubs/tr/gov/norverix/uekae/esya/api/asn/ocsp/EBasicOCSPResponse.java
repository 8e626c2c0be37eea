// Stand-in for the signature API: a basic OCSP response.
package tr.gov.norverix.uekae.esya.api.asn.ocsp;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;

public class EBasicOCSPResponse extends BaseASNWrapper
{
    private final BasicOCSPResp response;

    public EBasicOCSPResponse(BasicOCSPResp response) throws IOException
    {
        super(response.getEncoded());
        this.response = response;
    }

    public BasicOCSPResp getObject()
    {
        return response;
    }

    public ECertificate getCertificate(int index)
    {
        try {
            return new ECertificate(new ByteArrayInputStream(response.getCerts()[index].getEncoded()));
        }
        catch (Exception e) {
            throw new SignatureRuntimeException(e);
        }
    }
}
