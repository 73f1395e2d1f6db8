package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.io.IOException;

/**
 * A connection that SIP messages are sent over.
 */
public interface MessageChannel {

	void sendMessage(Message message) throws IOException;
}
