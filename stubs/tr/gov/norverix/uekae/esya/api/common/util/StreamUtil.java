// Stand-in for the signature API: stream helpers.
package tr.gov.norverix.uekae.esya.api.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil
{
    public static void copy(InputStream in, OutputStream out) throws IOException
    {
        try (in) {
            in.transferTo(out);
        }
    }
}
