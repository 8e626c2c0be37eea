// Stand-in for the timestamp client API: an RFC 3161 request over HTTP.
package tr.gov.norverix.uekae.esya.api.infra.tsclient;

import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

import tr.gov.norverix.uekae.esya.api.cmssignature.signature.BaseSignedData;
import tr.gov.norverix.uekae.esya.api.crypto.alg.DigestAlg;

public class TSClient
{
    private Settings settings;

    public void setDefaultSettings(Settings settings)
    {
        this.settings = settings;
    }

    // imprint: the digest, with the settings' algorithm, of the data to timestamp
    public BaseSignedData timestamp(byte[] imprint) throws Exception
    {
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        TimeStampRequest request = generator.generate(new DefaultDigestAlgorithmIdentifierFinder().find(settings.digestAlg.getName()),
                imprint, new BigInteger(64, new SecureRandom()));
        HttpRequest post = HttpRequest.newBuilder(URI.create(settings.url)).header("Content-Type", "application/timestamp-query")
                .POST(HttpRequest.BodyPublishers.ofByteArray(request.getEncoded())).build();
        TimeStampResponse response = new TimeStampResponse(HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofByteArray()).body());
        response.validate(request);
        return new BaseSignedData(null, response.getTimeStampToken().toCMSSignedData());
    }

    public static class Settings
    {
        public String url;
        public DigestAlg digestAlg = DigestAlg.SHA256;
    }
}
