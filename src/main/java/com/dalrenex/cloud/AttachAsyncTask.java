/*
 * Attaches a local folder through the storage client on a background thread, retrying on failure,
 * and then records it. params carry the name, path and local host id in that order. On success the
 * folder is appended to the LocalFolders setting, and then either the AttachedFolders dialog
 * reloads or the main activity notifies its service. On failure the dialog shows a message; with
 * no dialog, an empty product folder in external storage is removed.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;

public class AttachAsyncTask extends AsyncTask<String, Integer, Result> {
	WcfClientLibStorage mclient; 
	String mName = null;
	String mPathLocation = null;
	String mLocalId = null;
	AttachedFolders mAF = null;
	public AttachAsyncTask(WcfClientLibStorage client, AttachedFolders af){
		mclient = client;
		mAF = af;
	}
	private ProgressDialog progressBar;
	
	@Override
    protected void onPreExecute() {
		if(mAF != null){
			progressBar = ProgressDialog.show(MainActivity.mThisActivity, "Working", "Please wait ...");
			progressBar.setIndeterminate(true);
		}
    }
	
    @Override
    protected Result doInBackground(String... params) {
    	
    	// The first call plus up to five retries make six attempts. retry is decremented before
    	// sleeping, so the waits are 1000, 1500, 2000, 2500 and 3000 ms, 10 s in all.
    	int retry = 5;
    	// r keeps this fresh Result if the first call throws, and the loop then tests that.
    	Result r = new Result();
    	mName = params[0];
    	mPathLocation = params[1];
    	mLocalId = params[2];
    	try {
			r = mclient.AttachLocalFolder(mName, mPathLocation, mLocalId);
    	} catch (Exception ex) {
	        Log.i("createdir", "Exception "+ex.getMessage());
	    }

    	// retry with a growing delay until the attach succeeds
    	try {
    	while(true){
    		if(r.isSuccess()) break;
    		
    		if(retry <= 0) break;
    		retry--;
    		
    		Thread.sleep((6-retry) * 500);
    		
    		try{
    			r = mclient.AttachLocalFolder(mName, mPathLocation, mLocalId);
		    } catch (Exception ex) {
		        Log.i("createdirs", "Exception "+ex.getMessage());
		    }
    	}
    	} catch(Exception ex){
    		r = new Result();
    		r.setSuccess(false);
    	}
		return r;
    }
    
    @Override
    protected void onPostExecute(Result r) {
		try {
			if(mAF != null){
				// progressBar exists only when mAF is set, matching onPreExecute.
				if(progressBar.isShowing()) progressBar.dismiss();
			}
		} catch(Exception ex){};
		
		try {
	    if(r != null && r.isSuccess()){
	    	GladSettings gs = new GladSettings();

			String fs = gs.GetSetting("LocalFolders");
			// LocalFolders is stored as "name,path" entries joined by ';'. AttachedFolders
			// parses it back by splitting on those two characters, so both are escaped in the fields.
			String entry = AttachedFolders.EncodeEntryField(mName) + "," + AttachedFolders.EncodeEntryField(mPathLocation);
			// An empty stored value is not null, so it gains a leading ';'. The readers skip that
			// empty piece because it has fewer than two fields.
			if(fs == null){
				gs.SetSettings("LocalFolders", entry);
			}
			else {
				gs.SetSettings("LocalFolders", fs + ";" + entry);
			}
			gs.Close();

			if(mAF != null) mAF.OnFolderAttached();
			else if(MainActivity.mThisActivity != null) MainActivity.mThisActivity.NotifyServiceAttachedFolderChanged();
	    } else if(mAF != null){
	    	if(r != null && r.getReason() != null)
	    		MainActivity.mThisActivity.msbox("Attach", "Failed:" + r.getReason());
	    	else
	    		MainActivity.mThisActivity.msbox("Attach", "Failed");
	    } 
	    else {
	    	GladSettings gs = new GladSettings();
	    	try{
		    	String prod = gs.GetSetting("ProductName");
		    	if(prod == null) prod = "Example Files"; 
		    	String Folder = Environment.getExternalStorageDirectory() + "/" + prod;
		    	File f = new File(Folder);
		    	// File.delete removes a directory only when it is empty; "Example Files" is used
		    	// when ProductName is unset.
		    	f.delete();
	    	}
	    	catch(Exception ex){}
	    	gs.Close();
	    }
		} catch(Exception ex){};
    }
 }
