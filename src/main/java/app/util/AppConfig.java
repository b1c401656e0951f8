/*
 * Collects static helpers used across the app: shared date formats, conversion between byte
 * arrays, big-endian ints and hex strings, money formatting from cents, SHA-1, Base64 in UTF-8,
 * and building, parsing and serializing DOM documents. Hex output comes from bytesToHexRange and
 * its uppercase digit table. hexToBytes goes back through charToNibble, which only knows uppercase
 * digits. Most helpers return null or a default value on failure instead of throwing.
 */
package app.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

@SuppressLint("SimpleDateFormat")
public class AppConfig {

	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	
	public static SimpleDateFormat dateTimeMsFormat = new SimpleDateFormat(
			"yyyyMMddHHmmssSSS");

	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	public static SimpleDateFormat compactDateFormat = new SimpleDateFormat(
			"yyyyMMdd");

	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

	public static SimpleDateFormat chineseDateFormat = new SimpleDateFormat(
			"yyyy年MM月dd日");

	public static SimpleDateFormat chineseDateTimeFormat = new SimpleDateFormat(
			"yyyy年MM月dd日 HH:mm:ss");

	/**
	 * No instances; all members are static.
	 */
	private AppConfig() {

	}

	private static byte charToNibble(char c) {
		// Returns the digit's value 0..15 for uppercase hex only, which is why hexToBytes
		// upper-cases its input first.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Returns defaultValue when str is null, is not a number in that radix or is out of int range;
	 * for example ("1F", 16, 0) gives 31.
	 */
	public static int parseIntRadix(String str, int radix, int defaultValue) {
		int result = defaultValue;

		try {
			result = Integer.valueOf(str, radix);
		} catch (Exception ignored) {
		}

		return result;
	}

	/**
	 * Big-endian: each byte shifts the earlier ones up, so {0x12, 0x34} gives 0x1234; past four
	 * bytes, only the last four remain.
	 */
	public static int bytesToInt(byte... bytes) {
		int i = 0;
		for (byte b : bytes) {
			i = i << 8 | (b & 0xff);
		}

		return i;
	}

	public static int bytesToIntRange(byte[] bytes, int offset, int count) {
		int result = 0;
		int limit = offset + count;
		for (int i = offset; i < limit; ++i) {
			result = result << 8 | (bytes[i] & 0xff);
		}

		return result;
	}

	// Reads up to count bytes going backwards from offset
	public static int bytesToIntLittleEndian(byte[] bytes, int offset, int count) {
		int result = 0;
		int index = offset;

		// bytes[offset] ends up most significant, so lower addresses are less significant: for
		// {0x01, 0x02} with offset 1 and count 2 the result is 0x0201. The loop also stops at
		// index 0 if count reaches past it.
		while (index >= 0 && count > 0) {
			result = result << 8 | (bytes[index] & 0xff);
			--index;
			--count;
		}

		return result;
	}

	public static String formatYuan(float amount) {
		return String.format("%.2f", amount);
	}

	/**
	 * Amount in cents: 1234 becomes "12.34".
	 */
	public static String formatCents(int amount) {
		return String.format("%.2f", amount / 100f);
	}

	/**
	 * The result is 40 uppercase hex characters computed from the UTF-8 bytes.
	 */
	public static String sha1Hex(String src)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] buf = md.digest(src.getBytes("UTF-8"));
		return bytesToHex(buf);
	}

	/**
	 * Pads on the left to exactly length, so ("7F", 4, '0') gives "007F"; a src longer than length
	 * makes the fill range negative and throws.
	 */
	public static String padLeft(String src, int length, char pad) {
		String result = src;
		if (src.length() != length) {
			char[] input = src.toCharArray();
			char[] output = new char[length];
			Arrays.fill(output, 0, length - src.length(), pad);
			System.arraycopy(input, 0, output, length - src.length(),
					src.length());
			result = new String(output);
		}
		return result;
	}

	/**
	 * Joins with commas and no trailing separator; an empty list throws because the last element
	 * is read unconditionally.
	 */
	public static String joinList(List<String> list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size() - 1; i++) {
			sb.append(list.get(i)).append(",");
		}

		return sb.append(list.get(list.size() - 1)).toString();
	}

	/**
	 * Same joining for arrays; an empty array throws ArrayIndexOutOfBoundsException.
	 */
	public static String joinArray(String[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < array.length - 1; i++) {
			sb.append(array[i]).append(",");
		}

		return sb.append(array[array.length - 1]).toString();
	}

	public static String newUuid() {
		// Dashes are removed, leaving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String bytesToHex(byte[] bytes) {
		return bytes == null ? null : bytesToHexRange(bytes, 0, bytes.length);
	}

	/**
	 * Lowercase, two digits per byte, with single-digit values padded with 0; null or empty input
	 * gives null rather than an empty string.
	 */
	public static String bytesToHexLower(byte[] bytes) {
		StringBuilder builder = new StringBuilder("");
		if (bytes != null && bytes.length > 0) {
			for (int i = 0; i < bytes.length; i++) {
				int v = bytes[i] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					builder.append(0);
				}
				builder.append(hv);
			}
			return builder.toString();
		}
		return null;
	}

	public static byte[] hexToBytes(String data) {
		byte[] result = null;
		// Two characters make one byte; with an odd length the last character is ignored, and null
		// or empty input gives null.
		if (data != null && !data.equals("")) {
			String hexString = data.toUpperCase();
			int length = hexString.length() / 2;
			char[] hexChars = hexString.toCharArray();
			result = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				result[i] = (byte) (charToNibble(hexChars[pos]) << 4 | charToNibble(hexChars[pos + 1]));
			}
		}
		return result;
	}

	private final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String bytesToHexRange(byte[] bytes, int offset, int count) {
		char[] hexChars = new char[count * 2];
		int limit = offset + count;
		int j = 0;
		for (int i = offset; i < limit; ++i) {
			// The & 0xf after the shift removes sign extension from negative bytes, so 0xFF gives
			// "FF".
			hexChars[j++] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			hexChars[j++] = HEX_DIGITS[bytes[i] & 0xf];
		}

		return new String(hexChars);
	}

	public static String bytesToHexReversed(byte[] bytes, int offset, int count) {
		char[] hexChars = new char[count * 2];
		int j = 0;
		// Same digits as bytesToHexRange in reverse byte order: {0x01, 0x02} gives "0201".
		for (int i = offset + count - 1; i >= offset; --i) {
			hexChars[j++] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			hexChars[j++] = HEX_DIGITS[bytes[i] & 0xf];
		}

		return new String(hexChars);
	}

	public static byte[] intToBytes(int val) {
		byte[] b = new byte[4];
		b[0] = (byte) ((val >>> 24) & 0xFF);
		b[1] = (byte) ((val >>> 16) & 0xFF);
		b[2] = (byte) ((val >>> 8) & 0xFF);
		b[3] = (byte) (val & 0xFF);

		return b;
	}

	public static String intToHex(int val) {
		byte[] bytes = intToBytes(val);
		// Keeps only the low two bytes: 0x1234 gives "1234" and 0x12345 gives "2345".
		return bytesToHexRange(bytes, 2, bytes.length - 2);
	}

	/**
	 * Returns null if no builder can be configured.
	 */
	public static Document newDocument() {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.newDocument();
		} catch (ParserConfigurationException ex) {
			doc = null;
			ex.printStackTrace();
		}

		return doc;
	}

	public static Element createTextElement(Document doc, String name,
			String value) {
		Element result = doc.createElement(name);
		// A null value becomes an empty text node, so the element always gets a text child.
		result.appendChild(doc.createTextNode(value == null ? "" : value));
		return result;
	}

	public static Document parseDocument(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities out of parsed documents where the parser allows it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
		dbf.setExpandEntityReferences(false);

		// Any parse failure, including a null string, is printed and null is returned.
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception ex) {
			doc = null;
			ex.printStackTrace();
		}

		return doc;
	}

	/**
	 * Serializes with the UTF-8 encoding property set; returns null if the transformation fails.
	 */
	public static String documentToString(Document doc) {
		String result = null;
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamResult xmlResult = new StreamResult(bos);
			tf.transform(new DOMSource(doc), xmlResult);
			result = bos.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public static String base64EncodeString(String str)
			throws UnsupportedEncodingException {
		return base64Encode(str.getBytes("UTF-8"));
	}

	public static String base64Encode(byte[] data) {
		// Base64.DEFAULT wraps long output into lines and ends it with a newline.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static String base64DecodeString(String str)
			throws UnsupportedEncodingException {
		return new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
	}

	public static String base64DecodeBytes(byte[] data)
			throws UnsupportedEncodingException {
		return new String(Base64.decode(data, Base64.DEFAULT), "UTF-8");
	}

	/**
	 * True on the first null or zero-length value; no arguments gives false.
	 */
	public static boolean anyEmpty(String... values) {
		boolean result = false;
		for (String val : values) {
			if (val == null || val.length() == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static void printSample(String[] args) {
		// Prints the header for an empty prefix and "9000", which is "029000".
		MessageHeader header = new MessageHeader("", "9000");
		System.out.println(header);
	}

	public static String randomDigits(int length) {
		StringBuffer result = new StringBuffer();
		// Uses a new Random per call; a length of 0 or less gives an empty string.
		Random random = new Random();
		for (int i = 0; i < length; ++i) {
			result.append(random.nextInt(10));
		}

		return result.toString();
	}
}
