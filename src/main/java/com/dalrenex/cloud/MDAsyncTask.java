/*
 * Creates a folder through the storage client in the background while an indeterminate progress
 * dialog is shown. Afterwards it reports any failure in a message box and refreshes the current
 * fragment. The dialog created in onPreExecute is the one dismissed in onPostExecute.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class MDAsyncTask extends AsyncTask<String, Integer, Result>
{		
	private ProgressDialog progressBar;
	WcfClientLibStorage mclient;
	
    public MDAsyncTask(WcfClientLibStorage client) 
    {    
        mclient = client;   
    }
	
    @Override
    protected void onPreExecute() 
    {
		// create a progress bar 
        progressBar = ProgressDialog.show(MainActivity.mThisActivity, "Creating", "Please wait ...");    
        progressBar.setIndeterminate(true);
    }
	
	@Override
	protected Result doInBackground(String... params)
	{
		Result result = new Result();
		String Folder = params[0];
		try
		{
			try
			{
				result = mclient.CreateDir(Folder);
			}
			catch (Exception ex)
			{
				Log.i("createdir", "Exception " + ex.getMessage());
			}
			// One first attempt is followed by up to five retries, each waiting longer: the first
			// retry sleeps 1000 ms, then 1500, 2000, 2500 and 3000, so about 10 s in all.
			int retry = 5;
			while (result.isSuccess() == false && retry > 0)
			{
				retry--;
				Thread.sleep((6-retry)*500);
				try
				{
					result = mclient.CreateDir(Folder);
				}
				catch (Exception ex)
				{
					Log.i("createdirs", "Exception " + ex.getMessage());
				}
			}
			return result;
		}
		catch (Exception ex)
		{
			// Reached for example when a sleep is interrupted, and the task then reports failure
			// with no reason.
			result = new Result();
			result.setSuccess(false);
			return result;
		}
	}

	@Override
	protected void onPostExecute(Result r) 
	{
		try 
        {	
		   if (progressBar.isShowing())
		   {
	           //remove the progress bar
			   progressBar.dismiss();			      
		   }
	    } 
	    catch (Exception e) 
	    {
	    }
	    if (r == null || r.isSuccess() == false)
	    {
	    	if (r != null && r.getReason() != null)
	    		MainActivity.mThisActivity.msbox("Create Folder", "Failed:" + r.getReason());
	    	else
	    		MainActivity.mThisActivity.msbox("Create Folder", "Failed");
	    }
	    // The refresh runs whether or not the folder was created.
	    MainActivity.mThisActivity.refreshCurrentFragment();
	}
}
