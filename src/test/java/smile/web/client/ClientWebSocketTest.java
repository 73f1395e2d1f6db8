/*
 * Tests ClientWebSocket against two local servers. The first is a Java-WebSocket peer that answers
 * JSON request frames by method; the second is a raw socket that refuses the handshake.
 * c1ClientWebSocket checks the Basic credential sent in the handshake, results and errors, and an
 * indication that is pushed back as a command. It also checks that 120 concurrent calls each get
 * their own reply, and that closing the socket fails the call that caused the close as well as 60
 * calls still waiting. refusedCredentialsThrowUnauthorized checks that an HTTP 401 answer to the
 * upgrade surfaces as an IOException named Unauthorized.
 */
package smile.web.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.server.WebSocketServer;
import org.json.smile.JSONObject;
import org.json.smile.Utility;
import org.junit.jupiter.api.Test;

public class ClientWebSocketTest {

	/** Accepts the offered subprotocol and echoes it, as the server does. */
	static class AnyProtocol implements IProtocol {
		/**
		 * Records the client's subprotocol header so that getProvidedProtocol returns it in the
		 * handshake answer.
		 */
		String offered = "";

		public boolean acceptProvidedProtocol(String header) {
			offered = header;
			return true;
		}

		public String getProvidedProtocol() {
			return offered;
		}

		public IProtocol copyInstance() {
			return new AnyProtocol();
		}
	}

	/** Tiny JSON-RPC peer: "echo" answers its params, "fail" an error, "hang" closes, an indication is pushed back. */
	static class Peer extends WebSocketServer {
		/**
		 * Released in onStart, so the test does not connect before the server is listening.
		 */
		CountDownLatch started = new CountDownLatch(1);
		/**
		 * Written on the server's thread and read by the test thread, so it is volatile.
		 */
		volatile String authorization;
		/**
		 * Counted down once for each of the 60 hold requests, which the test waits on before
		 * closing the connection.
		 */
		CountDownLatch held = new CountDownLatch(60);

		Peer() {
			// Port 0 lets the system choose a free port, which getPort reports. The single draft
			// accepts any offered subprotocol.
			super(new InetSocketAddress("localhost", 0), Collections.<Draft>singletonList(
					new Draft_6455(Collections.emptyList(), Collections.<IProtocol>singletonList(new AnyProtocol()))));
		}

