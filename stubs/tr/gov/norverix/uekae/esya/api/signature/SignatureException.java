// Stand-in for the signature API: a signature error.
package tr.gov.norverix.uekae.esya.api.signature;

public class SignatureException extends Exception
{
    public SignatureException()
    {
    }

    public SignatureException(String message)
    {
        super(message);
    }

    public SignatureException(Throwable cause)
    {
        super(cause);
    }
}
