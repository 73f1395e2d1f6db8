/*
 * Keeps a SIP response's status code and reason phrase, from a parsed status line or given
 * directly, and rebuilds the start line for encoding.
 */
package com.smile.telephony.sip.message;

/**
 * A SIP response; the status line is "SIP/2.0 code reason".
 */
public class Response extends Message {

	private int statusCode;
	private String reasonPhrase;

	public Response(String statusLine) {
		// A limit of 3 keeps spaces in the reason: "SIP/2.0 404 Not Found" gives "Not Found"; a
		// missing reason becomes empty.
		String[] parts = statusLine.trim().split(" ", 3);
		if (parts.length < 2 || !parts[0].equals("SIP/2.0"))
			throw new IllegalArgumentException("Invalid status line " + statusLine);
		statusCode = Integer.parseInt(parts[1]);
		reasonPhrase = parts.length > 2 ? parts[2] : "";
	}

	public Response(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	protected String getFirstLine() {
		return "SIP/2.0 " + statusCode + " " + reasonPhrase;
	}
}
