/*
 * Runs the first passed client's logout off the UI thread and returns its Result, or a default
 * Result when no client is given.
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;

import com.dalrenex.client.WcfClientLibStorage;

public class LogoutAsyncTask extends AsyncTask<WcfClientLibStorage, Integer, Result>
{
	@Override
	protected Result doInBackground(WcfClientLibStorage... params)
	{
		Result result = new Result();
		if (params == null)
			return result;
		
		WcfClientLibStorage clientlib = params[0];
		if (clientlib != null)
			result = clientlib.JsonLogout();
		
		
		return result;
	}


}
