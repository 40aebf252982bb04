/*
 * Static helpers for randomness, a Base64-style codec with a replaceable alphabet, JavaScript
 * escaping, file and URL encoding, numeric base-64 ids and MD5. encrypt and decrypt both pass
 * their key through certStr, which turns it into an alphabet whose last char marks padding. A text
 * therefore decodes correctly only with the key it was encoded under. The random helpers share one
 * SecureRandom, and the escape helpers share one script engine created when the class loads.
 */
package cn.ps1.aolai.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 加密/编码/解密/解码相关的方法
 */
public class Digest {
	/**
	 * Standard Base64 order plus '=' at index 64. Index 0 to 25 gives the upper-case letters, and
	 * index 52 onward gives the digit and sign tail that certStr reuses.
	 */
	final static String CHARS64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
	/**
	 * These eleven letters are exactly the ones absent from "uncopyrightable", so certStr appends
	 * them after that word's letters.
	 */
	public static String KEY = "DFJKMQSVWXZ";
	static ScriptEngineManager sem = new ScriptEngineManager();
	/**
	 * This is null when the runtime has no JavaScript engine; the escape helpers then fall back to
	 * returning their input.
	 */
	static ScriptEngine se = sem.getEngineByExtension("js");
	
	public static Random rand = new SecureRandom();
	/**
	 * Builds len decimal digits as text, so leading zeros are kept.
	 */
	public static String randInt(int len) {
		String result = "";
		for (int i = 0; i < len; i++) {
			result += String.valueOf(rand.nextInt(10));
		}
		return result;
	}
	public static String randKey() {
		return randStr(KEY, 11);
	}
	public static String randStr() {
		return randStr(CHARS64, 26);
	}
	public static String randStr(String chars) {
		return randStr(chars, chars.length());
	}
	/**
	 * Shuffles only the first len chars of chars. Each position i swaps with a random index in [0,
	 * len). The char moved into i is shifted up 32 code points when its index is a multiple of 3
	 * and it sorts below '[', e.g. 'D' becomes 'd'. randStr() thus mixes the cases of A-Z only.
	 */
	public static String randStr(String chars, int len) {
		char[] charArr = chars.toCharArray();
		for (int i = 0; i < len; i++) {
			int idx = rand.nextInt(len);
			if (idx == i)
				continue;
			char chr = charArr[idx];
			if (idx % 3 == 0 && chr < '['){
				chr += 'a' - 'A'; 
			}
			charArr[idx] = charArr[i];
			charArr[i] = chr;
		}
		return new String(Arrays.copyOf(charArr, len));
	}
	
	public static String certStr(String text, String key) {
		String cert = "";
		// each letter once, in the order of text and key, then the letters they lack
		for (char c : (text + key + CHARS64.substring(0, 26)).toUpperCase().toCharArray())
			if (c >= 'A' && c <= 'Z' && cert.indexOf(c) < 0) cert += c;
		// Yields 26 + 26 + 13 = 65 chars with '=' at index 64, e.g. certStr("uncopyrightable", "")
		// starts "UNCOPYRIGHTABLEDFJKMQSVWXZ".
		return cert + cert.toLowerCase() + CHARS64.substring(52);
	}
	/**
	 * key为null时使用默认字符集; 长度为26时用其大小写拼成密钥字符串;
	 * 长度大于64时直接使用提供的客户key作为密钥字符串; 否则与固定字符混合后生成
	 * @param key
	 * @return
	 */
	public static String certStr(String key) {
		if (key==null) {
			return CHARS64;
		}
		// CHARS64 itself is 65 chars long, so the default overloads take the >64 branch and encode
		// with the standard alphabet.
		if (key.length() == 26) {
			return certStr(key, ""); 
		} else if (key.length() > 64) {
			return key; // 客户key作为密钥
		} else {     // 使用系统的固定字符与key混合作为密钥
			// The fixed word has 15 distinct letters, so the key only moves its other letters
			// ahead of the rest of A-Z.
			return certStr("uncopyrightable", key); 
		}
	}
	
