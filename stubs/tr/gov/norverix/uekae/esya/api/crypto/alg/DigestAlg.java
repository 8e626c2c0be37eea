// Stand-in for the signature API: digest algorithms.
package tr.gov.norverix.uekae.esya.api.crypto.alg;

public enum DigestAlg implements Algorithm
{
    SHA1("SHA-1"), SHA256("SHA-256");

    private final String name;

    DigestAlg(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }
}
