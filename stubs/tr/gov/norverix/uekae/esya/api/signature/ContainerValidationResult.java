// Stand-in for the signature API: the results of verifying every signature of a container.
package tr.gov.norverix.uekae.esya.api.signature;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContainerValidationResult
{
    private final Map<Signature, SignatureValidationResult> results = new LinkedHashMap<Signature, SignatureValidationResult>();

    public Map<Signature, SignatureValidationResult> getResults()
    {
        return results;
    }

    public boolean isValid()
    {
        return results.values().stream().allMatch(SignatureValidationResult::isValid);
    }
}
