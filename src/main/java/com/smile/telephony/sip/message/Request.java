package com.smile.telephony.sip.message;

/**
 * A SIP request; the request line is "METHOD uri SIP/2.0".
 */
public class Request extends Message {

	private String method;
	private String requestURI;
	private String receivedHost;
	private int receivedPort;

	public Request(String requestLine) {
		String[] parts = requestLine.trim().split(" ");
		if (parts.length != 3 || !parts[2].equals("SIP/2.0"))
			throw new IllegalArgumentException("Invalid request line " + requestLine);
		method = parts[0];
		requestURI = parts[1];
	}

	public String getMethod() {
		return method;
	}

	public String getRequestURI() {
		return requestURI;
	}

	protected String getFirstLine() {
		return method + " " + requestURI + " SIP/2.0";
	}

	/**
	 * Records the sender's address to be set on the top Via as received and rport, replacing
	 * earlier values of both. The channel calls it right after the request line, before the
	 * headers are added, so a Via added later is marked when it arrives.
	 */
	public void setReceived(String host, int port) {
		receivedHost = host;
		receivedPort = port;
		markTopVia();
	}

	public void addHeader(String line) {
		boolean noVia = findHeader("Via") == null;
		super.addHeader(line);
		if (noVia)
			markTopVia();
	}

	private void markTopVia() {
		String[] header = findHeader("Via");
		if (header == null || receivedHost == null)
			return;
		String via = header[1];
		// Only the first value of a comma-separated Via header is the top Via.
		int comma = via.indexOf(',');
		String top = comma < 0 ? via : via.substring(0, comma);
		String[] params = top.split(";");
		StringBuffer sb = new StringBuffer(params[0].trim());
		for (int i = 1; i < params.length; i++) {
			String name = params[i].split("=")[0].trim();
			if (!name.equalsIgnoreCase("received") && !name.equalsIgnoreCase("rport"))
				sb.append(';').append(params[i].trim());
		}
		sb.append(";received=").append(receivedHost).append(";rport=").append(receivedPort);
		header[1] = comma < 0 ? sb.toString() : sb + via.substring(comma);
	}
}
