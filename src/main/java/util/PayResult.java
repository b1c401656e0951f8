/*
 * Splits a payment result made of key={value} fields joined by semicolons into three strings. The
 * constructor does all the parsing; the getters return what it found, or null for any field that
 * is absent.
 */
package util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果，原始串形如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	/**
	 * Group 1 is the key and group 2 the lazy value. A closing brace ends a value only when
	 * ";key={" or the end of input follows, so a value may itself contain braces or semicolons.
	 * DOTALL lets a value span lines.
	 */
	private static final Pattern FIELD = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL);

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		// A null result leaves every field null.
		if (rawResult == null) {
			return;
		}
		Matcher m = FIELD.matcher(rawResult);
		// Keys other than the three known ones are skipped, and a repeated key keeps its last
		// value.
		while (m.find()) {
			if ("resultStatus".equals(m.group(1))) {
				resultStatus = m.group(2);
			} else if ("memo".equals(m.group(1))) {
				memo = m.group(2);
			} else if ("result".equals(m.group(1))) {
				result = m.group(2);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}

	public String getResult() {
		return result;
	}
}
