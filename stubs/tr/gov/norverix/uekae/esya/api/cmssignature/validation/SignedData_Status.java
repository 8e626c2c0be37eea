// Stand-in for the signature API: SignedData validation statuses.
package tr.gov.norverix.uekae.esya.api.cmssignature.validation;

public enum SignedData_Status
{
    ALL_VALID, NOT_ALL_VALID
}
