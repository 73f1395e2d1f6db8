package smile.web.client;

import java.util.Map;

/**
 * Receives the commands the server sends on a ClientWebSocket, each on its own thread.
 */
public interface WebSocketListener 
{
	void processCommand(String method, Map params);
}