	public static String encrypt(String text){
		return encrypt(text, CHARS64);
	}
	public static String encrypt(byte[] bytes){
		return encrypt(bytes, CHARS64);
	}
	public static String encrypt(String text, String key){
		if (text==null)
			return text;
		return encrypt(text.getBytes(Const.CHARSET), key);
	}
	public static String encrypt(byte[] bytes, String cert){
		cert = certStr(cert);
		byte[] keys = cert.getBytes(Const.CHARSET);
		int len = bytes.length;
		// Four output chars per started group of three bytes, e.g. 5 bytes give ((5+2)/3)*4 = 8.
		byte[] out = new byte[((len + 2) / 3) * 4];
	
		// 3 bytes at a time
		for (int i = 0, idx = 0; i < len; i += 3, idx += 4) {
			// A char whose 6 bits come only from a missing byte gets the padding char at index
			// 0x40.
			boolean[] trip = {true, false, false};  // bits set flag
			// Tracing "M" (0x4D) with CHARS64: bit becomes 0x4D0000, out[3] and out[2] get '=',
			// out[1] gets 0x10 = 'Q' and out[0] gets 0x13 = 'T'. The result, "TQ==", matches
			// standard Base64.
			int bit = 0xff & bytes[i];
			for (int b = 1; b < 3; b++) {
				bit <<= 8;
				if (i < len-b) {
					bit |= 0xff & bytes[i + b];
					trip[b] = true;
				}
			}
			for (int b = 0; b < 3; b++) {
				// 存入从右到左的顺序
				out[idx + 3 - b] = keys[trip[2-b] ? bit & 0x3f : 0x40];
				bit >>= 6;
			}
			out[idx] = keys[bit & 0x3f];
		}
		return new String(out);
	}

	
	public static String decrypt(String chars){
		return decrypt(chars, CHARS64);
	}
	public static byte[] decrypt(char[] chars){
		return decrypt(chars, CHARS64);
	}
	public static String decrypt(String chars, String key) {
		if (chars==null)
			return chars;
		byte[] bytes = decrypt(chars.toCharArray(), key);
		return new String(bytes, Const.CHARSET);
	}
	public static byte[] decrypt(char[] arr, String cert) {
		cert = certStr(cert);
		// The padding char is the alphabet's last char, which matches index 64 in encrypt for
		// 65-char alphabets.
		char end = cert.charAt(cert.length()-1);
		// the size of the byte array without the trailing padding chars
		int len = arr.length * 6 / 8;
		// Each trailing padding char removes one byte: for "TQ==", 4*6/8 = 3, minus 2, gives one
		// byte.
		for (int i = arr.length-1; i >= 0 && arr[i]==end; i--) len--;
		byte[] raw = new byte[len];
		int rawIdx = 0, idx, i, block;
		int[] quad = new int[4];
		// Reads four chars per step, so arr is expected to have a length that is a multiple of 4,
		// as encrypt produces.
		for (i = 0; i < arr.length; i += 4) {
			for (block = 0, idx = 0; idx < 4; idx++) {
				char chr = arr[i+idx];
				// Padding counts as zero bits. The bytes it would fill are dropped by the
				// raw.length check below.
				quad[idx] = (chr == end)? 0 : cert.indexOf(chr);
				block += quad[idx] << (6 * (3-idx));
			}
			for (int b = 0; b < 3; b++) {
				if (rawIdx + b < raw.length){
					raw[rawIdx + b] = (byte) (block>>(8*(2-b)) & 0xff);
				}
			}
			rawIdx += 3;
		}
		return raw;
	}
	
	/**
	 * 以变量方式传入参数执行js函数
	 */
	private static Object evalJs(String func, String src) throws Exception {
		// src is bound as a variable, so the input is passed as a value and never parsed as
		// script. func must name a global JS function.
		Bindings bindings = se.createBindings();
		bindings.put("src", src);
		return se.eval(func + "(src)", bindings);
	}
	
	public static String escape(String src) {
		try {
			// Any exception, including a missing engine, returns src unchanged; the three wrappers
			// below follow the same rule.
			Object obj = evalJs("escape", src);
			return String.valueOf(obj);
		} catch (Exception e) {}
		return src;
	}
	
