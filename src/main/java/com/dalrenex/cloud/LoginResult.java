/*
 * Holds the reply to a login: the base Result fields read by the superclass, plus a cookie, two
 * endpoints, a relay server, an hour count, a nested user and a product name, all taken from the
 * same JSON object. Each key is copied only when it is present and readable as the expected type.
 * Otherwise the field keeps its declared default.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResult extends Result
{
	String Cookie = "";
	String NSEndPoint = "";
	String LSEndPoint = "";
	String RelayServer = "";
	public String BrandingProductName = "CloudName_Place_Holder";
	/**
	 * Stays at 4 when the reply has no Hours key or its value cannot be read as an int.
	 */
	int Hours = 4;
	SingleUser User;
	
	public LoginResult()
	{
		
	}
	
	public LoginResult(JSONObject JsonObj)
	{
		super(JsonObj);
		// Each read failure is swallowed, so one bad key does not stop the later keys from being
		// parsed.
		String name = "Cookie";
		if (JsonObj.has(name))
			try
			{
				Cookie = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
		name = "NSEndPoint";
		if (JsonObj.has(name))
			try
			{
				NSEndPoint = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
		name = "LSEndPoint";
		if (JsonObj.has(name))
			try
			{
				LSEndPoint = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
		name = "RelayServer";
		if (JsonObj.has(name))
			try
			{
				RelayServer = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
		name = "Hours";
		if (JsonObj.has(name))
			try
			{
				Hours = JsonObj.getInt(name);
			} catch (JSONException e1)
			{
			}
		
		name = "User";
		if (JsonObj.has(name))
			try
			{
				// User stays null when the key is absent or its value is not a JSON object.
				User = new SingleUser( JsonObj.getJSONObject(name));
			} catch (JSONException e1)
			{
			}
		name = "BrandingProductName";
		if (JsonObj.has(name))
			try
			{
				BrandingProductName = JsonObj.getString(name);
			} catch (JSONException e1)
			{
			}
	}

	public String getCookie()
	{
		return Cookie;
	}

	public void setCookie(String cookie)
	{
		Cookie = cookie;
	}

	public String getNSEndPoint()
	{
		return NSEndPoint;
	}

	public void setNSEndPoint(String nSEndPoint)
	{
		NSEndPoint = nSEndPoint;
	}

	public String getLSEndPoint()
	{
		return LSEndPoint;
	}

	public void setLSEndPoint(String lSEndPoint)
	{
		LSEndPoint = lSEndPoint;
	}

	public String getRelayServer()
	{
		return RelayServer;
	}

	public void setRelayServer(String relayServer)
	{
		RelayServer = relayServer;
	}



	public int getHours()
	{
		return Hours;
	}

	public void setHours(int hours)
	{
		Hours = hours;
	}

	public SingleUser getUser()
	{
		return User;
	}

	public void setUser(SingleUser user)
	{
		User = user;
	}
	
	
}
