// Stand-in for the signature API: certificate validation periods.
package tr.gov.norverix.uekae.esya.api.signature.config;

public class CertificateValidationConfig
{
    public long gracePeriodInSeconds;
    public long lastRevocationPeriodInSeconds;

    public long getGracePeriodInSeconds()
    {
        return gracePeriodInSeconds;
    }

    public long getLastRevocationPeriodInSeconds()
    {
        return lastRevocationPeriodInSeconds;
    }
}
