// Stand-in for the signature API: the result of verifying one signature.
package tr.gov.norverix.uekae.esya.api.signature;

public class SignatureValidationResult
{
    private final boolean valid;
    private final String message;

    public SignatureValidationResult(boolean valid, String message)
    {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid()
    {
        return valid;
    }

    @Override
    public String toString()
    {
        return message;
    }
}
