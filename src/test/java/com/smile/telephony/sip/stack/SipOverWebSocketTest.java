/*
 * Tests the SIP stack's WebSocket transport and its message parser. Peer is a WebSocket server on
 * a free localhost port that queues the protocol header of each connection and each text frame.
 * Stack queues each received message and each lost-connection host. The first test drives one hop
 * through a sent request, a received response, a received request with Via stamping, a close after
 * a 302 and a peer close. The second checks header aliases, replacement, serialisation and
 * rejection of malformed lines.
 */
package com.smile.telephony.sip.stack;

import static org.junit.jupiter.api.Assertions.*;

import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

public class SipOverWebSocketTest {

	/** Tiny WebSocket peer that accepts either SIP subprotocol and queues what it receives. */
	static class Peer extends WebSocketServer {
		BlockingQueue frames = new LinkedBlockingQueue();
		BlockingQueue protocols = new LinkedBlockingQueue();
		volatile org.java_websocket.WebSocket conn;
		CountDownLatch started = new CountDownLatch(1);

		Peer() {
			// Port 0 lets the system pick a free port, read back with getPort. Both SIP
			// subprotocols are accepted, so only the assertion on the requested one decides which
			// is used.
			super(new InetSocketAddress("localhost", 0), Collections.<Draft>singletonList(new Draft_6455(Collections.emptyList(),
					Arrays.<IProtocol>asList(new Protocol(WSMessageProcessor.PROTOCOL_SIP_SMILE), new Protocol(WSMessageProcessor.PROTOCOL_SIP)))));
		}

		public void onOpen(org.java_websocket.WebSocket c, ClientHandshake h) {
			conn = c;
			// This is the header the client asked for, so each new connection adds one entry.
			protocols.add(h.getFieldValue("Sec-WebSocket-Protocol"));
		}

		public void onMessage(org.java_websocket.WebSocket c, String s) {
			frames.add(s);
		}

		public void onClose(org.java_websocket.WebSocket c, int code, String reason, boolean remote) {
		}

		public void onError(org.java_websocket.WebSocket c, Exception e) {
		}

		public void onStart() {
			// The test waits on this latch, so the port is bound before the stack connects.
			started.countDown();
		}
	}

	static class Stack extends SipStack {
		BlockingQueue messages = new LinkedBlockingQueue();
		BlockingQueue lost = new LinkedBlockingQueue();

		Stack() {
			super(true, null);
		}

		public void processMessage(Message message, MessageChannel channel) {
			messages.add(message);
		}

		public void onConnectionLost(String host) {
			lost.add(host);
		}
	}

	@Test
	void c2SipOverWebSocket() throws Exception {
		Peer peer = new Peer();
		peer.start();
		assertTrue(peer.started.await(5, TimeUnit.SECONDS));
		Stack stack = new Stack();
		try {
			Hop hop = new Hop("localhost", peer.getPort(), "ws");
			MessageChannel channel = stack.getMessageChannel(hop);
			// The same hop gives back the cached open channel.
			assertSame(channel, stack.getMessageChannel(hop));
			assertEquals(WSMessageProcessor.PROTOCOL_SIP_SMILE, peer.protocols.poll(5, TimeUnit.SECONDS));

			Request options = new Request("OPTIONS sip:peer@localhost SIP/2.0");
			options.addHeader("CSeq: 1 OPTIONS");
			options.setContentBytes("ping".getBytes(StandardCharsets.UTF_8));
			stack.sendMessage(options, hop);
			// The request is serialised with CRLF line ends and a Content-Length of 4 taken from
			// the body.
			assertEquals("OPTIONS sip:peer@localhost SIP/2.0\r\nCSeq: 1 OPTIONS\r\nContent-Length: 4\r\n\r\nping", peer.frames.poll(5, TimeUnit.SECONDS));

			// answer with a folded header and a body shorter than the frame
			peer.conn.send("SIP/2.0 200 OK\r\nCSeq: 1 OPTIONS\r\nSubject: first\r\n\tsecond\r\nl: 2\r\n\r\nokXX");
			Response ok = (Response) stack.messages.poll(5, TimeUnit.SECONDS);
			assertEquals(200, ok.getStatusCode());
			// The tab continuation line folds into the value with one space, and the compact l
			// header cuts the 4-byte body to 2 bytes.
			assertEquals("first second", ok.getHeader("Subject"));
			assertEquals("ok", new String(ok.getContentBytes(), StandardCharsets.UTF_8));

			// a request from the peer gets received/rport on its top Via
			peer.conn.send("MESSAGE sip:me@localhost SIP/2.0\r\nv: SIP/2.0/WS peer.invalid;rport;branch=z9hG4bK1\r\nVia: SIP/2.0/WS proxy.invalid\r\nCSeq: 7 MESSAGE\r\n\r\n");
			Request message = (Request) stack.messages.poll(5, TimeUnit.SECONDS);
			// The compact v header is read as Via. The top Via gets received set to the peer's
			// address and rport valued with its port and moved last.
			assertEquals("SIP/2.0/WS peer.invalid;branch=z9hG4bK1;received=127.0.0.1;rport=" + peer.getPort(), message.getHeader("Via"));
			assertTrue(message.toString().contains("\r\nVia: SIP/2.0/WS proxy.invalid\r\n"));

			// a 302 answer to REGISTER closes the channel, without a lost-connection report
			Response moved = new Response(302, "Moved Temporarily");
			moved.addHeader("CSeq: 2 REGISTER");
			channel.sendMessage(moved);
			assertTrue(((String) peer.frames.poll(5, TimeUnit.SECONDS)).startsWith("SIP/2.0 302 Moved Temporarily\r\n"));
			// The 302 closed the first channel, so a new one is opened.
			MessageChannel second = stack.getMessageChannel(hop);
			assertNotSame(channel, second);
			assertNull(stack.lost.poll(500, TimeUnit.MILLISECONDS));

			// the peer closing the channel is reported once
			assertNotNull(peer.protocols.poll(5, TimeUnit.SECONDS));
			// onOpen replaced conn for the second connection, and waiting for its protocol entry
			// first makes this close the new connection.
			peer.conn.close();
			assertNotNull(stack.lost.poll(5, TimeUnit.SECONDS));
			assertNull(stack.lost.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			stack.dispose();
			peer.stop();
		}
	}

	@Test
	void messageParsingRules() {
		Request request = new Request("INVITE sip:a@localhost SIP/2.0");
		request.addHeader("i: abc");
		request.addHeader("content-length: 99");
		request.addHeader("Route: <sip:one>");
		request.addHeader("Route: <sip:two>");
		request.setHeader("route", "<sip:three>");
		assertEquals("abc", request.getHeader("CALL-ID"));
		assertEquals(99, request.getContentLengthHeader().getContentLength());
		// Header names come out in canonical form. The one set Route replaces both added ones, and
		// Content-Length is rewritten from the empty body.
		assertEquals("INVITE sip:a@localhost SIP/2.0\r\nCall-ID: abc\r\nRoute: <sip:three>\r\nContent-Length: 0\r\n\r\n", request.toString());
		assertThrows(IllegalArgumentException.class, () -> request.addHeader("no colon"));
		assertThrows(IllegalArgumentException.class, () -> new Request("INVITE sip:a@localhost"));
		assertThrows(IllegalArgumentException.class, () -> new Response("HTTP/1.1 200 OK"));
	}
}
