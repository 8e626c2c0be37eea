// Stand-in for the signature API: a signature in a container.
package tr.gov.norverix.uekae.esya.api.signature;

import java.util.Calendar;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.crypto.alg.Algorithm;
import tr.gov.norverix.uekae.esya.api.signature.attribute.SignaturePolicyIdentifier;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampInfo;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;

public interface Signature
{
    Calendar getSigningTime();

    void setSignaturePolicy(SignaturePolicyIdentifier policyId);

    SignaturePolicyIdentifier getSignaturePolicy();

    List<TimestampInfo> getTimestampInfo(TimestampType type);

    void addContent(Signable data, boolean includeContent) throws SignatureException;

    List<Signable> getContents() throws SignatureException;

    Algorithm getSignatureAlg();

    void sign(BaseSigner signer) throws SignatureException;

    void upgrade(SignatureType type) throws SignatureException;

    SignatureValidationResult verify() throws SignatureException;

    SignatureType getSignatureType();

    ECertificate getSignerCertificate();

    SignatureContainer getContainer();

    Object getUnderlyingObject();
}
