/*
 * Reports whether the device has an active network, or specifically an active Wi-Fi or mobile one,
 * by asking the system ConnectivityManager through mContext. Each check goes through
 * getNetworkInfo and answers false whenever the lookup fails or no network is active.
 */
package com.dalrenex.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
	
	/**
	 * Has to be assigned before use: while it is null, getNetworkInfo returns null and every check
	 * reports no connection.
	 */
	Context mContext = null;
	public NetworkInfo getNetworkInfo()
	{
	    NetworkInfo networkInfo = null;
		
		if (mContext != null)
		{
			try
			{
				ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			    networkInfo = connMgr.getActiveNetworkInfo();
			}
			catch (Exception e)
			{
				
			}
		}
		
		return networkInfo;
	}
	
	public boolean isConnected()
	{
		boolean isConnected = false;
		try
		{
			NetworkInfo networkInfo = getNetworkInfo();
			if (networkInfo != null)
				isConnected = networkInfo.isConnected();
		}
		catch (Exception e)
		{
		}
		
		return isConnected;
	}
	
	public boolean isConnectedWifi()
	{
		boolean isConnected = false;
		try
		{
			NetworkInfo networkInfo = getNetworkInfo();
			if (networkInfo != null)
				isConnected = networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
		}
		catch (Exception e)
		{
		}
		
		return isConnected;
	}
	
	public boolean isConnectedMobile()
	{
		boolean isConnected = false;
		try
		{
			NetworkInfo networkInfo = getNetworkInfo();
			if (networkInfo != null)
				isConnected = networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
		}
		catch (Exception e)
		{
		}
		
		return isConnected;
	}
}
