package com.smile.telephony.sip.header;

/**
 * Content-Length header value: the declared body length in bytes.
 */
public class ContentLengthHeader {

	private int contentLength;

	public ContentLengthHeader(String value) {
		contentLength = Integer.parseInt(value.trim());
		if (contentLength < 0)
			throw new IllegalArgumentException("Invalid Content-Length " + value);
	}

	public int getContentLength() {
		return contentLength;
	}
}
