/*
 * Lists the fragment's current directory through WcfClientLibStorage.JsonDir on a background
 * thread, retrying a failed listing with growing pauses. On the UI thread, an expired session
 * opens a login dialog, any other failure shows an alert and retry text, and a success refills the
 * fragment's listAdapter with filtered entries, sorts them and then starts the fragment's
 * follow-up task. The task must be executed with the DirListFragment as its first argument, since
 * doInBackground reads dirFrag[0].
 */
package com.dalrenex.cloud;

import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.ArrayList;

public class DirAsyncTask extends AsyncTask<DirListFragment, Integer, DirResult>{

	WcfClientLibStorage client;
	/**
	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread after
	 * the background work ends.
	 */
	DirListFragment dirFragment = null;
	String workedOndir = null;
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected DirResult doInBackground(DirListFragment... dirFrag) {
	    dirFragment = dirFrag[0];
	    MainApplication app = dirFragment.callbackMain.getMainApplication();
		client = app.getClient();	
		DirResult r = new DirResult();
		try
		{
		  workedOndir = dirFrag[0].getCurrentDir();
		  
		  try
		  {
		   r = client.JsonDir(workedOndir);
		  }catch(Exception e){
		      Log.i("dir", "Exception " + e.getMessage());
		  }
		  
		  // Up to five retries: retry drops to 4, 3, 2, 1 and 0, giving pauses of 1000, 1500,
		  // 2000, 2500 and 3000 ms (10 s in all), and the last failed result is returned once
		  // retry reaches 0.
		  int retry = 5;
		  while(r.isSuccess() == false)
		  {
		      if(retry <= 0 )
		       return r;
		      retry--;
		      Thread.sleep((6-retry)* 500);
		      
		      try
	          {
		       r = client.JsonDir(workedOndir);
	          }catch(Exception e){
	              Log.i("dir", "Exception " + e.getMessage());
	          }
		  }
		}catch(Exception e){
		    // An interrupted sleep, or a null result from JsonDir, ends here as a plain failed
		    // result.
		    r = new DirResult();
		    r.setSuccess(false);
		}
		return r;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}

	@Override
	protected void onPostExecute(DirResult result) {
	    Log.i("dir", "dir list ... worked on dir " + workedOndir);
	    try
	    {
		if(!result.isSuccess()){
		    String reason = result.getReason();
		    // An expired session shows the login dialog and returns, leaving the list as it was.
		    if(reason != null && reason.equalsIgnoreCase("SESSION_TOKEN_EXPIRED")){
		        // pop up login diag
		        FragmentManager fm = dirFragment.getActivity().getSupportFragmentManager();
                LoginFragment loginDialog = new LoginFragment();
                loginDialog.setReasonHint("Session Expired, Please Login Again.");
                loginDialog.show(fm, "fragment_edit_name");
		        return;
		    }		
			
			// Other failures show the list with the alert and the retry text as its empty view.
			dirFragment.setListShown(true);
			dirFragment.showAlert(result);
			dirFragment.setEmptyText("(Please Try Again)");
		}else{
		    	// Clearing first keeps entries of the previously shown directory from mixing with
		    	// the new listing.
		    	dirFragment.listAdapter.clear();
		        ArrayList<FileNode> dirBack = result.getContents();
		        for(int i = 0; i < dirBack.size(); i ++){
		            FileNode fnNow = dirBack.get(i);
		            // Entries with these special keys are never listed; the peer-share folder and
		            // any non-folder are skipped only while
		            // MainActivity.mThisActivity.mUploadAction is set.
		            if(fnNow.getKey().equalsIgnoreCase(Common.CloudSyncFolderGuidStr))
		              continue;
		            if(fnNow.getKey().equalsIgnoreCase("A91B4B1A-E9A5-45B3-BD29-CE7CF649487C"))
		              continue;
		            if(MainActivity.mThisActivity.mUploadAction && fnNow.getKey().equalsIgnoreCase(Common.PeerShareFolderGuidString))
		              continue; 
		            if(fnNow.getKey().equalsIgnoreCase(Common.HomeStorageServiceString)){
		              continue;
		            }
		            // upload file, do not show non-folder content
		            if(MainActivity.mThisActivity.mUploadAction)
		            {
		              if(!fnNow.IsFolder)
		              continue; 
		            }
		            dirFragment.listAdapter.add(dirBack.get(i));
		        }
		        dirFragment.listAdapter.sort(new FileNodeComparator());
		        // This checks what is listed, so a folder whose entries were all filtered out gets the
		        // empty text too.
		        if(dirFragment.listAdapter.getCount() == 0)
                     dirFragment.setEmptyText("(Empty Folder)");
		        if(!result.LoadFromCache){
	            }
		        dirFragment.setListShown(true); 
		        Log.d("DirArray", "Dir Async after setListShown");
		        dirFragment.listAdapter.notifyDataSetChanged();
		        // Posting queues StartAsyncTask on the list's UI thread after the current work, so
		        // it runs once the adapter already holds the new sorted items.
		        dirFragment.mList.post(new Runnable()
		    
		        {
                 @Override
                 public void run()
                 {
                  Log.d("DirArray", "Now do the Thumbnail");
		          dirFragment.StartAsyncTask();
                 }
		        });
		}
	    }catch(Exception e){
                Log.i("dir", "Exception " + e.getMessage());
            }
	}

}
