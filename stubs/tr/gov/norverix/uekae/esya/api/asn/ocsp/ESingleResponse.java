// Stand-in for the signature API: the status of one certificate in an OCSP response.
package tr.gov.norverix.uekae.esya.api.asn.ocsp;

import java.util.Calendar;

import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.SingleResp;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;

public class ESingleResponse
{
    private final SingleResp response;

    public ESingleResponse(SingleResp response)
    {
        this.response = response;
    }

    public Calendar getThisUpdate()
    {
        return BaseASNWrapper.toCalendar(response.getThisUpdate());
    }

    public CertificateID getCertID()
    {
        return response.getCertID();
    }
}
