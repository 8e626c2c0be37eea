// Stand-in for the signature API: the signature parameters of a context.
package tr.gov.norverix.uekae.esya.api.cmssignature.provider;

import java.util.HashMap;
import java.util.Map;

import tr.gov.norverix.uekae.esya.api.cmssignature.attribute.AllEParameters;
import tr.gov.norverix.uekae.esya.api.signature.Context;

public class CMSSigProviderUtil
{
    public static Map<String, Object> toSignatureParameters(Context context)
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(AllEParameters.P_CERT_VALIDATION_POLICIES, context.getConfig().getCertificateValidationPolicies());
        return params;
    }
}
