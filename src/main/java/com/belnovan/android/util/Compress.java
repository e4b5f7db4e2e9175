package com.belnovan.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Reads back the GZIP-compressed dumps of older backups. The dump text was turned into bytes with
 * the default charset, as DbAdapter.exportDB still does, so it is decoded with that charset.
 */
public class Compress {

	public static String decompress(byte[] compressed) throws IOException {
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = gis.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			gis.close();
		}
		return new String(out.toByteArray());
	}
}
