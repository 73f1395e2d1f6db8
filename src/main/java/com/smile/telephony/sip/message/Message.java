package com.smile.telephony.sip.message;

import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A SIP message: start line, headers in their order (each entry a {name, value} pair) and body.
 */
public abstract class Message {

	private static final String COMPACT = "iftvlmck";
	private static final String[] FULL_NAMES = {"Call-ID", "From", "To", "Via", "Content-Length", "Contact", "Content-Type", "Supported"};
	private static final String CONTENT_LENGTH = "Content-Length";

	private List headers = new ArrayList();
	private byte[] content;

	/** The start line without CRLF. */
	protected abstract String getFirstLine();

	private static String fullName(String name) {
		int i = name.length() == 1 ? COMPACT.indexOf(Character.toLowerCase(name.charAt(0))) : -1;
		return i >= 0 ? FULL_NAMES[i] : name;
	}

	/**
	 * Parses one unfolded header line "Name: value"; a compact name is stored under its full name.
	 */
	public void addHeader(String line) {
		int i = line.indexOf(':');
		String name = i > 0 ? line.substring(0, i).trim() : "";
		if (name.length() == 0)
			throw new IllegalArgumentException("Invalid header " + line);
		headers.add(new String[] {fullName(name), line.substring(i + 1).trim()});
	}

	/** The first {name, value} entry of this name, or null. */
	String[] findHeader(String name) {
		name = fullName(name);
		for (Iterator itr = headers.iterator(); itr.hasNext();) {
			String[] header = (String[]) itr.next();
			if (header[0].equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	public String getHeader(String name) {
		String[] header = findHeader(name);
		return header != null ? header[1] : null;
	}

	public boolean hasHeader(String name) {
		return getHeader(name) != null;
	}

	/**
	 * Replaces every header of this name with one, kept at the place of the first.
	 */
	public void setHeader(String name, String value) {
		name = fullName(name);
		String[] first = null;
		for (Iterator itr = headers.iterator(); itr.hasNext();) {
			String[] header = (String[]) itr.next();
			if (!header[0].equalsIgnoreCase(name))
				continue;
			if (first == null)
				first = header;
			else
				itr.remove();
		}
		if (first != null)
			first[1] = value;
		else
			headers.add(new String[] {name, value});
	}

	public byte[] getContentBytes() {
		return content;
	}

	public void setContentBytes(byte[] content) {
		this.content = content;
	}

	/** The CSeq header, or null when absent. */
	public CSeqHeader getCSeq() {
		String value = getHeader("CSeq");
		return value != null ? new CSeqHeader(value) : null;
	}

	/** The Content-Length header as received, or null when absent. */
	public ContentLengthHeader getContentLengthHeader() {
		String value = getHeader(CONTENT_LENGTH);
		return value != null ? new ContentLengthHeader(value) : null;
	}

	/**
	 * Start line, headers in order, Content-Length computed from the body, blank line, body.
	 */
	public byte[] encodeAsBytes() {
		StringBuffer sb = new StringBuffer(getFirstLine()).append("\r\n");
		for (Iterator itr = headers.iterator(); itr.hasNext();) {
			String[] header = (String[]) itr.next();
			if (!header[0].equalsIgnoreCase(CONTENT_LENGTH))
				sb.append(header[0]).append(": ").append(header[1]).append("\r\n");
		}
		int length = content != null ? content.length : 0;
		sb.append(CONTENT_LENGTH).append(": ").append(length).append("\r\n\r\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[head.length + length];
		System.arraycopy(head, 0, bytes, 0, head.length);
		if (length > 0)
			System.arraycopy(content, 0, bytes, head.length, length);
		return bytes;
	}

	public String toString() {
		return new String(encodeAsBytes(), StandardCharsets.UTF_8);
	}
}