	public static String unescape(String src) {
		try {
			Object obj = evalJs("unescape", src);
			return String.valueOf(obj);
		} catch (Exception e) {}
		return src;
	}
	
	public static String encodeURIComponent(String src) {
		try {
			Object obj = evalJs("encodeURIComponent", src);
			return String.valueOf(obj);
		} catch (Exception e) {}
		return src;
	}

	public static String decodeURIComponent(String src) {
		try {
			Object obj = evalJs("decodeURIComponent", src);
			return String.valueOf(obj);
		} catch (Exception e) {}
		return src;
	}
	
	/**
	 * <p>Title: imgencode</p> 
	 * <p>Description: image convent to base64 字符串</p> 
	 * @return
	 */
	public static String imgEncode(String imgFile){
		byte[] buf = null;
		try (InputStream in = new FileInputStream(imgFile)) {
			// Sizes the buffer from available() and fills it with one read. On IOException the
			// method returns an empty string.
			buf = new byte[in.available()];
			in.read(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		// MIME encoding breaks lines every 76 chars; imgDecode's MIME decoder skips those breaks.
		return Base64.getMimeEncoder().encodeToString(buf);
	}
	/**
	 * <p>Title: imgDecode</p> 
	 * <p>Description: image convent  base64 字符串 转成图片存到 imgFile</p> 
	 * @param imgFile
	 */
	public static boolean imgDecode(String imgStr, String imgFile){
		try {
			byte[] buf = Base64.getMimeDecoder().decode(imgStr);
			try (OutputStream out = new FileOutputStream(imgFile)) {
				out.write(buf);
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * <p>Title: urlEncode</p> 
	 * <p>Description: url编码</p> 
	 * @param url
	 * @return
	 */
	public static String urlEncode(String url) {
		try {
			// Form encoding turns spaces into '+', not %20.
			return URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}
	/**
	 * <p>Title: urlDecode</p> 
	 * <p>Description: url 解码</p> 
	 * @param url
	 * @return
	 */
	public static String urlDecode(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}
	/**
	 * <p>Title: uuid</p> 
	 * <p>Description: 生成随机uuid</p> 
	 * @return
	 */
	public static String uuid() {
		return UUID.randomUUID().toString();
	}
	/**
	 * <p>Title: uuid8</p> 
	 * <p>Description: 用nanoTime生成id</p> 
	 * @return
	 */
	public static String uuid8() {
		// nanoTime has an arbitrary origin, so these ids only order meaningfully within one
		// running JVM.
		return enBase64(System.nanoTime()/100);
	}
	/**
	 * <p>Title: enBase64</p> 
	 * <p>Description: 转成以CHARS64为准的64进制字符串</p> 
	 * @param num
	 * @return
	 */
	public static String enBase64(long num) {
		StringBuffer buf = new StringBuffer();
		// Emits the least significant digit first, then reverses. Zero or negative input yields no
		// digits, and 4097 = 1*4096 + 0*64 + 1 gives "BAB".
		while(num > 0) {
			char c = CHARS64.charAt((int) (num % 64));
			buf.append(c);
			num /= 64;
		}
		return buf.reverse().toString();
	}
	/**
	 * <p>Title: deBase64</p> 
	 * <p>Description: 以CHARS64为准的64进制字符串转long</p> 
	 * @param text
	 * @return
	 */
	public static long deBase64(String text) {
		// Reads digits from the right, so "BAB" gives 1 + 0*64 + 1*4096 = 4097, the inverse of
		// enBase64.
		long radix = 1;
		long result = 0;
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(text.length()-1-i);
			result += (CHARS64.indexOf(c) * radix);
			radix *= 64;
		}
		return result;
	}

	/**
	 * <p>Title: md5id</p> 
	 * <p>Description: 对字符串进行md5签名</p> 
	 * @param text 消息或原文
	 * @return
	 */
	public static String md5id(String text) {
		// Returns the digest as 32 lowercase hex chars.
		return DigestUtils.md5Hex(text);
	}
}
