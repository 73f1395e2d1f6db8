package org.json.smile;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object: a mutable map whose nested objects are JSONObjects and arrays ArrayLists;
 * toString gives the JSON text.
 */
public class JSONObject extends HashMap 
{
	public JSONObject() 
	{
	}
	
	public JSONObject(Map map) 
	{
		super(map);
	}
	
	public Map getMap() 
	{
		return this;
	}
	
	public String toString() 
	{
		try 
		{
			return Utility.mapper.writeValueAsString(this);
		} 
		catch (Exception e) 
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