		/** Read before the handshake is answered, so the client's constructor returns after it. */
		public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
				ClientHandshake request) throws InvalidDataException {
			authorization = request.getFieldValue("Authorization");
			return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		public void onMessage(WebSocket conn, String message) {
			try {
				JSONObject request = Utility.parseJson(message);
				Object method = request.get("method");
				JSONObject reply = new JSONObject();
				// The reply carries the request's id, which is how the client matches it to the
				// waiting call.
				reply.put("id", request.get("id"));
				if ("echo".equals(method)) {
					reply.put("result", request.get("params"));
				} else if ("fail".equals(method)) {
					reply.put("error", Collections.singletonMap("message", "bad request"));
				} else if ("hold".equals(method)) {
					// A hold request is never answered, so its caller stays pending until the
					// socket closes.
					held.countDown();
					return;
				} else if ("hang".equals(method)) {
					// Closing without a reply makes this call, and every pending one, end with the
					// socket closed.
					conn.close();
					return;
				} else {
					// Any other method gets a fresh message with no id and the method pushed,
					// which the client treats as a command from the server.
					reply = new JSONObject();
					reply.put("method", "pushed");
					reply.put("params", request.get("params"));
				}
				conn.send(reply.toString());
			} catch (Exception e) {
				// onMessage cannot throw checked exceptions, so parse errors are rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}

		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		public void onError(WebSocket conn, Exception e) {
		}

		public void onStart() {
			started.countDown();
		}
	}

	@Test
	void c1ClientWebSocket() throws Exception {
		Peer peer = new Peer();
		peer.start();
		// Waits for onStart, so the constructor below does not race the server's bind.
		assertTrue(peer.started.await(10, TimeUnit.SECONDS));
		final BlockingQueue<Object[]> commands = new LinkedBlockingQueue<Object[]>();
		ClientWebSocket socket = new ClientWebSocket("ws://localhost:" + peer.getPort() + "/", "ann", "secret", null, new WebSocketListener() {
			public void processCommand(String method, Map params) {
				commands.add(new Object[] { method, params, Thread.currentThread().getName() });
			}
		});
		try {
			// The peer must have recorded the Basic Authorization value built from the user name
			// and password given above.
			assertEquals("Basic YW5uOnNlY3JldA==", peer.authorization);
			Map params = new HashMap();
			params.put("n", 7);
			// assertEquals compares the boxed types, so 7 must come back as an Integer and this
			// value, beyond int range, as a Long. The text checks that a non-ASCII letter and a
			// quote survive escaping.
			params.put("time", 1700000000000L);
			params.put("text", "\u00e9\"x");
			assertEquals(params, socket.sendCommand("echo", params, 5000));
			// The error's message text becomes the message of the exception that sendCommand
			// throws.
			assertEquals("bad request", assertThrows(Exception.class, () -> socket.sendCommand("fail", params, 5000)).getMessage());

			socket.sendIndication("notify", params);
			// The peer answers the indication with a pushed message carrying the same params,
			// which the listener records with its thread name.
			Object[] command = commands.poll(5, TimeUnit.SECONDS);
			assertEquals("pushed", command[0]);
			assertEquals(params, command[1]);
			// The listener must be called on a thread other than Java-WebSocket's connection read
			// thread, whose names start with this prefix.
			assertFalse(((String) command[2]).startsWith("WebSocketConnectReadThread"));

			// commands from many threads at once: every reply reaches its caller, and every call
			// still pending when the peer closes fails
			ExecutorService pool = Executors.newFixedThreadPool(120);
			List<Future<Object>> calls = new ArrayList<Future<Object>>();
			for (int i = 0; i < 120; i++) {
				// Each call sends a different n, so a reply delivered to the wrong caller fails
				// the check below.
				final Map echo = Collections.singletonMap("n", i);
				calls.add(pool.submit(() -> socket.sendCommand("echo", echo, 5000)));
			}
			for (int i = 0; i < 120; i++)
				assertEquals(Collections.singletonMap("n", i), calls.get(i).get());
			calls.clear();
			for (int i = 0; i < 60; i++)
				calls.add(pool.submit(() -> socket.sendCommand("hold", params, 20000)));
			// Waits until the peer has received all 60 holds, so they are pending before the hang
			// closes the socket.
			assertTrue(peer.held.await(10, TimeUnit.SECONDS));

			assertEquals("socket closed", assertThrows(Exception.class, () -> socket.sendCommand("hang", params, 10000)).getMessage());
			for (Future<Object> call : calls)
				assertEquals("socket closed", assertThrows(ExecutionException.class, () -> call.get(5, TimeUnit.SECONDS)).getCause().getMessage());
			pool.shutdown();
		} finally {
			peer.stop();
		}
	}

	@Test
	void refusedCredentialsThrowUnauthorized() throws Exception {
		// Port 0 gives a free local port for a plain socket that speaks just enough HTTP to
		// refuse.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket s = server.accept()) {
					// One read takes in the client's upgrade request, which is then answered with
					// 401 and an empty body instead of the 101 that a WebSocket upgrade needs.
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
					out.flush();
				} catch (IOException e) {
				}
			}
		}.start();
		try {
			IOException e = assertThrows(IOException.class,
					() -> new ClientWebSocket("ws://localhost:" + server.getLocalPort() + "/", "ann", "wrong", null, null));
			assertEquals("Unauthorized", e.getMessage());
		} finally {
			server.close();
		}
	}
}
