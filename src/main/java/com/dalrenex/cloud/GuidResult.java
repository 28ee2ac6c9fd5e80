/*
 * Extends Result with an optional Guid read from the JSON object's Guid key; the field stays null
 * when the key is absent or reading it fails.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidResult extends Result
{
	String mGuid = null;
	public GuidResult()
	{		
	}
	
	public GuidResult(JSONObject JsonObj)
	{
		super (JsonObj);
		
		if (JsonObj.has("Guid"))
		{
			try
			{
				mGuid = JsonObj.getString("Guid");
			}
			catch (JSONException ex)
			{				
			}
		}
	}
	
	public String getGuid ()
	{
		return mGuid;
	}
	
	public void setGuid(String g)
	{
		mGuid = g;
	}
}
