/*
 * Renames a cloud item in the background behind a modal progress dialog. It retries failed calls,
 * then reports the Result and the old name to MainActivity.onFileRenamed.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

public class RenAsyncTask extends AsyncTask<String, Integer, Result> {
	private ProgressDialog progressBar;
	WcfClientLibStorage mclient = null;
	String mName = null;
	public RenAsyncTask(WcfClientLibStorage client) {
		mclient = client;
	}

	@Override
	protected void onPreExecute() {
		progressBar = ProgressDialog.show(MainActivity.mThisActivity, "Renaming", "Please wait ..." );
		progressBar.setIndeterminate(true);
	}

	/**
	 * params[0] is the old name and params[1] the new one. r starts as a failed Result, so an
	 * exception on the first call leads into the retries.
	 */
	@Override
	protected Result doInBackground(String... params) {
		Result r = new Result();
		String Old = params[0];
		String New = params[1];
		mName = Old;
		try
    	{
			try {
				r = mclient.JsonRename(Old, New);
    		} catch (Exception e2) {
				Log.i("createdir", "Exception " + e2.getMessage());
    		}
			
			// After the first try there are up to 5 retries, with sleeps of 1000, 1500, 2000, 2500
			// and 3000 ms, 10 s in all. A throwing call keeps the previous r and retries again.
			int retry = 5;
            while (r.isSuccess() == false)
            {
                if (retry-- <= 0)
                {
                	break;
                }               
                Thread.sleep((6 - retry) * 500);
                
                try {
                	r = mclient.JsonRename(Old, New);
    			} catch (Exception e1) {
    				Log.i("createdirs", "Exception " + e1.getMessage());
    			}
            }
    	} catch (Exception e)
    	{
    		r = new Result();
    		r.setSuccess(false);    	
    	}
		
		return r;
	}

	@Override
	protected void onPostExecute(Result r) {
		// Errors are ignored so a closed dialog or activity cannot crash the callback; a dismiss that
		// fails does not skip it.
		try{
			try{
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}catch(Exception e){}
			MainActivity.mThisActivity.onFileRenamed(r, mName);
		}catch(Exception e)
		{
			
		}
	}
}
