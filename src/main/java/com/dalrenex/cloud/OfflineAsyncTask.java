/*
 * Runs an offline sync on a background thread for the marked items shown in an offline items
 * dialog. doInBackground first expands each marked folder through recursive directory listings and
 * checks each marked single file against its parent folder listing, collecting the files to
 * download. It then downloads the out-of-date ones with retries under a partial wake lock.
 * Progress goes back to the UI thread through publishProgress as notifications that either change
 * the status text or redraw one list row. The dialog's SyncInProgress flag is raised in
 * onPreExecute and lowered in onPostExecute, and the list adapter reads it to refuse deletes while
 * a sync runs.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import com.dalrenex.client.OfflineStatus;
import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class OfflineAsyncTask extends AsyncTask<OfflineItemsDlgFragment, OfflineSyncNotify, Result> {
	/**
	 * Client that lists cloud folders, compares cloud files with their local copies and supplies
	 * the user endpoint used to build download URLs.
	 */
	WcfClientLibStorage mclient = null;
	/**
	 * Dialog whose node list feeds the sync and whose status text, progress bar and list rows show
	 * its progress.
	 */
	OfflineItemsDlgFragment mUIDialog = null;
	
	public OfflineAsyncTask(WcfClientLibStorage client, OfflineItemsDlgFragment dialog)
	{
		mclient = client;
		mUIDialog = dialog;
	}

	/**
	 * Runs on the UI thread before doInBackground, so the flag is already set before any listing
	 * or download starts.
	 */
	@Override
	protected void onPreExecute() {
		mUIDialog.SyncInProgress = true;
		mUIDialog.mProgressAll.setVisibility(View.VISIBLE);
		mUIDialog.mStatus.setText("Sync starts");
	}
	
	/**
	 * Runs on the UI thread for each publishProgress call and reads only the first notification,
	 * which is enough because every call here passes exactly one. Any failure, such as a row index
	 * past the end of nodes, is logged and dropped, so a stale notification cannot stop the sync.
	 */
	@Override
    protected void onProgressUpdate(OfflineSyncNotify... notification) {
		try{
			OfflineSyncNotify notify = notification[0];
			// A stage status only changes the status text and refers to no list row.
			if (notify.notifyType == OfflineSyncNotify.NotifyType_GladOStageStatus)
			{
				//update status;
				if (notify.notifyMessage != null && mUIDialog.mStatus != null)
				{
					mUIDialog.mStatus.setText(notify.notifyMessage);
				}
				return;
			}
			
			boolean ShallUpdate = false;
			// offlineListId is the list row of the marked item. Files found inside a marked folder
			// carry their folder's row, so their progress lands on that folder's row.
			int row = notify.offlineListId;
			// A file status reports on a single marked file. The row is only redrawn when it
			// still shows that same file.
			if (notify.notifyType == OfflineSyncNotify.NotifyType_GladOFileStatus)
			{
				//check the path
				if (notify.IsFolder == false && notify.cloudFullPath.equalsIgnoreCase(mUIDialog.nodes.get(row).cloudFullPath))
					ShallUpdate = true;
			}
			else
			{
				//always update the UI
				ShallUpdate = true;
			}
			
			if (ShallUpdate == true)
			{
				//find the corresponding view.
				int iFirst = mUIDialog.mList.getFirstVisiblePosition();
				int iLast = mUIDialog.mList.getLastVisiblePosition();
				// Only rows currently on screen have a child view. An off-screen row is rebuilt
				// from the node's fields when the list asks for it again on scrolling in.
				if (row >= iFirst && row <= iLast)
				{
					// Child views are indexed from the first visible position, so row 12 with
					// iFirst 10 is child 2. Passing that child as convertView lets ArrayAdapter
					// rebind it in place rather than inflate a new view.
					View view = mUIDialog.mList.getChildAt(row - iFirst);
					Log.d("OfflineSync", "notify getView row=" + row + "iFirst=" + iFirst + "iLast=" + iLast);
					mUIDialog.mList.getAdapter().getView(row, view, mUIDialog.mList);
				}
			}
		}catch(Exception ex)
		{
			Log.d("DirListFragment", "Ex-1:" + ex.getMessage());
		}
    }
	
	/**
	 * The nodes to sync come from the dialog passed to the constructor. Any exception from listing
	 * or downloading replaces the result with one marked unsuccessful, and onPostExecute runs
	 * either way.
	 */
	@Override
	protected Result doInBackground(OfflineItemsDlgFragment... params) {
		Result r = new Result();
		try{
			//get all offline
			ArrayList<FileNode> allTasks = newArray_GetAllOfflineTasks(mUIDialog.nodes);

			downloadAllOfflineTasks(allTasks);
		}catch(Exception ex)
		{
			r = new Result();
			r.setSuccess(false);
		}
		
		return r;
	}
	
	/**
	 * Runs on the UI thread after doInBackground returns, whatever the result. It redraws the
	 * whole list so that rows which were off screen show their final state.
	 */
	@Override
    protected void onPostExecute(Result r) {
		try{
			mUIDialog.SyncInProgress = false;
			mUIDialog.mProgressAll.setVisibility(View.INVISIBLE);
			mUIDialog.mStatus.setText("Sync done");
			mUIDialog.m_listAdapter.notifyDataSetChanged();
		} catch(Exception ex)
		{
			
		}
	}
	
	//recursively collects the out-of-date files below a folder
	void checkOfflineFolder(FileNode fileNode, ArrayList<FileNode> resultArray, FileNode parentUINode)
	{
		// A failed listing or null contents adds nothing and returns quietly, leaving the folder's
		// counters as they are.
		DirResult dirresult = mclient.JsonDir(fileNode.cloudFullPath);
		if (dirresult.isSuccess() && (dirresult.Contents != null))
		{
			for (int k = 0; k < dirresult.Contents.size(); k++) {
				FileNode thisNode = dirresult.Contents.get(k);
				// Names that contain a separator, or are . or .., are skipped so the joined path
				// stays one level below the listed folder.
				if (!isSingleSegmentName(thisNode.getKey()))
					continue;
				String nodeFullPath;
                // An empty path is the root, so the key is used alone. Otherwise folder Docs and
                // key a.txt give Docs/a.txt.
                if (fileNode.cloudFullPath.length() == 0) {
                	nodeFullPath = thisNode.getKey();
                } else {
                	nodeFullPath = String.format("%s/%s", fileNode.cloudFullPath, thisNode.getKey());
                }
                
                thisNode.cloudFullPath = nodeFullPath;
                thisNode.cloudParentFolder = fileNode.cloudFullPath;
                //parent id is the same, from the UI, one node
                thisNode.offlineListId = parentUINode.offlineListId;
                //parentNode is the UI parent node
                thisNode.parentUINode = parentUINode;
                
                // Subfolders recurse with the same parentUINode, so files at any depth count
                // toward the marked folder's totals and show on its row.
                if (thisNode.isIsFolder())
                {
                	checkOfflineFolder(thisNode, resultArray, parentUINode);
                }
                else
                {
                	// Every file found increments totalFiles and publishes a status line such as
                	// "Checking Photos (7) ...".
                	OfflineStatus offlineStatus = mclient.checkOfflineStatus(thisNode);
                	thisNode.offlineStatus = offlineStatus;
                	parentUINode.totalFiles++;
                	OfflineSyncNotify notify = new OfflineSyncNotify(parentUINode);
        			notify.notifyType = OfflineSyncNotify.NotifyType_GladOStageStatus;
        			notify.notifyMessage = "Checking " + parentUINode.Key +  " (" + parentUINode.totalFiles + ") ...";
        			publishProgress(notify);
        			
                	// Only out-of-date files are queued and added to totalUpdatedFiles and
                	// totalSize. These totals later drive the folder's badge, its progress
                	// percentage and its switch to up to date.
                	if (thisNode.offlineStatus == OfflineStatus.OfflineOutofDate)
                	{
                		parentUINode.totalUpdatedFiles++;
                		parentUINode.totalSize += thisNode.Size; 
                		notify = new OfflineSyncNotify(parentUINode);
            			notify.notifyType = OfflineSyncNotify.NotifyType_GladOFolderCount;
            			publishProgress(notify);
            			resultArray.add(thisNode);
                	}

                }
			}
		}
	}
	//a listing entry name must be a single path segment
	private static boolean isSingleSegmentName(String key)
	{
		// Null keys are rejected before any string call is made on them.
		if (key == null)
			return false;
		if (key.equals(".") || key.equals(".."))
			return false;
		return key.indexOf('/') < 0 && key.indexOf('\\') < 0;
	}

	//all iterate is done here
	ArrayList<FileNode> newArray_GetAllOfflineTasks(ArrayList<FileNode> allOfflineMarker)
	{
		// With no list given, the markers are fetched from the client.
		if (allOfflineMarker == null)
			allOfflineMarker = mclient.newArray_GetAllOfflineMarker();
		
		int i = 0;
		ArrayList<FileNode> resultArray = new ArrayList<FileNode>();
		//iterate
		for (i = 0; i < allOfflineMarker.size(); i++)
		{
			FileNode fileNode = allOfflineMarker.get(i);
			if (fileNode.isIsFolder())
			{
				// A marked folder itself is never queued. Its counters are reset so a repeated
				// sync counts from zero, and only its out-of-date files are queued.
				fileNode.totalSize = 0;
				fileNode.downloadSize = 0;
				fileNode.totalFiles = 0;
				fileNode.totalUpdatedFiles = 0;
				fileNode.totalDownloadFiles = 0;
				fileNode.offlineStatus = OfflineStatus.OfflineUnknown;
				
				OfflineSyncNotify notify = new OfflineSyncNotify();
				notify.notifyType = OfflineSyncNotify.NotifyType_GladOStageStatus;
				notify.notifyMessage = "Checking " + fileNode.Key;
				publishProgress(notify);

				checkOfflineFolder(fileNode, resultArray, fileNode);
				// With nothing out of date the folder is marked up to date at once. Otherwise it
				// stays unknown until downloadSingleFile has counted totalUpdatedFiles finished
				// downloads.
				if (fileNode.totalUpdatedFiles == 0)
				{
					fileNode.offlineStatus = OfflineStatus.OfflineUptoDate;
					notify = new OfflineSyncNotify(fileNode);
					notify.notifyType = OfflineSyncNotify.NotifyType_GladOFolderCount;
					publishProgress(notify);
				}
				continue;
			}
			
			// Marked single files are queued with unknown status and resolved in the second pass
			// below.
			fileNode.offlineStatus = OfflineStatus.OfflineUnknown;
			fileNode.totalSize = 0;
			fileNode.downloadSize = 0;
			resultArray.add(fileNode);
		}
		
		//check the status of single files against their parent folder listing
		for (i = 0; i < resultArray.size(); i++)
		{
			FileNode fileNode = resultArray.get(i);
			// A node already resolved by an earlier listing of the same folder no longer reads
			// unknown, so that folder is not listed again for it.
			if (fileNode.offlineStatus == OfflineStatus.OfflineUnknown)
			{
				String cloudParentDir = fileNode.cloudParentFolder;
				// An empty cloudParentFolder lists the root, and keys are then joined without a
				// leading separator.
				DirResult dirResult = mclient.JsonDir(cloudParentDir);
				if (dirResult.isSuccess() && (dirResult.Contents != null))
				{
					for (int j = 0; j < dirResult.Contents.size(); j++)
					{
						FileNode thisNode = dirResult.Contents.get(j);
						String nodeFullPath;
		                if (cloudParentDir.length() == 0) {
		                	nodeFullPath = thisNode.getKey();
		                } else {
		                	nodeFullPath = String.format("%s/%s", cloudParentDir, thisNode.getKey());
		                }
		                thisNode.cloudFullPath = nodeFullPath;
		                thisNode.cloudParentFolder = cloudParentDir;
		                
		                // Every queued node is compared case-insensitively against each listed
		                // entry, so one listing can resolve several marked files in that folder.
		                for (int k = 0; k < resultArray.size(); k++)
		                {
		                	FileNode resultNode = resultArray.get(k);
		                	
		                	if (nodeFullPath.equalsIgnoreCase(resultNode.cloudFullPath))
		                	{
		                		// The download records the listed version, not the one the marker was made from.
		                		resultNode.ETag = thisNode.ETag;
		                		resultNode.Size = thisNode.Size;
		                		OfflineStatus status = mclient.checkOfflineStatus(thisNode);
		                    	resultNode.offlineStatus = status;
		                    	OfflineSyncNotify notify = new OfflineSyncNotify(resultNode);
		                    	// An up-to-date file reports its full size as already downloaded,
		                    	// and any other file reports zero.
		                    	notify.totalSize = thisNode.Size;
		                    	notify.downloadSize = 0;
		                    	
		                    	if (resultNode.offlineStatus == OfflineStatus.OfflineUptoDate)
		                    		notify.downloadSize = thisNode.Size;
		                    	notify.notifyType = OfflineSyncNotify.NotifyType_GladOFileStatus;
		                		publishProgress(notify);
		                	}
		                }
					}
				}
			}
		}
		return resultArray;
	}

	/**
	 * Downloads one cloud file to its local path in up to three attempts. After each failure it
	 * sleeps (11 - retry) * 500 ms, which is 4.5 s, 5 s and 5.5 s for retry 2, 1 and 0, and it
	 * stops after the third failure or the first success. The result carries the outcome and
	 * reason of the last attempt.
	 */
	DownloadResult downloadSingleFile(FileNode fn)
    {
    	DownloadResult result = new DownloadResult();
    	// A null node counts as success, with nothing downloaded.
    	if (fn == null)
    	{
    		result.setSuccess(true);
    		return (result);
    	}
        
        String file = fn.cloudFullPath;
        if (file == null)
        	result.setSuccess(true);

    	int retry = 2;
        PowerManager.WakeLock mWakeLock = null;
        
        try
        {
            // A partial wake lock keeps the CPU running while the screen is off. If it cannot be
            // obtained, the download goes on without it.
            PowerManager pm = (PowerManager)MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadDownload");
            mWakeLock.acquire();
        }
        catch (Exception ex)
        {
        }
        
        try
        {
            for (;;)
            {
            	boolean goodDownload = true;
            	InputStream in = null;
            	FileOutputStream out = null;
            	try
                {
                    // The URL keeps the user endpoint up to the /namespace segment and appends the
                    // storage download path. Without that segment indexOf gives -1, substring
                    // throws and the attempt counts as failed.
                    String Uri = mclient.UserEndPoint;
                    int index = Uri.indexOf("/namespace");
                    Uri = Uri.substring(0, index);
                    Uri += "/storage/u.svc/download.dn?f=";

                    java.net.HttpURLConnection req;

                    // Before URL-encoding, + is replaced by : and # by |.
                    Uri += URLEncoder.encode(file.replace('+',':').replace('#','|'), "UTF-8");
                    long fileSize;
                    req = WcfClientLibBase.getHttpConnection(new URL(Uri));
                    req.setRequestMethod("GET");
                    // The session token header is read from the application's client rather than
                    // from mclient.
                    req.setRequestProperty("x-glad-token", MainActivity.mThisActivity.getMainApplication().getClient().x_glad_token);
                    in = req.getInputStream();
                    // unlike upload, need to create file first
                    String saveFilePath = WcfClientLibStorage.getLocalFilePathByCloudFullPath(file);
                    
                    // Returning here skips any retry. The inner finally still closes the open
                    // input stream and the outer finally releases the wake lock.
                    if (saveFilePath == null)
                    {
                    	result.setReason("Local file path is null");
                    	return result;
                    }
                    
                    java.io.File saveFile = new java.io.File(saveFilePath);
                    String parentFolder = saveFile.getParent();
                    java.io.File parentFolderF = new java.io.File(parentFolder);
                    // Missing parent folders are created so that FileOutputStream can open the
                    // path.
                    if (parentFolderF.exists() == false)
                    	parentFolderF.mkdirs();
                    
                    out = new FileOutputStream(saveFile);
                    // read start
                    int readSize; 
                    byte [] buffer = new byte[1024];
                    fileSize = 0;
                    long lastFileSize = fileSize;
                    // Files found inside a marked folder report on that folder's node, so the
                    // progress shows on the folder's row. A marked single file reports on itself.
                    FileNode nodeToNotify = fn;
                    if (fn.parentUINode != null)
                    	nodeToNotify = fn.parentUINode;
                    
                    while ((readSize = in.read(buffer)) > 0) {
                         out.write(buffer, 0, readSize);
                         fileSize = fileSize + readSize;
                         // A single file publishes after every read of up to 1024 bytes, with
                         // currentSize holding the bytes received so far.
                         if (nodeToNotify.IsFolder == false)
                         {
                    		 nodeToNotify.currentSize = fileSize;
                        	 OfflineSyncNotify notify = new OfflineSyncNotify(nodeToNotify);
                        	 notify.notifyType = OfflineSyncNotify.NotifyType_GladDownloadPercent;
                        	 publishProgress(notify);
                        	 
                        	 continue;
                         }
                         
                         // for folders, only report when the percentage changes
                         if (nodeToNotify.totalSize > 0)
                         {
                        	 // Percentages span the whole folder. With totalSize 10000,
                        	 // downloadSize 2000 and lastFileSize 0, reading up to fileSize 1024
                        	 // moves the value from 20 to 30 percent, so a notify goes out and
                        	 // lastFileSize becomes 1024.
                        	 long oldPercent = 100 * (nodeToNotify.downloadSize + lastFileSize) / nodeToNotify.totalSize;
                        	 long newPercent = 100 * (nodeToNotify.downloadSize + fileSize) / nodeToNotify.totalSize;
                        	 if (newPercent > oldPercent)
                        	 {
                        		 nodeToNotify.currentSize = fileSize;
                            	 OfflineSyncNotify notify = new OfflineSyncNotify(nodeToNotify);
                            	 notify.notifyType = OfflineSyncNotify.NotifyType_GladDownloadPercent;
                            	 publishProgress(notify);
                            	 
                            	 lastFileSize = fileSize;
                        	 }
                        	 
                         }

                    }
                    out.flush();
                    out.close();
                    in.close();
                    result.setSuccess(true);
                    // Finished bytes move from currentSize into downloadSize, so the next file's
                    // percentage starts from the folder's running total.
                    nodeToNotify.downloadSize += fileSize;
                    nodeToNotify.currentSize = 0;
                    if (nodeToNotify.IsFolder == false)
                    {
                    	nodeToNotify.offlineStatus = OfflineStatus.OfflineUptoDate;
                    }
                    else
                    {
                    	nodeToNotify.totalDownloadFiles++;
                    	// The folder turns up to date once the number of finished downloads
                    	// reaches the out-of-date count found during the check.
                    	if (nodeToNotify.totalDownloadFiles >= nodeToNotify.totalUpdatedFiles)
                    		nodeToNotify.offlineStatus = OfflineStatus.OfflineUptoDate;
                    }
                    OfflineSyncNotify notify = new OfflineSyncNotify(nodeToNotify);
               	 	notify.notifyType = OfflineSyncNotify.NotifyType_GladDownloadPercent;
               	 	publishProgress(notify);
               	 	
               	 	// Called only after the whole file has been written and both streams closed
               	 	// without error.
               	 	WcfClientLibStorage.SaveOnDeviceMetaFileAfterSuccessDownload(file, fn);
                }
                catch (Exception ex)
                {
                	// A failure replaces the result and marks the attempt for a retry. If logging
                	// the failure throws, the method returns at once with no further attempts,
                	// though the finally blocks still run.
                	try
                    {
                        Log.d("DownloadSingle", ex.getLocalizedMessage());
                        result = new DownloadResult();
                        result.setSuccess(false);
                        result.setReason(ex.getMessage());
                        goodDownload = false;
                    }
                    catch (Exception ex2)
                    {
                        Log.d("DownloadSingle", ex2.getLocalizedMessage());
                        return result;
                    }
                }
            	finally
            	{
            		// Closes what a failed or abandoned attempt left open; a second close does nothing.
            		WcfClientLibBase.closeQuietly(out, in);
            	}
            	
            	if (goodDownload == false)
                {
                    int sleepTime = (11 - retry) * 500;
                    try
                    {
                        Thread.sleep(sleepTime);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            	// retry is compared before it is decremented. Values 2 and 1 let the loop run
            	// again after the first two failures, and 0 breaks after the third.
            	if (retry-- <= 0 || goodDownload == true)
                    break;
            }
        }
        finally
        {
            // Released on every exit path, including the early returns inside the loop.
            if (mWakeLock != null)
            	mWakeLock.release();
        }
        
        return result;
    }
		
	void downloadAllOfflineTasks(ArrayList<FileNode> allOfflineTasks)
	{
		int i = 0;
		// Downloads in list order and only nodes marked out of date, announcing each one's name
		// and formatted size before the transfer.
		for (i = 0; i < allOfflineTasks.size(); i++)
		{
			FileNode fileNode = allOfflineTasks.get(i);
			if (fileNode.offlineStatus != OfflineStatus.OfflineOutofDate)
				continue;
			
			// Exceptions, including an interrupted sleep, are dropped so that one file cannot stop
			// the remaining ones.
			try{
				String cloudName = fileNode.cloudFullPath;
				WcfClientLibStorage.getLocalFilePathByCloudFullPath(cloudName);
				
				OfflineSyncNotify notify = new OfflineSyncNotify(fileNode);
				notify.notifyType = OfflineSyncNotify.NotifyType_GladOStageStatus;
				notify.notifyMessage = "Downloading " + fileNode.Key + ", " + DirArrayAdapter.FormatBytes(fileNode.Size);
				publishProgress(notify);
				
				// After a failed download the loop sleeps in five-minute steps (5*60*1000 ms)
				// while the client reports no connection, then goes on with the next task.
				DownloadResult result = downloadSingleFile(fileNode);
				if (result.isSuccess() == false)
				{
					// wait until the connection is back
					while (mclient.isConnected() == false)
						Thread.sleep(5*60*1000);
				}
				if (result.isSuccess())
				{
					
				}
			} catch(Exception ex)
			{
				
			}
		}
	}

}
