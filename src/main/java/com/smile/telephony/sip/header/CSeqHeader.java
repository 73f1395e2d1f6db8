/*
 * Parses a CSeq value such as "101 INVITE" into its number and method; any count of
 * whitespace-separated parts other than two throws.
 */
package com.smile.telephony.sip.header;

/**
 * CSeq header value: "sequence-number method".
 */
public class CSeqHeader {

	private long sequenceNumber;
	private String method;

	public CSeqHeader(String value) {
		String[] parts = value.trim().split("\\s+");
		if (parts.length != 2)
			throw new IllegalArgumentException("Invalid CSeq " + value);
		// A number that is not a valid long throws NumberFormatException.
		sequenceNumber = Long.parseLong(parts[0]);
		method = parts[1];
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public String getMethod() {
		return method;
	}
}
