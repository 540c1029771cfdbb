/*
 * Inflates a whole gzip body into memory, reading 1024-byte chunks into a growing buffer until the
 * stream ends.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Unpacks a gzip reply body.
 */
public final class GzipUtil {

	public static byte[] decompress(byte[] data) throws IOException {
		// The constructor reads the gzip header at once, so data that is not gzip throws
		// IOException here.
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
