/*
 * Runs JSON request/response calls and one-way messages over a WebSocket. sendCommand registers an
 * RPC under a random id, sends it and blocks. onTextFrame matches replies by id and wakes the
 * waiting caller. Frames without an id are handed to the listener on a new thread. onClose fails
 * every pending call.
 */
package smile.web.client;

import com.smile.net.WebSocket;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;
import org.json.smile.Utility;

public class ClientWebSocket extends WebSocket 
{
	private WebSocketListener listener;
	private ConcurrentHashMap rpcs = new ConcurrentHashMap();
	private Random random = new Random();
	
	public ClientWebSocket(String url, String username, String password, String proxy, WebSocketListener listener) throws Exception 
	{
		super(url, "json.api.smile-soft.com", username, password, proxy);
		this.listener = listener;
	}
	
	/**
	 * Blocks up to timeout milliseconds and returns the reply's result. It returns null if no
	 * reply arrives in time. It throws if the reply carries an error or the socket closes.
	 */
	public Object sendCommand(String method, Map params, long timeout) 
		throws Exception
	{
		RPC rpc = new RPC(method, params, timeout);
		return rpc.call();
	}
	
	public void sendIndication(String method, Map params) throws Exception
	{
		JSONObject jobj = new JSONObject();
		jobj.put("method", method);
		jobj.put("params", params);
		
		// The frame has no "id", so nothing is registered in rpcs and no reply is awaited.
		sendTextFrame(jobj.toString().getBytes("UTF-8"));
	}
	
	protected void onTextFrame(byte[] content) 
	{
		String str = null;
		// пытаемся распаковать json объект входящий
		try 
		{
			try
			{
				str = new String(content, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				str = new String(content);
			}
			
			JSONObject json = Utility.parseJson(str);
			Object id = json.get("id");
			if(id != null) 
			{
				// Removing the entry delivers each reply once. A reply with an unknown id leaves
				// rpc null, and the resulting exception is caught below and printed with the
				// frame.
				RPC rpc = (RPC) rpcs.remove(id);
				
				Object result = json.get("result");
				if(result != null) 
				{
					rpc.setResult(result);
				} 
				else 
				{
					JSONObject error = (JSONObject) json.get("error");
					// A frame without "result" counts as a failure. Its message comes from
					// error.message, or is null when there is no error object.
					rpc.setError((error!=null)?error.get("message"):null);
				}
			} 
			else 
			{
				// обрабатываем входящую команду
				new CommandHandler(json);
			}
		} 
		catch (Throwable e) 
		{
			System.out.println(e + ": " + str);
		}
	}
	/**
	 * Each waiting call is woken with "socket closed" so it throws instead of sitting out its
	 * timeout.
	 */
	protected void onClose(int code, int cause) 
	{
		Iterator it = rpcs.values().iterator();
		while(it.hasNext()) 
		{
			RPC rpc = (RPC) it.next();
			rpc.setError("socket closed");
		}
		rpcs.clear();
	}
	
	/**
	 * The constructor starts a thread for each incoming command, so processCommand runs off the
	 * frame-reading thread and may run concurrently.
	 */
	class CommandHandler implements Runnable 
	{
		String method;
		Map parameters;
		
		public CommandHandler(JSONObject json) 
			throws JSONException 
		{
			this.method = (String) json.get("method");
			JSONObject jobj = (JSONObject) json.get("params");
			this.parameters = jobj.getMap();
			new Thread(this).start();
		}
		
		public void run() 
		{
			listener.processCommand(method, parameters);
		}
	}
	class RPC 
	{
		int id = -1;
		private String message;
		private Object result;
		private boolean error;
		private long timeout;
		
		public RPC(String method, Map params, long timeout) throws Exception 
		{
			JSONObject jobj = new JSONObject();
			jobj.put("method", method);
			jobj.put("params", params);
			
			this.id = random.nextInt();
			jobj.put("id", id);
			this.message = jobj.toString();
			this.timeout = timeout; 
		}
		public synchronized void setResult(Object result) 
		{
			this.result = result;
			notify();
		}
		public synchronized void setError(Object result) 
		{
			this.result = result;
			this.error = true;
			notify();
		}
		/**
		 * The monitor is held while registering and sending, and is released only inside wait.
		 * setResult and setError therefore cannot notify before the caller is waiting. A timeout
		 * of 0 waits until notified.
		 */
		public synchronized Object call() throws Exception 
		{
			// регистрируем вызов до отправки, чтобы быстрый ответ не потерялся
			rpcs.put(id, this);
			sendTextFrame(message.getBytes("UTF-8"));
			try 
			{
				wait(timeout);
			} 
			catch (InterruptedException e) 
			{
			}
			// This is needed for the timeout case, where onTextFrame never removed the entry.
			rpcs.remove(id);
			if(error) 
			{
				throw new Exception(result.toString());
			}
			return result;
		}
	}

}
