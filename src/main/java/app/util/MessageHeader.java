/*
 * Builds a message header string from a one-byte length, a suffix and an optional prefix.
 */
package app.util;

class MessageHeader {
	String prefix;
	String suffix;
	int bodyLength;

	public MessageHeader(String prefix, String suffix) {
		this.prefix = prefix == null ? "" : prefix;
		this.suffix = suffix;
		// Counts two hex characters per byte, plus two: prefix "AB12" gives 4.
		this.bodyLength = this.prefix.length() / 2 + 2;
	}

	// Last length byte as hex, then suffix, then prefix
	@Override
	public String toString() {
		return String.format("%s%s%s",
				AppConfig.bytesToHex(AppConfig.intToBytes(bodyLength))
						.substring(6), suffix,
				prefix.length() == 0 ? "" : prefix);
	}
}
