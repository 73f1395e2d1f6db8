package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import smile.util.ResourceStore;

/**
 * Sends SIP messages over WebSocket channels and receives what arrives on them; a user agent
 * subclasses it and overrides processMessage and onConnectionLost.
 */
public class SipStack {

	private boolean client;
	private String outboundProxy;
	private MessageProcessor messageProcessor;

	public SipStack(boolean client, String outboundProxy) {
		this.client = client;
		this.outboundProxy = outboundProxy;
		try {
			messageProcessor = new WSMessageProcessor(this, 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isClient() {
		return client;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}

	/** True when the system property "sip.log" is "true". */
	public boolean channelLog() {
		return Boolean.getBoolean("sip.log");
	}

	/** The open channel, or a new one to the hop. */
	public MessageChannel getMessageChannel(Hop hop) throws Exception {
		return messageProcessor.getMessageChannel(hop, true);
	}

	public void sendMessage(Message message, Hop hop) throws Exception {
		getMessageChannel(hop).sendMessage(message);
	}

	/** Called with each message received on a channel. */
	public void processMessage(Message message, MessageChannel channel) {
		ResourceStore.syslog("SIP message not processed:\n" + message);
	}

	/** Called with the peer host name when the peer closes a channel. */
	public void onConnectionLost(String host) {
		ResourceStore.syslog("SIP connection lost to " + host);
	}

	public void dispose() {
		messageProcessor.dispose();
	}
}
