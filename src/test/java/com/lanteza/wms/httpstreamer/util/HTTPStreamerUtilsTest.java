/*
 * Writes a key file, parses it into named values and turns hex key strings into bytes.
 */
package com.lanteza.wms.httpstreamer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;

public class HTTPStreamerUtilsTest
{
	@Test
	public void keyFilesGiveNamedValuesAndHexKeys() throws Exception
	{
		File keyFile = File.createTempFile("stream", ".key");
		keyFile.deleteOnExit();
		FileOutputStream out = new FileOutputStream(keyFile);
		// The '#' line is skipped, names end at ':' or '=', and the URL keeps the ':' and '='
		// inside its value.
		out.write("# key\ncupertinostreaming-aes128-key: 0x00112233-44556677-8899AABB-CCDDEEFF\ncupertinostreaming-aes128-url=http://127.0.0.1:8086/key?a=1\n".getBytes());
		out.close();

		Map<String, String> values = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		assertEquals(2, values.size());
		assertEquals("http://127.0.0.1:8086/key?a=1", values.get("cupertinostreaming-aes128-url"));
		// The 32 hex digits around the dashes give 16 bytes; the last pair, FF, is the last byte.
		byte[] key = HTTPStreamerUtils.keyFileStrToBytes(values.get("cupertinostreaming-aes128-key"));
		assertEquals(16, key.length);
		assertEquals((byte)0xFF, key[15]);
		// A non-hex digit gives null, and the 0x prefix is optional.
		assertNull(HTTPStreamerUtils.keyFileStrToBytes("0x12G4"));
		assertArrayEquals(new byte[] {0x0A, (byte)0xBC}, HTTPStreamerUtils.keyFileStrToBytes("0abc"));
	}
}
