/*
 * Static helpers for PAdES signing on top of iText and the signature API. createAppearence opens
 * an append-mode stamper backed by a temp file and applies an optional visible signature.
 * getSignable collects the bytes a signature dictionary's ByteRange covers.
 * getCertValidationSystem builds a certificate validation system, optionally limited to
 * trusted-certificate lookup with no revocation sources. The remaining methods make short random
 * ids, remove a signature field, and answer which timestamp and signature levels are supported and
 * how levels are ordered.
 */
package tr.gov.norverix.uekae.esya.api.pades.util;

import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RASInputStream;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.rmi.server.UID;
import java.util.Calendar;
import java.util.List;

import tr.gov.norverix.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.norverix.uekae.esya.api.certificate.validation.CertificateValidation;
import tr.gov.norverix.uekae.esya.api.certificate.validation.FindSystem;
import tr.gov.norverix.uekae.esya.api.certificate.validation.ValidationSystem;
import tr.gov.norverix.uekae.esya.api.certificate.validation.check.certificate.revocation.RevocationChecker;
import tr.gov.norverix.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.norverix.uekae.esya.api.crypto.alg.DigestAlg;
import tr.gov.norverix.uekae.esya.api.crypto.util.DigestUtil;
import tr.gov.norverix.uekae.esya.api.pades.Position;
import tr.gov.norverix.uekae.esya.api.pades.VisibleSignature;
import tr.gov.norverix.uekae.esya.api.signature.Signable;
import tr.gov.norverix.uekae.esya.api.signature.SignatureRuntimeException;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampType;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;
import tr.gov.norverix.uekae.esya.api.signature.impl.SignableBytes;

public class PAdESUtil
{
    public static boolean stopRequested = false;

    /**
     * Any failure, including temp file creation or image loading, comes back as
     * SignatureRuntimeException.
     */
    public static PdfSignatureAppearance createAppearence(PdfReader reader, VisibleSignature visibleSignature) throws SignatureRuntimeException {
        try
        {
            // A null suffix makes createTempFile use its default suffix. messages[0] has five
            // characters, which meets createTempFile's three-character minimum for a prefix.
            File tmp = File.createTempFile(messages[0], null);
            // The null output stream and temp file send the signed output to disk instead of
            // memory. Version '\000' keeps the PDF version, and append mode true writes an
            // incremental update, so earlier revisions and signatures stay intact.
            PdfSignatureAppearance sap = PdfStamper.createSignature(reader, null, '\000', tmp, true).getSignatureAppearance();
            if (visibleSignature != null) {
                if (visibleSignature.getImage() != null)
                    sap.setImage(Image.getInstance(visibleSignature.getImage()));
                Position position = visibleSignature.getPosition();
                // With no position, no rectangle is set, but location and layer-2 text below are
                // still applied.
                if (position != null) {
                    sap.setVisibleSignature(new Rectangle(position.getX(), position.getY(), position.getWidth(), position.getHeight()), position.getPage(), null);
                }
                sap.setLocation(visibleSignature.getLocation());
                sap.setLayer2Text(visibleSignature.getText());
            }
            return sap;
        } catch (Exception e) {
            throw new SignatureRuntimeException(e);
        }
    }

