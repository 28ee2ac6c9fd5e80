/*
 * Watches the local copy of a cloud file after it is opened in another app, and uploads a snapshot
 * whenever its content changes. OpenInAction saves the node's metadata, starts an observer on the
 * file's local path and registers it with DropFolderService. onEvent ignores read-only events; for
 * the rest it starts a thread that waits, hashes the file and compares the hash with the stored
 * localMD5. On a change it copies the file to a numbered temp file and queues a SYNCPUT task for
 * that copy. The hex and copy helpers are static.
 */
package com.dalrenex.cloud;

import android.os.FileObserver;
import android.util.Log;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOpenInManager extends FileObserver {
	String mCloudFullPath;
	String mLocalFullPath;
	
	/**
	 * Shared by every observer, so temp names run ".t1", ".t2" and so on across files; it is only
	 * incremented inside the class-locked block.
	 */
	private static int tempCount = 1;
	
	public FileOpenInManager(String cloudPath)
	{
		// The local path is derived from the cloud path once for the watcher and again for the
		// field.
		super(OfflineManager.getLocalFilePathByCloudFullPath(cloudPath), FileObserver.ALL_EVENTS);
		mCloudFullPath = cloudPath;
		mLocalFullPath = OfflineManager.getLocalFilePathByCloudFullPath(cloudPath);
		Log.i("openin", "FileOpenInManager - " + mLocalFullPath);
	}
	
	/**
	 * Maps one exact event value to its name for logging; any other combined mask except
	 * ALL_EVENTS gives "unknown".
	 */
	public static String FOFlag(int flag)
	{
		String eventDesc = "";
		switch (flag)
		{
		    case FileObserver.ALL_EVENTS:
		        eventDesc = "ALL_EVENTS";
		        break;
		    case FileObserver.ATTRIB:
		        eventDesc = "ATTRIB";
		        break;
		    case FileObserver.CLOSE_NOWRITE:
		        eventDesc = "CLOSE_NOWRITE";
		        break;
		    case FileObserver.CLOSE_WRITE:
		        eventDesc = "CLOSE_WRITE";
		        break;
		    case FileObserver.CREATE:
		        eventDesc = "CREATE";
		        break;
		    case FileObserver.DELETE:
		        eventDesc = "DELETE";
		        break;
		    case FileObserver.DELETE_SELF:
		        eventDesc = "DELETE_SELF";
		        break;
		    case FileObserver.MODIFY:
		        eventDesc = "MODIFY";
		        break;
		    case FileObserver.MOVED_FROM:
		        eventDesc = "MOVE_FROM";
		        break;
		    case FileObserver.MOVED_TO:
		        eventDesc = "MOVE_TO";
		        break;
		    case FileObserver.MOVE_SELF:
		        eventDesc = "MOVE_SELF";
		        break;
		    case FileObserver.OPEN:
		        eventDesc = "OPEN";
		        break;
		    case FileObserver.ACCESS:
		        eventDesc = "ACCESS";
		        break;
		    default:
		        eventDesc = "unknown";
		        break;
		}
		return eventDesc;
	}
	
	/**
	 * Two lowercase hex digits per byte, zero-padded, so {0x0A, 0xFF} gives "0aff".
	 */
	public static String byteArrayToHexString(byte[] b) { 
	    StringBuffer sb = new StringBuffer(); 
	    for (int i=0; i<b.length; i++) {
	        if ((b[i] & 0xFF) < 0x10)
	            sb.append("0");
	        sb.append(Long.toString(b[i] & 0xFF, 16)); 
	    } 
	    return sb.toString(); 
	}
	
	/**
	 * Reverse of the above and expects an even-length string: "0aff" gives {0x0A, (byte)0xFF}.
	 */
	public static final byte[] hexStringToByteArray(String s) {
	    byte[] b = new byte[s.length() / 2];
	    for (int i = 0; 2 * i < s.length(); i++) {
	        int j = 2 * i;
	        b[i] = (byte) ((Character.digit(s.charAt(j), 16) << 4)
	                                 + Character.digit(s.charAt(j + 1), 16));
	    }
	    return b;
	}
	
	/**
	 * Metadata is saved before watching starts, so an event's thread finds a node and a stored
	 * hash to compare with; any exception is only logged.
	 */
	public static void OpenInAction(String cloudFullPath, FileNode savedNode)
	{
		try {
			OfflineManager.SaveOnDeviceMetaFileAfterSuccessDownload(cloudFullPath, savedNode);
			Log.i("openin", "FileOpenInManager OpenInAction - " + cloudFullPath);
			FileOpenInManager openinMgr = new FileOpenInManager(cloudFullPath);
	    	openinMgr.startWatching();
	    	
	    	DropFolderService.addFileUnderMonitor(openinMgr);
	    	
		} catch (Exception e) {
			Log.i("openin", "FileOpenInManager OpenInAction Exception - " + e.getMessage());
		}	
	}
	
	/**
	 * Overwrites toFile and returns true only when the copy's length equals the source's length
	 * read before copying; any exception returns false.
	 */
	public static boolean copyFile(String fromFile, String toFile)
	{
		File f1 = new File(fromFile);
		File f2 = new File(toFile);
		try (InputStream in = new FileInputStream(f1);
				OutputStream out = new FileOutputStream(f2))
		{
			long oldSize = f1.length();

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			long newSize = f2.length();
			if(oldSize == newSize)
				return true;
		}
		catch(Exception ex)
		{
		}
		return false;
	}
	
	public void onEvent(int eventFlag, String path)
	{
		//There can be three possibilities
		//1. File is opened, but not modified => we only see a Close After Open, so both OPEN and CLOSE
		//2. File is opened, read, writen, saved and closed => we should see an OPEN, MODIFY and CLOSE sequence
		//3. File is touched => we may only see a create/save event
		Log.d("openin", FOFlag(eventFlag) + ": onEvent " + mLocalFullPath);
		if(mLocalFullPath == null)
		{
			return;
		}
         // These events do not change content, so no thread is started for them.
         if(eventFlag == FileObserver.OPEN || eventFlag == FileObserver.ACCESS || eventFlag == FileObserver.CLOSE_NOWRITE)
        	 return;
         Thread tt = new Thread()
         {
        	public void run()
     		{
        		try {
        			// The one-second pause lets the writing app finish before the file is hashed.
        			Thread.currentThread().sleep(1000);
                     // calculate the checksum
                     // 1) If the checksum is the same, means no changes
                     // 2) different, copy the file and queue an upload task for the copy
        			// One save fires several events: their threads check and update the stored hash
        			// one at a time, so only the first sees the change and queues one snapshot.
        			synchronized (FileOpenInManager.class)
        			{
        			String cloudPath = mCloudFullPath;
         			String newMD5 = OfflineManager.calcFileHash(cloudPath);
                     	            
        			// No hash, for example if the file cannot be read, means nothing is compared
        			// or queued.
        			if(newMD5 == null)
        			{
        				return;
        			}
         			
     				FileNode fileNode = OfflineManager.getOnDeviceMetaFileNode(cloudPath);
     				if (fileNode != null)
     				{
         				// The stored hash is updated and saved before copying, so the later
         				// threads from the same save see a match and skip.
         				if(!newMD5.equals(fileNode.localMD5))				//Modified
         				{
             				//update the md5
         					fileNode.setLocalMD5(newMD5);
             				OfflineManager.SaveOnDeviceMetaFileAfterSuccessDownload(cloudPath, fileNode);
         					
             				// copy the new file
             		    	String newLocalFile = mLocalFullPath + ".t" + tempCount;
             		    	tempCount++;
             		    	boolean copyok = copyFile(mLocalFullPath, newLocalFile);
             		    	if(copyok)
             		    	{
             		    		TaskManager tm = new TaskManager(MainActivity.mThisActivity);
                         		tm.Open();
                         		tm.AddTask("SYNCPUT", cloudPath, newLocalFile, "delAfterSucceed", 0);
                         		Log.i("openin", "savefile " + mLocalFullPath + ", " + newMD5);
                         		tm.Close();
             		    	}
             		    	else
             		    	{
             		    		// A failed copy's partial temp file is removed; the hash is
             		    		// already updated, so this change is not queued again unless the
             		    		// content changes once more.
             		    		try
             		    		{
             		    			File delfile = new File(newLocalFile);
                         			delfile.delete();
             		    		}
             		    		catch(Exception ex)
             		    		{
             		    			
             		    		}
         		    			
             		    	}
         				}
     				}
        			}
 				} catch (Exception e) {
					Log.i("openin", "FileOpenInManager onEvent Exception - " + e.getMessage());
				}
	
     		}
         };
         tt.start();
	}
}
