package com.smile.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import com.smile.security.TrustManager;

/**
 * Client end of a WebSocket connection (ws or wss). The constructor connects and returns once the
 * connection is open; text frames are handed to onTextFrame in order on the reader thread.
 */
public abstract class WebSocket 
{
	private Client client;
	private InetAddress inetAddress;
	private int port;
	private int localPort;
	private volatile boolean opened;
	private volatile String closeReason;
	private volatile Exception error;

	/**
	 * @param url ws://host:port/... or wss://host:port/...
	 * @param protocol subprotocol offered in the handshake, or null
	 * @param username sent with password as HTTP Basic credentials when not null
	 * @param proxy HTTP proxy "host:port", or null
	 * @throws IOException "Unauthorized" (401) or "Forbidden" (403) when the server refuses the
	 *         credentials, another message when the connection fails otherwise
	 */
	protected WebSocket(String url, String protocol, String username, String password, String proxy) throws Exception 
	{
		URI uri = new URI(url);
		Map<String, String> headers = new HashMap<String, String>();
		if (username != null) 
		{
			String credentials = username + ":" + (password != null ? password : "");
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		Draft_6455 draft = protocol == null ? new Draft_6455() 
			: new Draft_6455(Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol(protocol)));
		client = new Client(uri, draft, headers);
		if (proxy != null) 
		{
			int n = proxy.lastIndexOf(':');
			client.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.substring(0, n), Integer.parseInt(proxy.substring(n + 1)))));
		}
		if ("wss".equals(uri.getScheme())) 
		{
			// the project's TrustManager decides on the chain and the host name
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new javax.net.ssl.TrustManager[] { new TrustManager(InetAddress.getByName(uri.getHost())) }, null);
			client.setSocketFactory(context.getSocketFactory());
		}
		if (!client.connectBlocking()) 
		{
			// a refused handshake closes with "Invalid status code received: 401 ..."
			String reason = closeReason != null ? closeReason : "";
			if (reason.indexOf("received: 401") != -1)
				throw new IOException("Unauthorized");
			if (reason.indexOf("received: 403") != -1)
				throw new IOException("Forbidden");
			throw new IOException(error != null ? error.toString() : "connection failed: " + reason);
		}
		InetSocketAddress remote = client.getRemoteSocketAddress();
		inetAddress = remote.getAddress();
		port = remote.getPort();
		localPort = client.getLocalSocketAddress().getPort();
	}

	/**
	 * Called for each received text frame, on the connection's reader thread.
	 */
	protected abstract void onTextFrame(byte[] content);

	protected void sendTextFrame(byte[] content) throws IOException 
	{
		try 
		{
			client.send(new String(content, StandardCharsets.UTF_8));
		} 
		catch (WebsocketNotConnectedException e) 
		{
			throw new IOException("socket closed");
		}
	}

	/**
	 * Called once when an open connection has closed.
	 * @param code WebSocket close code
	 * @param cause 1 when the peer or the network closed it, 0 when it was closed here
	 */
	protected void onClose(int code, int cause) 
	{
	}

	/**
	 * Starts closing the connection; onClose follows on the reader thread.
	 */
	public void close() 
	{
		client.close();
	}

	public int getLocalPort() 
	{
		return localPort;
	}

	public InetAddress getInetAddress() 
	{
		return inetAddress;
	}

	public int getPort() 
	{
		return port;
	}

	class Client extends WebSocketClient 
	{
		Client(URI uri, Draft_6455 draft, Map<String, String> headers) 
		{
			super(uri, draft, headers, 10000);
		}

		protected void onSetSSLParameters(SSLParameters sslParameters) 
		{
			// no endpoint identification here: TrustManager checks the host name
		}

		public void onOpen(ServerHandshake handshake) 
		{
			opened = true;
		}

		public void onMessage(String message) 
		{
			onTextFrame(message.getBytes(StandardCharsets.UTF_8));
		}

		public void onClose(int code, String reason, boolean remote) 
		{
			if (opened)
				WebSocket.this.onClose(code, remote ? 1 : 0);
			else
				closeReason = reason;
		}

		public void onError(Exception ex) 
		{
			if (!opened && error == null)
				error = ex;
		}
	}
}
