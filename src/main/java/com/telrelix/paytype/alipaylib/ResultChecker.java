package com.telrelix.paytype.alipaylib;

/**
 * Reads the status out of an Alipay result such as
 * "resultStatus={9000};memo={};result={...}".
 */
public class ResultChecker {
	private String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	// The number inside resultStatus={...}; throws when the result has none.
	public int isPayOK() {
		String key = "resultStatus={";
		int at = mContent.indexOf(key);
		if (at < 0) {
			throw new IllegalArgumentException("no resultStatus in " + mContent);
		}
		int start = at + key.length();
		return Integer.parseInt(mContent.substring(start, mContent.indexOf('}', start)));
	}
}
