package org.json.smile;

import java.util.Map;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.impl.UnknownSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

public class Utility 
{
	/**
	 * Reads every JSON object as a JSONObject (arrays as ArrayList, whole numbers as Integer when
	 * they fit, else Long, fractions as Double) and writes objects that are no map, collection,
	 * array, number, string or boolean as their toString text.
	 */
	static final ObjectMapper mapper = new ObjectMapper();
	
	static 
	{
		SimpleModule module = new SimpleModule();
		module.addAbstractTypeMapping(Map.class, JSONObject.class);
		module.setSerializerModifier(new BeanSerializerModifier() 
		{
			public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription desc, JsonSerializer<?> serializer) 
			{
				if (serializer instanceof BeanSerializerBase || serializer instanceof UnknownSerializer)
					return ToStringSerializer.instance;
				return serializer;
			}
		});
		mapper.registerModule(module);
	}
	
	public static JSONObject parseJson(String text) throws JSONException 
	{
		try 
		{
			return mapper.readValue(text, JSONObject.class);
		} 
		catch (Exception e) 
		{
			throw new JSONException(e.getMessage(), e);
		}
	}
}
