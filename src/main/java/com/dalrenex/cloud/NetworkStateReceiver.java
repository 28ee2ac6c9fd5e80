/*
 * Reacts to connectivity broadcasts by asking the current main activity to refresh its fragment.
 * It does this once a network is connected, or when the broadcast reports no connectivity. A
 * network that is still connecting is only logged.
 */
package com.dalrenex.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver
{
	private static final String TAG = "NetworkStateReceiver";
	
	void refreshDir()
	{
		// The activity reference may be null, and in that case nothing is refreshed.
		if (MainActivity.mThisActivity != null)
			MainActivity.mThisActivity.refreshCurrentFragment();
		
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "Network connectivity change");
		Bundle extras = intent.getExtras();
		// Any exception from the checks or from the refresh is swallowed below.
		try
		{
			// Broadcasts without extras are ignored.
			if (extras != null)
				{
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
					if (ni != null && ni.isConnected())
					{
						refreshDir();
					}
					else if (ni != null && ni.isConnectedOrConnecting())
					{
						Log.i(TAG, "Network " + ni.getTypeName() + " connecting");
					}
					else if (intent.getBooleanExtra(
							ConnectivityManager.EXTRA_NO_CONNECTIVITY,
							Boolean.FALSE))
					{
						refreshDir();
					}
				}
		}
		catch (Exception ex)
		{
			
		}
	}
}
