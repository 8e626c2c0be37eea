// Stand-in for the signature API: a container of signatures.
package tr.gov.norverix.uekae.esya.api.signature;

import java.io.OutputStream;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;

public interface SignatureContainer
{
    Signature createSignature(ECertificate certificate);

    List<Signature> getSignatures();

    ContainerValidationResult verifyAll();

    Context getContext();

    void write(OutputStream out) throws SignatureException;

    Object getUnderlyingObject();
}
