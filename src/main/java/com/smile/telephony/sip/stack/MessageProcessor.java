package com.smile.telephony.sip.stack;

/**
 * Opens and keeps the message channels of one transport.
 */
public interface MessageProcessor {

	MessageChannel getMessageChannel(Hop hop, boolean reopen) throws Exception;

	void dispose();
}
