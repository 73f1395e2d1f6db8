/*
 * Keeps open WSMessageChannel objects in a concurrent map keyed by their local port.
 * getMessageChannel returns an existing channel or, when reopen is set, connects a new one to the
 * hop. Channels remove themselves through removeMessageChannel, and dispose closes them all.
 */
package com.smile.telephony.sip.stack;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smile.util.ResourceStore;

public class WSMessageProcessor implements MessageProcessor {

    public static final String PROTOCOL_SIP = "sip";
    public static final String PROTOCOL_SIP_SMILE = "sip.smile-soft.com";
    public static final String[] PROTOCOLS = new String[] {PROTOCOL_SIP, PROTOCOL_SIP_SMILE};

    protected SipStack sipStack;
    private Map channels = new ConcurrentHashMap();

    public WSMessageProcessor(SipStack sipStack, int port) throws Exception {
        this.sipStack = sipStack;
    }

    public synchronized MessageChannel getMessageChannel(Hop hop, boolean reopen) throws Exception {
        WSMessageChannel channel = null;
        // The loop stops at the first channel in the map, so any open channel is returned whatever
        // the hop; null comes back when none is open and reopen is false.
        for (Iterator itr = channels.values().iterator(); itr.hasNext() && null == channel; channel = (WSMessageChannel) itr.next());
        if (null == channel && reopen) {
            String url = hop.getTransport() + "://" + hop.getHost() + ":" + hop.getPort();
            String protocol = sipStack.isClient() ? PROTOCOL_SIP_SMILE : PROTOCOL_SIP;
            channel = new WSMessageChannel(url, protocol, this, sipStack);
            channels.put(Integer.valueOf(channel.getLocalPort()), channel);
            ResourceStore.toLog("open channel " + channel);
        }
        return channel;
    }

    protected synchronized String removeMessageChannel(int port) {
        WSMessageChannel channel = (WSMessageChannel) channels.remove(Integer.valueOf(port));
        ResourceStore.error("remove channel " + channel + " on port " + port);
        // This host name is the key onClose passes to onConnectionLost; null means the port had no
        // entry.
        return null != channel ? channel.getPeerAddress().getHostName() : null;
    }

    public void dispose() {
        // Each close() also removes its entry from the map, which the ConcurrentHashMap iterator
        // tolerates.
        for (Iterator itr = channels.values().iterator(); itr.hasNext();) {
            ((WSMessageChannel) itr.next()).close();
        }
        channels.clear();
    }
}
