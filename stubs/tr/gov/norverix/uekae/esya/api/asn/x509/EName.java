// Stand-in for the signature API: a distinguished name.
package tr.gov.norverix.uekae.esya.api.asn.x509;

public class EName
{
    private final String name;

    public EName(String name)
    {
        this.name = name;
    }

    public String stringValue()
    {
        return name;
    }
}
