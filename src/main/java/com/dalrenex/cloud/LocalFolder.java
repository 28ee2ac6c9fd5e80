/*
 * Keeps one local directory and its copy in the cloud in step by queuing sync tasks in a
 * TaskManager, and remembers in a per-folder GladSettings store what it has already queued. Start
 * scans the tree once and then reacts to file-system events: finished writes and moves-in queue
 * uploads ("SYNCPUT"), and deletes queue "DELETE". ScanForCloudChanges works the other way: it
 * lists numbered slot folders of change logs in the cloud, downloads each log not yet seen, and
 * queues "SYNCGET" downloads for paths that resolve inside the local folder. ScanForCloudChanges
 * sets mClient, which ScanChangeSlot and DownloadChangeLog then use.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class LocalFolder extends FileObserver {
	
	/**
	 * Path is the watched directory, and Name roots its cloud paths as "/" + Name. The settings
	 * store is opened under Name, so each folder keeps its own set of queued-file keys.
	 */
	public LocalFolder(Context context, String Name, String Path, int Ver)
	{
		super(Path, MODIFY | CLOSE_WRITE | MOVED_FROM | MOVED_TO | CREATE | DELETE);
		 mName = Name;
		 mPath = Path;
		 mVer = Ver;
		 mSettings = new GladSettings(Name);
		 mContext = context;
	}
	Context mContext;
	public String mName = null;
	public String mPath = null;
	GladSettings mSettings = null;
	public int mVer = 0;
	/**
	 * Set only by ScanForCloudChanges, so the change-log methods below work only after that method
	 * has run at least once.
	 */
	public WcfClientLibStorage mClient = null;
	
	/**
	 * Scans before watching, so files already present are queued even though no event will ever
	 * report them.
	 */
	public void Start()
	{
		this.InitialScan();
		startWatching();
	}
	
	/**
	 * After this call mSettings is closed, while onEvent and ScanFolder still write to it.
	 */
	public void Stop()
	{
		stopWatching();	
		mSettings.Close();
	}
	
	public void InitialScan()
	{
		// Cloud paths mirror the local tree, e.g. mName "Docs" and file mPath/a/b.txt give
		// "/Docs/a/b.txt".
		ScanFolder(mPath, "/" + mName);		
	}
	
	private void ScanFolder(String Loc, String CloudLoc)
	{
		File path = new File(Loc);
        String[] fList = path.list();
        // list() returns null for a missing or unreadable directory; both that case and an empty
        // one return before a TaskManager is opened.
        if (fList == null || fList.length == 0)
        {
        	return;
        }
        
        TaskManager tm = new TaskManager(mContext);
        tm.Open();
    	
        for(int i = 0; i < fList.length; i++) 
        {  	
        	File sel = new File(path, fList[i]); 
        	String NewCloudName = CloudLoc + "/" + fList[i];
        	String NewName = Loc + "/" + fList[i];
        	
        	// The test is "contains", not "ends with", and it runs before the directory check, so
        	// a directory whose name holds ".gcd" is skipped along with its whole subtree.
        	if (fList[i].contains(".gcd"))
        		continue;
        	if (sel.isDirectory())
	        	ScanFolder(NewName, NewCloudName);
	        else
	        {
	        	// a file is queued once per path, modification time and size
	        	String Key = Loc + "/" + fList[i] + "@" + sel.lastModified() + "_" + sel.length();
	        	// Example: file "a.txt" in "/sdcard/docs", modified at 1000 with 20 bytes, gives
	        	// "/sdcard/docs/a.txt@1000_20". Any edit that changes the time or size makes a new
	        	// key, so the file is queued again.
	        	String Value = mSettings.GetSetting(Key);
	        	if (Value == null)
	        	{
	        		mSettings.AddSettings(Key, "1");
	        		// The scan passes the real file size, while event-driven uploads pass 0.
	        		tm.AddTask("SYNCPUT", NewCloudName, NewName, "", sel.length());
	        	}
	        }
        }
        
        tm.Close();
	}
	
	
	/**
	 * Holds the path of the last MOVED_FROM so that the MOVED_TO after it can tell a rename away
	 * from a ".gcd" name.
	 */
	public String mLastMoveFrom = null;			
	 @Override
	    public void onEvent(int event, String path) {		 
		 Log.d("TaskManager",  "File changed:" + event + "," + path);
		 
		 // Recorded before the ".gcd" filter, so a move out of a ".gcd" name is still remembered.
		 if (event == FileObserver.MOVED_FROM)
			 mLastMoveFrom = path;
		
		 
		 if (path.contains(".gcd"))
		 {
			 Log.d("TaskManager",  "File changed, ignored:" + event + "," + path);
			 return;
		 }
		 switch(event) {
         // This case has no break and falls into CLOSE_WRITE. A moved-in file is uploaded like a
         // finished write unless its source name held ".gcd".
         case FileObserver.MOVED_TO:          
        	 if (mLastMoveFrom != null)
        	 {
        		 if (mLastMoveFrom.contains(".gcd"))
        		 {
        			 mLastMoveFrom = null;
        			 return;
        		 }
        		 mLastMoveFrom = null;
        	 }     		 
         case FileObserver.CLOSE_WRITE:             
        	 TaskManager tm = new TaskManager(mContext);
        	 tm.Open();
        	 // Event paths are relative to the watched directory, so they are joined to both the
        	 // cloud root and mPath.
        	 tm.AddTask("SYNCPUT", "/" + mName + "/" + path, mPath + "/" + path, "", 0);
        	 tm.Close();
        	 try
        	 {
        		 // Records the same key that ScanFolder builds, so the next InitialScan skips this
        		 // unchanged file. If reading the file fails, no key is stored, but the upload
        		 // stays queued.
        		 File f = new File(mPath + "/" + path); 
        		 String Key = mPath + "/" + path + "@" + f.lastModified() + "_" + f.length();
        		 mSettings.AddSettings(Key, "1");
        	 }
        	 catch(Exception ee)
        	 {
        		 
        	 }
             break;
         // Only the cloud path is given, and the file's settings key is left in place. MODIFY,
         // CREATE and MOVED_FROM queue nothing.
         case FileObserver.DELETE:        
        	 TaskManager tm1 = new TaskManager(mContext);
        	 tm1.Open();
        	 tm1.AddTask("DELETE", "/" + mName + "/" + path, "", "", 0);
        	 tm1.Close();
             break;
     }
	}
	
	// cloud source 
	public void ScanForCloudChanges()
	{
		// The slot folders sit directly under this ChangeLog path, and their names are positive
		// integers.
		String Path = Common.CloudSyncFolderGuidStr + "/gsync_" + mName + "/ChangeLog";
		int LastScanSlot = 0;
		int CurrentScanSlot = 0;
		
		
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
		String Uri = gs.GetSetting("lendpoint");
		// The per-folder "_scan" store read next replaces this value, so only the per-folder slot
		// is used.
		String LastScanChangeLogSlot = gs.GetSetting("LastChangeSlot");
		gs.Close();
		
		gs = new GladSettings(mName+ "_scan");
		LastScanChangeLogSlot = gs.GetSetting("LastChangeSlot");
		gs.Close();
		
		Log.d("TaskManager",  "Start scan:" + mName);
		// Needs both the stored token and the endpoint; without either, nothing is listed and
		// mClient is left unchanged.
		if (token == null || Uri == null)
		{
			Log.d("TaskManager",  "Start scan:" + mName + ",bad configure");
			return;
		}
					
		// A missing or unparsable value leaves LastScanSlot at 0, so every slot is scanned.
		if (LastScanChangeLogSlot != null)
		{
			try
			{
				LastScanSlot = Integer.parseInt(LastScanChangeLogSlot);
			}
			catch(Exception e)
			{
				
			}
		}
		
		mClient = new WcfClientLibStorage(mContext,token,null);
		mClient.updateUserEndPoint(Uri);
		
		DirResult dr = mClient.JsonDir(Path);
		
		if (dr == null || !dr.isSuccess())
		{
			Log.d("TaskManager",  "failed to list change logs:" + Path);
			return;
		}
		
		ArrayList<FileNode> Logs = dr.getContents();
		if (Logs == null)
		{
			Log.d("TaskManager",  "empty change logs:" + Path);
			return;
		}
		// Entries that are not folders, or whose names do not parse to a non-zero integer, are
		// skipped.
		for (int i = 0; i < Logs.size(); i++)
		{
			FileNode fn = Logs.get(i);
			if (!fn.isIsFolder())
				continue;
			int Slot = 0;
			try
			{
				 Slot = Integer.parseInt(fn.Key);
			}
			catch(Exception e)
			{
				Slot = 0;
			}
			if (Slot == 0)
				continue;
			
			if (Slot > CurrentScanSlot)
				CurrentScanSlot = Slot;
			
			// Rescans up to two slots below the last recorded one. E.g. with LastScanSlot 10,
			// slots 8, 9, 10 and 11 are scanned and 7 is skipped. Per-log keys in ScanChangeSlot
			// stop logs in these slots from being processed twice.
			if (Slot + 2 >= LastScanSlot)
				ScanChangeSlot(Path + "/" + fn.Key);
		}
		
		// CurrentScanSlot is the highest slot listed; it is saved only when it has moved forward.
		if (CurrentScanSlot > LastScanSlot)
		{
			gs = new GladSettings(mName+ "_scan");
			gs.SetSettings("LastChangeSlot", "" + CurrentScanSlot);
			gs.Close();
		}			
	}
	
	void ScanChangeSlot(String SlotPath)
	{
		DirResult dr = mClient.JsonDir(SlotPath);		
		if (dr == null || !dr.isSuccess())
		{
			Log.d("TaskManager",  "failed to list change logs:" + SlotPath);
			return;
		}
		
		ArrayList<FileNode> Logs = dr.getContents();
		if (Logs == null)
		{
			Log.d("TaskManager",  "empty change logs:" + SlotPath);
			return;
		}
		
		GladSettings gs = new GladSettings(mName+ "_scan");
		for (int i = 0; i < Logs.size(); i++)
		{
			FileNode fn = Logs.get(i);
			// Logs are keyed by their name alone, not by slot, so the same name in two slots is
			// processed once.
			String s = gs.GetSetting(fn.Key);
			if (s != null)
				continue;
			
			// A log is marked done only on success; a failed download leaves it to be tried on the
			// next scan.
			if (ProcessChangeLog(SlotPath + "/" + fn.Key))
				gs.SetSettings(fn.Key, "1");
		}
		gs.Close();
	}
	
	boolean ProcessChangeLog(String Path)
	{		
		String changes = DownloadChangeLog(Path);
		if (changes == null)
		{
			Log.d("TaskManager",  "Start scan:" + mName + ", download failed:" + Path);
			return false;
		}
		 
		// Each line holds tab-separated fields, and the third is a path relative to the folder.
		// Lines with fewer than three fields are skipped.
		String[] ChangeItems = changes.split("\n");
		if (ChangeItems == null || ChangeItems.length == 0)
		{	 
			Log.d("TaskManager",  "Start scan:" + mName + ", change item failed:" + Path + "," + changes);
			return true;
		}
		
		TaskManager tm = new TaskManager(mContext);
		tm.Open();
		
		for (int i = 0; i < ChangeItems.length; i++)
		{
			String[] Para = ChangeItems[i].split("\t");
			if (Para.length <= 2)
				continue;
			// The text after the last '@' is dropped only for the local path. E.g. "/a/b.txt@7"
			// targets mPath + "/a/b.txt" but downloads ".../gsync_<name>/a/b.txt@7".
			int ind = Para[2].lastIndexOf('@');
			String filePath;
			if (ind == -1)
				filePath = Para[2];
			else
				filePath = Para[2].substring(0, ind);
			
			// Resolves the path first, so "/../x" under mPath "/sdcard/f" becomes "/sdcard/x" and
			// is skipped.
			if (!isInsideFolder(mPath + filePath))
				continue;
			
			Log.d("TaskManager",  "Start scan:" + mName + ", change:" + Para[2]);
			
			tm.AddTask("SYNCGET", "/" + Common.CloudSyncFolderGuidStr + "/gsync_" + mName + Para[2], mPath + filePath, "", 0);
		}		
		tm.Close();
		
		return true;
	}
	
	private boolean isInsideFolder(String target)
	{
		try
		{
			String base = new File(mPath).getCanonicalPath();
			String dest = new File(target).getCanonicalPath();
			// The trailing separator stops a sibling such as "/sdcard/f2" from matching base
			// "/sdcard/f". An IOException counts as outside.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return dest.equals(base) || dest.startsWith(prefix);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	String DownloadChangeLog(String Path)
	{
		String s = null;
		// The session supplies the URL and the headers needed for the GET. Headers with empty or
		// null values are not sent.
		DownloadResult result = mClient.CreateDownloadSession(Path);
		if (result == null || !result.isSuccess())
		{
			Log.d("TaskManager",  "failed to create download request:" + Path);
			return s;
		}
		
		try
		{
			URL url = new URL(result.Url);	
			
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(url);
			req.setRequestMethod("GET");
			if (result.getMeta() != null)
			{
				for(int i = 0; i < result.getMeta().size(); i++)
				{
					NamedValue nv = result.getMeta().get(i);
					if (nv.Value != null && nv.Value.length() > 0)
						req.setRequestProperty(nv.Name, nv.Value);
				}
			}
			// Any exception while connecting or reading is logged and gives null, which
			// ProcessChangeLog treats as a failed download.
			InputStream in = req.getInputStream();
			s = convertStreamToString(in);
		}
		catch(Exception e)
		{
			Log.d("TaskManager",  "download exception:" + e.getMessage());
			return s;
		}
		
		return s;
	}
	
	/**
	 * Every line, the last included, ends in "\n" in the result, whatever the input's line endings
	 * were. On a read error the result is null, as for a download that failed: the text read so
	 * far is not used.
	 */
	public String convertStreamToString(InputStream is) {
	    
	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    
	StringBuilder sb = new StringBuilder();
	    
	String line = null;
	    
	try {
	
	    while ((line = reader.readLine()) != null) {	    
	        sb.append(line + "\n");	    
	        }	    
	  }
	
	catch (IOException e) {       
	    
	e.printStackTrace();	    
	return null;
	}	
	
	        finally {
	        
	try {     
	
	// The stream is closed on both the normal path and the error path; a failure to close is only
	// printed.
	is.close();	        
	}
	
	catch (IOException e) {
	
	e.printStackTrace();   
	}
	
	     }
	    
	    return sb.toString();
	}
}
