/*
 * Runs the whole PAdES flow against the local CA and TSA of StandInServer, which is open only
 * inside the try block. It reads a PDF into a container, creates a signature for the issued
 * certificate, gives it a visible appearance, signs it, upgrades it to ES_A and writes the result.
 * It then reads the written file into a second container, so everything printed comes from the
 * saved PDF, not from the objects in memory. The list read back also holds document timestamps,
 * which is why each entry is marked when isTimestamp is true.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;
import tr.gov.norverix.uekae.esya.api.pades.PAdESContainer;
import tr.gov.norverix.uekae.esya.api.pades.PAdESSignature;
import tr.gov.norverix.uekae.esya.api.pades.Position;
import tr.gov.norverix.uekae.esya.api.pades.VisibleSignature;
import tr.gov.norverix.uekae.esya.api.signature.Context;
import tr.gov.norverix.uekae.esya.api.signature.Signature;
import tr.gov.norverix.uekae.esya.api.signature.SignatureType;
import tr.gov.norverix.uekae.esya.api.signature.SignatureValidationResult;
import tr.gov.norverix.uekae.esya.api.signature.attribute.TimestampInfo;

/**
 * Signs a PDF visibly, upgrades the signature to ES_A with the stand-in CA and TSA, writes it, and prints what it
 * reads back. Usage: Example input.pdf output.pdf
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        try (StandInServer server = new StandInServer()) {
            // The context carries a config that trusts the CA and sends timestamp, CRL and OCSP
            // requests to the local server.
            Context context = new Context(server.config());
            StandInServer.Credential signer = server.issue("CN=Example Signer");

            PAdESContainer container = new PAdESContainer(context);
            try (FileInputStream in = new FileInputStream(args[0])) {
                container.read(in);
            }
            PAdESSignature signature = (PAdESSignature) container.createSignature(signer.certificate());
            VisibleSignature visible = new VisibleSignature();
            // SignTest reads this same Position back as left 36 and top 96, so its two corners
            // span a box 200 wide and 60 high.
            visible.setPosition(new Position(1, 36, 36, 236, 96));
            visible.setText("Signed by Example Signer");
            visible.setLocation("Ankara");
            signature.setVisibleSignature(visible);
            signature.sign(signer);
            // The upgrade must follow sign. It needs the server's timestamp and revocation
            // answers, so it has to run while the server is open.
            signature.upgrade(SignatureType.ES_A);
            try (OutputStream out = new FileOutputStream(args[1])) {
                container.write(out);
            }

            PAdESContainer signed = new PAdESContainer(context);
            try (FileInputStream in = new FileInputStream(args[1])) {
                signed.read(in);
            }
            for (Signature s : signed.getSignatures()) {
                PAdESSignature p = (PAdESSignature) s;
                SignatureValidationResult result = p.verify();
                System.out.println(p.getPdfFieldName() + (p.isTimestamp() ? " (timestamp)" : "")
                        + "\n  signer: " + p.getSignerCertificate().getSubject().stringValue()
                        + "\n  time:   " + p.getSigningTime().getTime()
                        + "\n  type:   " + p.getSignatureType()
                        + "\n  verify: " + (result.isValid() ? "VALID (" : "INVALID (") + result + ")");
            }
            // Index 0 is the signature made above. Its timestamp infos cover the timestamps that
            // the ES_A upgrade added for it.
            PAdESSignature first = (PAdESSignature) signed.getSignatures().get(0);
            for (TimestampInfo timestamp : first.getAllTimestampInfos())
                System.out.println("timestamp: " + timestamp.getTSTInfo().getTime().getTime());
            System.out.println(first.getSecurityStore());
        }
    }
}
