/*
 * Carries SIP messages over one outbound WebSocket connection, one message per text frame.
 * sendMessage encodes and sends a message, and closes the socket after a REGISTER response that is
 * a 302 or carries a Warning header. onTextFrame parses an incoming frame into a Request or
 * Response and hands it to the SipStack. Both close and onClose remove the channel from its
 * WSMessageProcessor by local port, but only onClose reports a lost connection.
 */
package com.smile.telephony.sip.stack;

import com.smile.net.WebSocket;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.net.InetAddress;

import smile.util.ResourceStore;

public class WSMessageChannel extends WebSocket implements MessageChannel {

	private WSMessageProcessor messageProcessor;
	private SipStack sipStack;
	private InetAddress peerAddress;
	private int peerPort;

	protected WSMessageChannel(String url, String protocol, WSMessageProcessor messageProcessor, SipStack stack) throws Exception {
		super(url, protocol, null, null, stack.getOutboundProxy());
		this.messageProcessor = messageProcessor;
		this.sipStack = stack;
		peerAddress = super.getInetAddress();
		peerPort = super.getPort();
	}

	public InetAddress getPeerAddress() {
		return peerAddress;
	}

	public int getPeerPort() {
		return peerPort;
	}

	@Override
	public void sendMessage(Message sipMessage) throws IOException {
		sendTextFrame(sipMessage.encodeAsBytes());
		if (sipStack.channelLog())
			ResourceStore.toLog(peerAddress + ":" + peerPort + "\t<-\t" + sipMessage.getCSeq().getSequenceNumber() //
					+ " " + sipMessage.getCSeq().getMethod() //
					+ " " + (sipMessage instanceof Response ? ((Response) sipMessage).getStatusCode() : ""));

		// close the channel when a registration is redirected or answered with a warning
		if (sipMessage instanceof Response && sipMessage.getCSeq().getMethod().equals("REGISTER")) {
			int code = ((Response) sipMessage).getStatusCode();
			if (code == 302 || sipMessage.hasHeader("Warning")) {
				try {
					// The calling thread blocks for one second before close(); an interrupt ends
					// the wait early and is ignored.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				close();
			}
		}
	}

	/**
	 * Scans for CRLF. j marks the start of the current line, and crlf records that a line has just
	 * ended, so a line is committed only when the next byte shows it is not folded. A second CRLF
	 * directly after one ends the headers, leaving i on the first body byte.
	 */
	protected void onTextFrame(byte[] buf) {
		boolean crlf = false;
		int i = 0;
		int j = 0;
		Message sipMessage = null;

		try {
			String line = "";
			for (; i < buf.length; i++) {
				if (buf[i] == '\n' && i > 0 && buf[i - 1] == '\r') {
					if (crlf) {
						i++;
						break;
					}
					crlf = true;
				} else if (crlf) {
					// A line starting with a space or tab continues the previous header, so "Via:
					// a\r\n b" is joined into "Via: a b".
					if (buf[i] == ' ' || buf[i] == '\t') {
						line += new String(buf, j, i - j - 2).trim() + " ";
						crlf = false;
					} else {
						line += new String(buf, j, i - j).trim();
						// The first committed line is the start line: "SIP/2.0 200 OK" becomes a
						// Response, and anything else becomes a Request stamped with the peer
						// address and port.
						if (sipMessage == null)
							if (line.startsWith("SIP")) {
								sipMessage = new Response(line);
							} else {
								sipMessage = new Request(line);
								((Request) sipMessage).setReceived(peerAddress.getHostAddress(), peerPort);
							}
						else
							sipMessage.addHeader(line);
						line = "";
						if (buf[i] != '\r')
							crlf = false;
					}
					j = i;
				}
			}

			if (sipMessage == null) { return; }

			ContentLengthHeader clh = sipMessage.getContentLengthHeader();
			// Without Content-Length the rest of the frame is the body; for example, a 500-byte
			// frame whose headers end at i = 420 gets 80 bytes.
			int contentLength = clh != null ? clh.getContentLength() : buf.length - i;

			if (contentLength > buf.length - i)
				throw new IllegalArgumentException("Content-Length " + contentLength + " exceeds frame body " + (buf.length - i));

			if (contentLength > 0) {
				byte[] content = new byte[contentLength];
				System.arraycopy(buf, i, content, 0, contentLength);
				sipMessage.setContentBytes(content);
			}

			if (sipStack.channelLog())
				ResourceStore.toLog(peerAddress + ":" + peerPort + "\t-> " + sipMessage.getCSeq().getSequenceNumber() //
						+ " " + sipMessage.getCSeq().getMethod() //
						+ (sipMessage instanceof Request ? "" : " " + ((Response) sipMessage).getStatusCode()));
			sipStack.processMessage(sipMessage, this);
		} catch (Throwable ex) {
			// Parse errors and exceptions from processMessage alike are printed with the raw frame
			// and swallowed, so the socket keeps receiving.
			ex.printStackTrace();
			System.out.println(new String(buf));
			if (sipStack.channelLog())
				ResourceStore.toLog(peerAddress + "\tInvalid message - " + ex.getMessage());
		}
	}

	public void close() {
		super.close();
		messageProcessor.removeMessageChannel(getLocalPort());
	}

	public void onClose(int code, int cause) {
		super.onClose(code, cause);
		// Only a removal that still finds the entry returns the peer host name, so a channel
		// already removed by close() does not trigger onConnectionLost.
		String key = messageProcessor.removeMessageChannel(getLocalPort());
		if (key != null) {
			sipStack.onConnectionLost(key);
		}
	}
}
