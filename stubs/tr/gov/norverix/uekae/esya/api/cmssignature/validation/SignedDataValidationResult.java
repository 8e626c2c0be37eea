// Stand-in for the signature API: the result of a SignedData validation.
package tr.gov.norverix.uekae.esya.api.cmssignature.validation;

public class SignedDataValidationResult
{
    private final SignedData_Status status;

    public SignedDataValidationResult(SignedData_Status status)
    {
        this.status = status;
    }

    public SignedData_Status getSDStatus()
    {
        return status;
    }
}
