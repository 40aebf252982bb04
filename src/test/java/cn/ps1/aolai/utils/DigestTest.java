/*
 * Runs round-trip tests of Digest: keyed and keyless encryption, random keys and strings, several
 * URI and form encodings, a long through Base64, UUIDs, MD5, and a file rewritten from its encoded
 * text.
 */
package cn.ps1.aolai.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DigestTest {

	@Test
	public void encryptsAndDecryptsWithKey() throws Exception {
		String key = Digest.randKey();
		// The fixed lengths asserted here are randKey 11, certStr 65 and randStr 26, with
		// randInt(n) giving n digits.
		assertEquals(11, key.length());
		for (String text : new String[] {"a", "ab", "abc", "{\"name\":\"安来\"}"}) {
			String secret = Digest.encrypt(text, key);
			assertNotEquals(text, secret);
			assertEquals(text, Digest.decrypt(secret, key));
		}
		assertEquals("", Digest.decrypt(Digest.encrypt("", key), key));
		// Keyless encryption differs from encryption with this key, yet still round-trips.
		assertNotEquals(Digest.encrypt("abc", key), Digest.encrypt("abc"));
		assertEquals("abc", Digest.decrypt(Digest.encrypt("abc")));
		assertEquals(65, Digest.certStr(key).length());
		// certStr(null) is unchanged when passed through certStr again.
		assertEquals(Digest.certStr(null), Digest.certStr(Digest.certStr(null)));
		assertEquals(26, Digest.randStr().length());
		assertTrue(Digest.randInt(6).matches("\\d{6}"));
	}

	@Test
	public void encodesAndDecodes() throws Exception {
		assertEquals("a%20b%2Bc", Digest.encodeURIComponent("a b+c"));
		assertEquals("a b+c", Digest.decodeURIComponent("a%20b%2Bc"));
		assertEquals("%u5B89%20a", Digest.escape("安 a"));
		assertEquals("安 a", Digest.unescape("%u5B89%20a"));
		assertEquals("a+b%26c", Digest.urlEncode("a b&c"));
		assertEquals("a b&c", Digest.urlDecode("a+b%26c"));
		assertEquals(123456789L, Digest.deBase64(Digest.enBase64(123456789L)));
		assertEquals(36, Digest.uuid().length());
		assertTrue(Digest.deBase64(Digest.uuid8()) > 0);
		assertEquals(Digest.md5id("abc"), "900150983cd24fb0d6963f7d28e17f72");

		File img = File.createTempFile("img", ".bin");
		byte[] bytes = new byte[200];
		// i*7 wraps past 127, so the file covers many byte values, negative ones included.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
		Files.write(img.toPath(), bytes);
		String text = Digest.imgEncode(img.getPath());
		// imgDecode writes the decoded bytes back to the same path. Equal contents afterwards
		// prove the round trip.
		assertTrue(Digest.imgDecode(text, img.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(img.toPath()));
		img.delete();
	}
}
