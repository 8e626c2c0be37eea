// Stand-in for the signature API: the TSTInfo of an RFC 3161 timestamp token.
package tr.gov.norverix.uekae.esya.api.asn.pkixtsp;

import java.text.ParseException;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.tsp.TSTInfo;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;

public class ETSTInfo
{
    private final Calendar time;

    // content: the encapsulated content of the token's SignedData
    public ETSTInfo(ASN1Encodable content) throws ParseException
    {
        TSTInfo tstInfo = TSTInfo.getInstance(ASN1OctetString.getInstance(content).getOctets());
        time = BaseASNWrapper.toCalendar(tstInfo.getGenTime().getDate());
    }

    public Calendar getTime()
    {
        return time;
    }
}
