/*
 * Extends Result with a command, its parameter and a command id read from a JSON reply. Each of
 * these stays null when its key is missing or unreadable, and they are exposed only through
 * getters.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeRequestResult extends Result
{
	String mCmd = null;
	String mPara = null;
	String mCmdId = null;
	
	public NodeRequestResult()
	{
		
	}
	
	public NodeRequestResult(JSONObject JsonObj)
	{
		// Superclass parsing runs before these three keys are read.
		super(JsonObj);
		String name = "Para";
		if (JsonObj.has(name))
			try
			{
					mPara = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
		name = "Cmd";
		if (JsonObj.has(name))
			try
			{
					mCmd = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
		name = "CmdId";
		if (JsonObj.has(name))
			try
			{
					mCmdId = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
	}
	
	public String getCmd()
	{
		return mCmd;
	}
	
	public String getPara()
	{
		return mPara;
	}
	
	public String getCmdId()
	{
		return mCmdId;
	}
}
