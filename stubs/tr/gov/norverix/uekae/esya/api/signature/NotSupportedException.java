// Stand-in for the signature API: an operation that is not supported.
package tr.gov.norverix.uekae.esya.api.signature;

public class NotSupportedException extends SignatureException
{
    public NotSupportedException()
    {
    }

    public NotSupportedException(String message)
    {
        super(message);
    }
}
