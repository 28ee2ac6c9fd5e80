/*
 * Shares one file or folder with one email address off the UI thread. It first reads the path's
 * share ACL. If the server answers SHARE_DOESNT_EXIST it creates the share, and then it adds an
 * ACL entry for the email with either the single-flag or the all-flags rights and an expiry in
 * minutes. onPreExecute shows a progress dialog and onPostExecute dismisses it, reports any
 * failure in a message box and then refreshes the current fragment.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dalrenex.client.WcfClientLibStorage;

public class ShareAsyncTask extends AsyncTask<String, Integer, Result> {
	String mObject = null;
	long mSize = 0;
	boolean mFull = false;
	long mExpireMin = 0;
	boolean mIsFolder = false;
	private ProgressDialog progressBar;
	WcfClientLibStorage mclient;
	
	public ShareAsyncTask(WcfClientLibStorage client, String File, long Size, boolean FullControl, long Min, boolean IsFolder)
	{
		mObject = File;
		mSize = Size;
		mFull = FullControl;
		mclient = client;
		mExpireMin = Min;
		mIsFolder = IsFolder;
	}
	
	@Override
	protected void onPreExecute(){
		progressBar = ProgressDialog.show(MainActivity.mThisActivity, "Sharing", "Please wait ...");
		progressBar.setIndeterminate(true);
	}

	@Override
	protected Result doInBackground(String... params) {
		Result r = new Result();
		// Read before the try, so execute must be given at least one string, the recipient email.
		String Email = params[0];
		try{
		
		PeerACLResult pr = mclient.PeerEnumShareACL(mObject);
		
		if(pr == null){
			r.setReason("Failed to retrieve existing share information");
			return r;
		}
		String ShareId;
		if(pr.isSuccess() == false){
			if(pr.getReason().equalsIgnoreCase("SHARE_DOESNT_EXIST") == false){
				r.setReason("Failed to retrieve existing share information:" + pr.getReason());
				return r;
			}
			// create new share
			int index = mObject.lastIndexOf('/');
			String ShareName;
			if(index < 0)
				ShareName = mObject;
			else
				ShareName = mObject.substring(index+1);

			GuidResult gr = mclient.PeerAddShare(ShareName, mObject, mIsFolder, "", "", true, 0, mSize);
			
			if(gr == null){
				r.setReason("Failed to create share");
				return r;
			}
			
			// check if failed
			if(gr.isSuccess() == false){
				// SHARE_ALREADY_EXIST counts as usable, so the guid is still read; an empty or
				// null guid is then rejected below as an invalid id.
				if("SHARE_ALREADY_EXIST".equalsIgnoreCase(gr.getReason()) == false){
					r.setReason("Failed to create share:" + gr.getReason());
					return r;
				}
			}
			ShareId = gr.getGuid();
		}else{
			// already shared
			
			ShareId = pr.getShareObject().getShareId();
		}
		
		if(ShareId != null && !ShareId.equals("")){
			if(mFull){
				// Full control sets all three flags; otherwise only the first is set.
				r = mclient.PeerAddShareAcl(Email, ShareId, true, true, true, "", mExpireMin);
			}else{
				r = mclient.PeerAddShareAcl(Email, ShareId, true, false, false, "", mExpireMin);
			}
			
			if(r == null){
				r = new Result();
				r.setReason("Failed to send share");
			}else{
				if(r.isSuccess() == false){
					r.setReason("Failed to send share:" + r.getReason());
				}else{
					r.setSuccess(true);
				}
			}
		}else{
			r.setReason("Invalid share object id");
		}
		}catch(Exception exx){
			// Any exception gives a failure with no reason, so onPostExecute shows a bare
			// "Failed".
			r = new Result();
			r.setSuccess(false);
		}
		return r;
	}
	protected void onPostExecute(Result r){
		try{
    		if(progressBar.isShowing()){
    			progressBar.dismiss();
    		}
    	}catch(Exception x){
    		
    	}
		if(r == null || !r.isSuccess())
		{
			if(r != null && r.getReason() != null){
				MainActivity.mThisActivity.msbox("Sharing", "Failed:" + r.getReason());
			}else{
				MainActivity.mThisActivity.msbox("Sharing", "Failed");
			}
		}
		// refresh current fragment
		MainActivity.mThisActivity.refreshCurrentFragment();
    }
}
