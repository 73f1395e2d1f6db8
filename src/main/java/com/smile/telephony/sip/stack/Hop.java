package com.smile.telephony.sip.stack;

/**
 * Next hop of a message: host, port and transport ("ws" or "wss").
 */
public class Hop {

	private String host;
	private int port;
	private String transport;

	public Hop(String host, int port, String transport) {
		this.host = host;
		this.port = port;
		this.transport = transport;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getTransport() {
		return transport;
	}
}
