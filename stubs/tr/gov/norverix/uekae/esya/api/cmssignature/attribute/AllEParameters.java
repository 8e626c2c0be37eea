// Stand-in for the signature API: the keys of the signature parameters.
package tr.gov.norverix.uekae.esya.api.cmssignature.attribute;

public class AllEParameters
{
    public static final String P_CERT_VALIDATION_POLICIES = "P_CERT_VALIDATION_POLICIES";
    public static final String P_GRACE_PERIOD = "P_GRACE_PERIOD";
    public static final String P_REVOCINFO_PERIOD = "P_REVOCINFO_PERIOD";
    public static final String P_IGNORE_GRACE = "P_IGNORE_GRACE";
}