    public static String id()
    {
        try
        {
            // SHA-1 of a fresh UID string, so each call hashes a different input.
            byte[] digest = DigestUtil.digest(DigestAlg.SHA1, new UID().toString().getBytes());
            // BigInteger reads the digest as signed, so abs keeps the hex free of a minus sign.
            // toString(16) drops leading zeros, so the length varies. A 10-digit hex "1a2b3c4d5e"
            // yields "2b3c4d5e". Fewer than 8 digits makes substring throw, which is rethrown as
            // RuntimeException.
            String hex = new BigInteger(digest).abs().toString(16);
            return hex.substring(hex.length() - 8, hex.length());
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void removeSignature(String signatureFieldName, PdfStamper stamper)
    {
        // False means the named field was not cleared, and that becomes an exception whose message
        // is messages[1] followed by the field name.
        boolean removed = stamper.getAcroFields().clearSignatureField(signatureFieldName);
        if (!removed)
            throw new SignatureRuntimeException(messages[1] + signatureFieldName);
    }

    public static Signable getSignable(PdfReader reader, PdfDictionary sigDict)
    {
        // ByteRange holds offset/length pairs. For [0, 1000, 9000, 500], the ranged source joins
        // bytes 0–999 and 9000–9499 into 1500 bytes, skipping the Contents hole between them.
        PdfArray byteRange = sigDict.getAsArray(PdfName.BYTERANGE);
        RandomAccessFileOrArray raf = reader.getSafeFile();
        InputStream rg = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try {
            // A missing ByteRange throws here inside the try, so it comes out as
            // ExceptionConverter.
            rg = new RASInputStream(new RandomAccessSourceFactory().createRanged(raf.createSourceView(), byteRange.asLongArray()));
            byte[] buf = new byte[8192];
            int rd;
            // Reads 8 KB chunks until read reports no more bytes.
            while ((rd = rg.read(buf, 0, buf.length)) > 0) {
                bout.write(buf, 0, rd);
            }
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        finally {
            // The stream is closed even when reading failed, and a close failure is also rethrown
            // as ExceptionConverter.
            try {
                if (rg != null) {
                    rg.close();
                }
            }
            catch (IOException e) {
                throw new ExceptionConverter(e);
            }
        }
        return new SignableBytes(bout.toByteArray(), null, null);
    }

    public static ValidationSystem getCertValidationSystem(Config config, Calendar baseCalendar, ECertificate signerCert, boolean useExternalResources)
    {
        // The policy is picked per signer certificate, so different signers can get different
        // validation systems.
        ValidationPolicy vpolicy = config.getCertificateValidationPolicies().getPolicyFor(signerCert);
        ValidationSystem vsys;
        try {
            vsys = CertificateValidation.createValidationSystem(vpolicy);
        } catch (Exception e) {
            throw new SignatureRuntimeException(e);
        }
        ValidationSystem baseVS = vsys;
        // With external resources allowed, the policy's system is used as created, with only its
        // base time set.
        if (!useExternalResources)
        {
            // offline use: drop revocation finders, keep only the trusted certificate finders
            vsys = vsys.clone();

            List<RevocationChecker> revCheckers = vsys.getCheckSystem().getRevocationCheckers();
            for (RevocationChecker checker : revCheckers) {
                // Each checker is pointed at the clone, and its finders are emptied so it has no
                // revocation data source to reach.
                checker.setParentSystem(vsys);
                checker.getFinders().clear();
            }

            FindSystem findSys = new FindSystem();
            // The new FindSystem is given only the original's trusted certificate finders; any
            // other finders of the original are not carried over.
            findSys.setTrustedCertificateFinders(baseVS.getFindSystem().getTrustedCertificateFinders());
            vsys.setFindSystem(findSys);
        }
        // Set in both the online and offline paths, so validation is judged at the given time
        // instead of now.
        vsys.setBaseValidationTime(baseCalendar);
        return vsys;
    }

    public static boolean isSupported(TimestampType tspFormat)
    {
        // A null argument throws NullPointerException, because Java's switch on an enum
        // dereferences it.
        switch (tspFormat)
        {
            // Only these two timestamp types are supported; any other value falls out of the
            // switch to false.
            case SIGNATURE_TIMESTAMP:
            case ARCHIVE_TIMESTAMP:
                return true;
        }
        return false;
    }

    public static boolean isSupported(SignatureType signatureType)
    {
        switch (signatureType)
        {
            // Five levels are accepted, and the same five are the ones levelOf ranks.
            case ES_BES:
            case ES_EPES:
            case ES_T:
            case ES_XL:
            case ES_A:
                return true;
        }
        return false;
    }

    /**
     * Strict ordering: isPre(ES_T, ES_A) compares 3 < 5 and is true, while isPre(ES_A, ES_A) is
     * false.
     */
    public static boolean isPre(SignatureType st1, SignatureType st2) {
        return levelOf(st1) < levelOf(st2);
    }

    private static int levelOf(SignatureType st)
    {
        switch (st)
        {
            case ES_BES:
                return 1;
            case ES_EPES:
                return 2;
            case ES_T:
                return 3;
            case ES_XL:
                return 4;
            case ES_A:
                return 5;
        }
        // Any other type ranks -1, below every listed level, so it counts as earlier than all of
        // them, and two such types compare as equal.
        return -1;
    }

    // strings are stored XOR-obfuscated and decoded once at class load
    private static String decode(String encoded)
    {
        // Same scheme as elsewhere, with keys 22, 95, 67, 53 and 106 chosen by index mod 5; output
        // length equals input length.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * messages[0] is the temp file prefix used by createAppearence, and messages[1] is the prefix
     * of removeSignature's error text.
     */
    private static final String[] messages = { decode("\146\076\047\120\031"), decode("") };
}
