// Stand-in for the signature API: one signer of a CMS SignedData, made and read with BouncyCastle.
package tr.gov.norverix.uekae.esya.api.cmssignature.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

import tr.gov.norverix.uekae.esya.api.asn.BaseASNWrapper;
import tr.gov.norverix.uekae.esya.api.asn.cms.EAttribute;
import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.cmssignature.attribute.AttributeOIDs;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BES;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.norverix.uekae.esya.api.cmssignature.signature.Signer;
import tr.gov.norverix.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.norverix.uekae.esya.api.crypto.alg.Algorithm;
import tr.gov.norverix.uekae.esya.api.signature.NotSupportedException;
import tr.gov.norverix.uekae.esya.api.signature.Signable;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureContainer;
import tr.gov.norverix.uekae.esya.api.signature.SignatureException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult;
import tr.gov.norverix.uekae.esya.api.signature.attribute.SignaturePolicyIdentifier;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampInfo;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;
import tr.gov.norverix.uekae.esya.api.signature.impl.TimestampInfoImp;

public class CMSSignatureImpl implements Signature
{
    private static final String SIGNATURE_ALG = "SHA256withRSA";

    private final BaseSignedData container;
    private final List<Signable> contents = new ArrayList<Signable>();
    private ECertificate signerCertificate;
    private SignerInformation signerInfo;
    private SignaturePolicyIdentifier policy;

    public CMSSignatureImpl(BaseSignedData container, ECertificate signerCertificate)
    {
        this.container = container;
        this.signerCertificate = signerCertificate;
    }

