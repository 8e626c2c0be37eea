// Stand-in for the signature API: an ASN.1 object kept with its DER encoding, equal by encoding.
package tr.gov.norverix.uekae.esya.api.asn;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseASNWrapper
{
    private final byte[] encoded;

    protected BaseASNWrapper(byte[] encoded)
    {
        this.encoded = encoded;
    }

    public byte[] getEncoded()
    {
        return encoded.clone();
    }

    public static Calendar toCalendar(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Override
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass() && Arrays.equals(encoded, ((BaseASNWrapper) o).encoded);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(encoded);
    }
}
