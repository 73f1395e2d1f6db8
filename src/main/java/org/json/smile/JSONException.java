/*
 * Checked exception that carries a message together with its cause.
 */
package org.json.smile;

public class JSONException extends Exception 
{
	public JSONException(String message, Throwable cause) 
	{
		super(message, cause);
	}
}
