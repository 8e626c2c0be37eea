/*
 * Supplies iText with RFC 3161 timestamp tokens by sending the given imprint through a TSClient
 * set up from the Config's timestamp settings, and optionally checks each returned token as CMS
 * signed data before handing it back. iText reads getTokenSizeEstimate and getMessageDigest, then
 * passes the imprint to getTimeStampToken. Each successful token resets the per-instance size
 * estimate. The static stopRequested flag is shared by every instance and is read only when
 * timestamp validation while signing is enabled.
 */
package tr.gov.norverix.uekae.esya.api.pades.core;

import com.itextpdf.text.pdf.security.TSAClient;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Hashtable;

import tr.gov.norverix.uekae.esya.api.cmssignature.attribute.AllEParameters;
import tr.gov.norverix.uekae.esya.api.cmssignature.validation.SignedDataValidation;
import tr.gov.norverix.uekae.esya.api.cmssignature.validation.SignedDataValidationResult;
import tr.gov.norverix.uekae.esya.api.cmssignature.validation.SignedData_Status;
import tr.gov.norverix.uekae.esya.api.infra.tsclient.TSClient;
import tr.gov.norverix.uekae.esya.api.signature.config.CertificateValidationConfig;
import tr.gov.norverix.uekae.esya.api.signature.config.Config;

public class TSAClientImpl
        implements TSAClient
{
    /**
     * Estimate reported before any token has been fetched by this instance.
     */
    private static int initialTokenSize = 4096;
    private static float sizeRatio = 1.05F;

    private TSClient tsClient;
    private Config config;
    /**
     * Starts at 4096, then becomes the last token's length times 1.05, truncated: a 3001-byte
     * token gives 3151.05, stored as 3151. If a call throws, the previous estimate stays.
     */
    private int tokenSizeEstimate = initialTokenSize;

    public static boolean stopRequested = false;

    public TSAClientImpl(Config config)
    {
        this.config = config;
        this.tsClient = new TSClient();
        this.tsClient.setDefaultSettings(config.getTimestampConfig().getSettings());
    }

    @Override
    public int getTokenSizeEstimate()
    {
        return tokenSizeEstimate;
    }

    @Override
    public MessageDigest getMessageDigest()
            throws GeneralSecurityException
    {
        return MessageDigest.getInstance(config.getTimestampConfig().getDigestAlg().getName());
    }

    @Override
    public byte[] getTimeStampToken(byte[] imprint)
            throws Exception
    {
        // The whole encoded ContentInfo of the response is what gets validated, measured and
        // returned.
        byte[] timestamp = this.tsClient.timestamp(imprint).getContentInfo().getEncoded();

        if (config.getParameters().isValidateTimestampWhileSigning()) {
            CertificateValidationConfig certValidationConfig = config.getCertificateValidationConfig();

            // Raw Hashtable keyed by AllEParameters constants, which is the form
            // SignedDataValidation.verify takes here.
            Hashtable params = new Hashtable();
            params.put(AllEParameters.P_CERT_VALIDATION_POLICIES, config.getCertificateValidationPolicies());

            SignedDataValidation sdv = new SignedDataValidation();

            params.put(AllEParameters.P_GRACE_PERIOD, certValidationConfig.getGracePeriodInSeconds());
            params.put(AllEParameters.P_REVOCINFO_PERIOD, certValidationConfig.getLastRevocationPeriodInSeconds());
            params.put(AllEParameters.P_IGNORE_GRACE, true);

            SignedDataValidationResult sdvr = sdv.verify(timestamp, params);
            // Only ALL_VALID lets the token through; any other status throws with messages[0]. A
            // valid token still throws if stopRequested has been set, so the size estimate is not
            // updated in that case.
            if (sdvr.getSDStatus() == SignedData_Status.ALL_VALID)
            {
                System.out.println(messages[1]);
                if (stopRequested) {
                    throw new Exception(messages[0]);
                }
            }
            else {
                throw new Exception(messages[0]);
            }
        }
        // next estimate leaves a margin over the size of the last token
        this.tokenSizeEstimate = (int) (timestamp.length * sizeRatio);
        return timestamp;
    }

    // strings are stored XOR-obfuscated and decoded once at class load
    private static String decode(String encoded)
    {
        // Each char is XORed with one of five keys picked by its index mod 5, so index 0 uses 75
        // and index 6 uses 80; the result has the same length as the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Filled during class initialisation, before any instance method can read it; messages[0] is
     * the failure text and messages[1] the success line.
     */
    private static final String[] messages = { decode(""), decode("") };
}
