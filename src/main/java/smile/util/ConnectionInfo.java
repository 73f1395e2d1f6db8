/*
 * Holds the server, proxy, authentication name and password of one connection. The first three are
 * fixed at construction, and setPassword is the only way to change a value afterwards.
 */
package smile.util;

/**
 * Address and credentials of the current connection to the server.
 */
public class ConnectionInfo 
{
	private String server;
	private String proxy;
	private String authName;
	private String password;

	public ConnectionInfo(String server, String proxy, String authName, String password) 
	{
		this.server = server;
		this.proxy = proxy;
		this.authName = authName;
		this.password = password;
	}

	public String getServer() 
	{
		return server;
	}

	public String getProxy() 
	{
		return proxy;
	}

	public String getAuthName() 
	{
		return authName;
	}

	public String getPassword() 
	{
		return password;
	}

	public void setPassword(String password) 
	{
		this.password = password;
	}
}
