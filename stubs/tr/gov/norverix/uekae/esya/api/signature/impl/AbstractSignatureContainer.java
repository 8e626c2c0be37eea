// Stand-in for the signature API: the signatures of a container, verified one by one.
package tr.gov.norverix.uekae.esya.api.signature.impl;

import java.util.ArrayList;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.signature.ContainerValidationResult;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult;

public abstract class AbstractSignatureContainer implements SignatureContainer
{
    protected List<Signature> rootSignatures = new ArrayList<Signature>();

    @Override
    public ContainerValidationResult verifyAll()
    {
        ContainerValidationResult result = new ContainerValidationResult();
        for (Signature signature : rootSignatures) {
            try {
                result.getResults().put(signature, signature.verify());
            }
            catch (SignatureException e) {
                result.getResults().put(signature, new SignatureValidationResult(false, e.toString()));
            }
        }
        return result;
    }
}
