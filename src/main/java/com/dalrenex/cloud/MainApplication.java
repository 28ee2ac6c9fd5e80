package com.dalrenex.cloud;

import android.app.Application;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Holds the signed-in client and the credentials of this session in memory only.
 */
public class MainApplication extends Application
{
	private WcfClientLibStorage mClient = null;
	private String mUsername = null;
	private String mPassword = null;

	public WcfClientLibStorage getClient()
	{
		return mClient;
	}

	public void setClient(WcfClientLibStorage client)
	{
		mClient = client;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}
}