    // a signer read from the container's SignedData; a detached one signs the context's data
    public CMSSignatureImpl(BaseSignedData container, SignerInformation signerInfo)
    {
        this.container = container;
        this.signerInfo = signerInfo;
        if (container.getContext() != null && container.getContext().getData() != null)
            contents.add(container.getContext().getData());
        try {
            X509CertificateHolder holder = (X509CertificateHolder) container.getCMS().getCertificates().getMatches(signerInfo.getSID()).iterator().next();
            signerCertificate = new ECertificate(new ByteArrayInputStream(holder.getEncoded()));
        }
        catch (Exception e) {
            throw new SignatureRuntimeException(e);
        }
        Attribute policyAttribute = signedAttribute(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
        if (policyAttribute != null)
            policy = new SignaturePolicyIdentifier(SignaturePolicyId.getInstance(policyAttribute.getAttrValues().getObjectAt(0)));
    }

    public Signer getSigner()
    {
        return new BES(signerInfo);
    }

    private Attribute signedAttribute(ASN1ObjectIdentifier oid)
    {
        AttributeTable attributes = signerInfo == null ? null : signerInfo.getSignedAttributes();
        return attributes == null ? null : attributes.get(oid);
    }

    @Override
    public Calendar getSigningTime()
    {
        Attribute signingTime = signedAttribute(CMSAttributes.signingTime);
        if (signingTime == null)
            return null;
        return BaseASNWrapper.toCalendar(Time.getInstance(signingTime.getAttrValues().getObjectAt(0)).getDate());
    }

    @Override
    public void setSignaturePolicy(SignaturePolicyIdentifier policyId)
    {
        policy = policyId;
    }

    @Override
    public SignaturePolicyIdentifier getSignaturePolicy()
    {
        return policy;
    }

    // the signature timestamps in the signer's unsigned attributes
    @Override
    public List<TimestampInfo> getTimestampInfo(TimestampType type)
    {
        List<TimestampInfo> infos = new ArrayList<TimestampInfo>();
        if (type != TimestampType.SIGNATURE_TIMESTAMP)
            return infos;
        try {
            for (EAttribute attribute : getSigner().getUnsignedAttribute(AttributeOIDs.id_aa_signatureTimeStampToken)) {
                BaseSignedData token = new BaseSignedData(null, new CMSSignedData(ContentInfo.getInstance(attribute.getObject().getAttrValues().getObjectAt(0))));
                infos.add(new TimestampInfoImp(type, token.getSignedData(), token.getTSTInfo()));
            }
        }
        catch (Exception e) {
            throw new SignatureRuntimeException(e);
        }
        return infos;
    }

    /**
     * The includeContent flag is ignored in this stub and sign always makes a detached signature,
     * whereas the real API embeds the content in the SignedData when the flag is true.
     */
    @Override
    public void addContent(Signable data, boolean includeContent)
    {
        contents.add(data);
    }

    @Override
    public List<Signable> getContents()
    {
        return contents;
    }

    @Override
    public Algorithm getSignatureAlg()
    {
        if (signerInfo == null)
            return () -> SIGNATURE_ALG;
        String name = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(signerInfo.getDigestAlgorithmID(),
                signerInfo.toASN1Structure().getDigestEncryptionAlgorithm());
        return () -> name;
    }

    // a detached SHA256withRSA signature over the first content; the signing certificate and policy as signed attributes
    @Override
    public void sign(BaseSigner signer) throws SignatureException
    {
        try {
            ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();
            ContentSigner contentSigner = new ContentSigner()
            {
                public AlgorithmIdentifier getAlgorithmIdentifier()
                {
                    return new DefaultSignatureAlgorithmIdentifierFinder().find(SIGNATURE_ALG);
                }

                public OutputStream getOutputStream()
                {
                    return toBeSigned;
                }

                public byte[] getSignature()
                {
                    try {
                        return signer.sign(toBeSigned.toByteArray());
                    }
                    catch (Exception e) {
                        throw new SignatureRuntimeException(e);
                    }
                }
            };
            byte[] certificateHash = MessageDigest.getInstance("SHA-256").digest(signerCertificate.getEncoded());
            AttributeTable signedAttributes = new AttributeTable(new Hashtable<ASN1ObjectIdentifier, Attribute>())
                    .add(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new SigningCertificateV2(new ESSCertIDv2(certificateHash)));
            if (policy != null)
                signedAttributes = signedAttributes.add(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId, policy);
            X509CertificateHolder certificate = new X509CertificateHolder(signerCertificate.getEncoded());
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes))
                    .build(contentSigner, certificate));
            generator.addCertificate(certificate);
            CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(contents.get(0).getContent()));
            container.setCMS(signedData);
            signerInfo = signedData.getSignerInfos().iterator().next();
        }
        catch (Exception e) {
            throw new SignatureException(e);
        }
    }

    /**
     * Every upgrade fails in this stub with NotSupportedException, unlike the real API, which can
     * upgrade a signature to later CAdES types such as ES_T.
     */
    @Override
    public void upgrade(SignatureType type) throws SignatureException
    {
        throw new NotSupportedException(type + "");
    }

    // the signature value and the message digest; for a timestamp token also its imprint over the content
    @Override
    public SignatureValidationResult verify()
    {
        try {
            X509CertificateHolder certificate = new X509CertificateHolder(signerCertificate.getEncoded());
            if (!signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
                return new SignatureValidationResult(false, "signature value does not match");
            CMSSignedData signedData = container.getCMS();
            if (PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(signedData.getSignedContentTypeOID()) && !contents.isEmpty()) {
                TimeStampTokenInfo tstInfo = new TimeStampToken(signedData).getTimeStampInfo();
                MessageDigest digest = MessageDigest.getInstance(tstInfo.getMessageImprintAlgOID().getId());
                if (!Arrays.equals(digest.digest(contents.get(0).getContent()), tstInfo.getMessageImprintDigest()))
                    return new SignatureValidationResult(false, "timestamp imprint does not match the signed data");
            }
            return new SignatureValidationResult(true, "signature value and digest match");
        }
        catch (Exception e) {
            return new SignatureValidationResult(false, e.toString());
        }
    }

    /**
     * Only ES_BES, ES_EPES and ES_T are told apart in this stub, whereas the real API also reports
     * the later types that carry validation or archive data.
     */
    @Override
    public SignatureType getSignatureType()
    {
        if (!getTimestampInfo(TimestampType.SIGNATURE_TIMESTAMP).isEmpty())
            return SignatureType.ES_T;
        return policy != null ? SignatureType.ES_EPES : SignatureType.ES_BES;
    }

    @Override
    public ECertificate getSignerCertificate()
    {
        return signerCertificate;
    }

    @Override
    public SignatureContainer getContainer()
    {
        return container;
    }

    @Override
    public Object getUnderlyingObject()
    {
        return container;
    }
}
