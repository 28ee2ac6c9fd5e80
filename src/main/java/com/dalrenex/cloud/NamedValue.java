/*
 * Holds a name and value pair along with an identifier and a last access time. The JSON
 * constructor fills only Name and Value, so NvGuid and LastAccessTime stay null until they are
 * set.
 */
package com.dalrenex.cloud;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedValue
{
	String Name;
	String Value;
	UUID   NvGuid;
	Date   LastAccessTime;
	
	public String getName()
	{
		return Name;
	}
	
	public void setName(String name)
	{
		Name = name;
	}
	
	public String getValue()
	{
		return Value;
	}
	
	public void setValue(String value)
	{
		Value = value;
	}
	
	public UUID getNvGuid()
	{
		return NvGuid;
	}
	
	public void setNvGuid(UUID nvGuid)
	{
		NvGuid = nvGuid;
	}
	
	public Date getLastAccessTime()
	{
		return LastAccessTime;
	}
	
	public void setLastAccessTime(Date lastAccessTime)
	{
		LastAccessTime = lastAccessTime;
	}
	
	public NamedValue ()
	{
		
	}
	
	/**
	 * A missing key, or one that getString rejects, leaves its field null.
	 */
	public NamedValue (JSONObject JsonObj)
	{
		
		String name = "Name";
		if (JsonObj.has(name))
		try
		{
			Name = JsonObj.getString(name);
		} catch (JSONException e1)
		{
		}
		
		name = "Value";
		if (JsonObj.has(name))
		try
		{
			Value = JsonObj.getString(name);
		} catch (JSONException e1)
		{
		}
	}

}
