/*
 * Expands a complete gzip byte array in memory and returns the uncompressed bytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GzipUtils {


    public static byte[] gunzip(byte[] compressed)
            throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(compressed);
        // The 32 sets only the stream's internal input buffer; the 1024-byte buffer below copies
        // each decompressed chunk into the growing output. A bad gzip header throws IOException
        // here, before the try block.
        GZIPInputStream gzipInputStream = new GZIPInputStream(bais, 32);
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i;
        try {
            // read returns -1 at the end of the stream, and the loop stops on any value that is
            // not above zero.
            while ((i = gzipInputStream.read(buf)) > 0) {
                out.write(buf, 0, i);
            }
        } finally {
            gzipInputStream.close();
        }
        out.close();
        return out.toByteArray();
    }
}
