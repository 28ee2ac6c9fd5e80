/*
 * Deletes one remote file on a background thread through WcfClientLibStorage.JsonDeleteFile while
 * a progress dialog is shown, and retries while the result reports failure. Afterwards it shows a
 * message box on failure, then calls MainActivity.OnFileDeleted with the path and the size given
 * to the constructor, whether or not the delete succeeded.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class DeleteAsyncTask extends AsyncTask<String, Integer, Result>
{
	private ProgressDialog progressBar;
	long mSize = 0;
	String mFile = null;
	WcfClientLibStorage mclient;
	
	public DeleteAsyncTask(WcfClientLibStorage client, long Size)
	{
		mSize = Size;
		mclient = client;
	}
	
	@Override
    protected void onPreExecute()
    {
		progressBar = ProgressDialog.show(MainActivity.mThisActivity, "Deleting", "Please wait ...");
		progressBar.setIndeterminate(true);
    }
    @Override
    protected Result doInBackground(String... Files)   	
    {        
    	Result r = new Result();
    	String File = Files[0];
    	mFile = File;
    	
    	try
    	{
    		// If this call throws, r stays the fresh Result made above, and the retry loop checks
    		// its isSuccess.
    		r = mclient.JsonDeleteFile(File);
    	}
    	catch(Exception ex)
    	{
    		try
    		{
    			Log.i("createdir", "Exception " + ex.getMessage());
    		}
    		catch(Exception ex1)
    		{
    			r = new Result();
    			r.setSuccess(false);
    			return r;
    		}
    	}
    	
    	// retry the delete with a growing delay
    	try
    	{
	    	// Up to five retries with sleeps of (6 - retry) × 500 ms: retry 4 sleeps 1000, then
	    	// 1500, 2000, 2500 and 3000 ms, about 10 s in all. At retry -1 the loop breaks.
	    	int retry = 5;
	    	while(!r.isSuccess())
	    	{
		    	retry --;
		    	if(retry < 0)
		    		break;
		    	
		    	Thread.sleep((6-retry) * 500);
		    	
		    	try
		    	{
		    		r = mclient.JsonDeleteFile(File);
		    	}
		    	catch(Exception ex)
		    	{
		    		Log.i("createdirs", "Exception " + ex.getMessage());
		    	}
	    	}
    	}
    	catch(Exception ex)
    	{
    		// Reached if a sleep is interrupted; the delete is then reported as failed.
    		r = new Result();
    		r.setSuccess(false);
    	}
    	return r;
    }
    
    @Override
    protected void onPostExecute(Result r) 
    {
       	try
		{
			if (progressBar.isShowing())
			{
				progressBar.dismiss();
			}
		}
		catch(Exception ex){}
		
		if(r == null || !r.isSuccess())
		{
			if(r != null && r.getReason() != null)
			{
				MainActivity.mThisActivity.msbox("Delete", "Failed:" + r.getReason() );
			}
			else
				MainActivity.mThisActivity.msbox("Delete", "Failed" );
		}
		
		// Called after any failure message, so the caller's update runs on success and on failure
		// alike.
		MainActivity.mThisActivity.OnFileDeleted(mFile, mSize);
    }
}
