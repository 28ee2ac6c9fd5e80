/*
 * Mirrors cloud folders under one local cache root and keeps serialized FileNode meta data in
 * hidden subfolders of each mirrored folder: .keep for offline markers, .dcache for the folder's
 * last cloud listing, and .fcache for one record per downloaded file. Path helpers map cloud path
 * docs/a.txt to <root>/docs/a.txt and its meta file to <root>/docs/<meta folder>/a.txt.
 * SaveDirResultAfterGoodCloudDir writes listings that RestoreDirResultFromCache reads back, using
 * the .fcache records to set fileinCache. The root path is computed once and kept in a static
 * field until clearEverything deletes the tree.
 */
package com.dalrenex.client;

import android.os.Environment;
import android.util.Log;

import com.dalrenex.cloud.Common;
import com.dalrenex.cloud.DirResult;
import com.dalrenex.cloud.FileNode;
import com.dalrenex.cloud.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class OfflineManager extends WcfClientLibBase
{
	/**
	 * Meta folder names; each mirrored folder can hold all three, and newArray_GetAllOfflineMarker
	 * never descends into them when it walks the tree.
	 */
	public static final String OfflineMetaDir = ".keep";
	public static final String DirCacheMetaDir = ".dcache";
	public static final String FileCacheMetaDir = ".fcache";
	
	/**
	 * Keeps only ASCII letters and digits; a null name leaves the previous value in place.
	 */
	public void setCanonicalUserName(String userName)
	{
		if (userName != null)
		{
			String canonicalUserName = "";
			int i = 0;
			for (i = 0; i < userName.length(); i++)
			{
				char ch = userName.charAt(i);
				if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
				{
				    canonicalUserName = canonicalUserName + Character.toString(ch);
				    // The length check runs after each append, so at most 11 characters are kept:
				    // ab.cd_efgh-12345 gives abcdefgh123.
				    if (canonicalUserName.length() > 10)
				    	break;
				}
			}
			this.canonicalUserName = canonicalUserName;
		}
	}
	
	private String canonicalUserName = "";
	
	
	//
	//derive root cache folder in local file system
	//
	static String m_DalrenexRootCacheFolder = null;
	/**
	 * Picks the public Downloads directory when external storage is mounted, otherwise the
	 * activity's cache directory, and appends /gcachedir. The path is stored in
	 * m_DalrenexRootCacheFolder only once it is a real directory, so a failed creation is tried
	 * again on the next call, yet the path is returned either way.
	 */
	public static String getDalrenexRootCacheFolder()
	{
		if (m_DalrenexRootCacheFolder != null)
		{
			return m_DalrenexRootCacheFolder;
		}
		
		File downloadPath =  Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
		
		///
		/// check for SD card.
		/// If no, use Phone memory
		//
		boolean goodExt = false;
		String state = Environment.getExternalStorageState();
		if (state != null)
		{
			if (state.equals(Environment.MEDIA_MOUNTED))
				goodExt = true;
		}
		
		// With storage unmounted and no activity available, the Downloads path is still used.
		if (!goodExt && (MainActivity.mThisActivity != null))
		{
		    File storageDirectory = MainActivity.mThisActivity.getCacheDir();
		    downloadPath = storageDirectory;
		}
		
		String cacheFolder = downloadPath.getPath();
		cacheFolder = cacheFolder + "/gcachedir";
		//test whether folder exists
		File fF = new File(cacheFolder);
		boolean exist = fF.exists();
		if (!exist)
		{
			// mkdir creates only the last level; mkdirs is the fallback that also creates missing
			// parents.
			exist = fF.mkdir();
			if (!exist)
			{
				if (!fF.isDirectory())
					fF.mkdirs();
			}
		}
		if (fF.isDirectory())
			m_DalrenexRootCacheFolder = cacheFolder;
		return cacheFolder;
	}
	
	/**
	 * Deletes children before their parent because File.delete removes only empty directories; the
	 * folder passed in is removed too.
	 */
	static void clearDalrenexCacheFolder(File fileOrDirectory)
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            clearDalrenexCacheFolder(child);

	    fileOrDirectory.delete();
	}
	
	//
	//Clear all cache
	//
	public static boolean clearEverything()
	{
		String rootFolder = getDalrenexRootCacheFolder();
		File rootFolderF = new File(rootFolder);
		// clearFine reports only that no exception was thrown, since File.delete signals failure
		// by returning false rather than throwing.
		boolean clearFine = false;
		try 
		{
			clearDalrenexCacheFolder(rootFolderF);
			//the root is gone with the rest; the next call makes it again
			m_DalrenexRootCacheFolder = null;
			clearFine = true;
		}
		catch (Exception e)
		{}
		
		return clearFine;
	}
	
	/**
	 * Joins folder and item name under the root: docs and a.txt give <root>/docs/a.txt, while a
	 * null or empty folder gives <root>/a.txt.
	 */
	public static String getLocalFilePathByCloudPath(String currentDir, String key)
	{
		String cloudName = null;
		if ((currentDir == null) || (currentDir.length() == 0))
			cloudName = key;
		else
		    cloudName = String.format("%s/%s", currentDir, key);
		
		String documentsDirectory = getDalrenexRootCacheFolder();
		
		String localFile = String.format("%s/%s", documentsDirectory, cloudName);
	    return localFile;
	}
	
	/**
	 * Takes the full cloud path as is, so docs/a.txt becomes <root>/docs/a.txt; the result is null
	 * only if the root lookup throws.
	 */
	public static String getLocalFilePathByCloudFullPath(String cloudName)
	{
		String localFile = null;
		
		try
		{
		    String documentsDirectory = getDalrenexRootCacheFolder();
		    localFile = String.format("%s/%s", documentsDirectory, cloudName);
		}
		catch (Exception e)
		{}
	    return localFile;
	}
	
	//
	//inverse of previous call
	//
	public static String getCloudFullPathByLocalFilePath(String localFile)
	{
		String cloudFullPath = null;
		try
		{
			String documentsDirectory = getDalrenexRootCacheFolder();
			// Requires the root plus a slash as prefix: <root>/docs/a.txt gives docs/a.txt, while
			// a path outside the root, or a null one whose startsWith throws, gives null.
			if (localFile.startsWith(documentsDirectory + "/"))
			{
				int len = documentsDirectory.length() + 1;
				cloudFullPath = localFile.substring(len);
			}
		}
		catch (Exception e)
		{
			
		}
		
		return cloudFullPath;
	}
	
	
	//extract the containing folder
	static String stringByDeletingLastPathComponent(String itemName)
	{
		String cloudName = "";
		if ((itemName != null) && (itemName.length() != 0))
		{
		    int idx = itemName.lastIndexOf("/");
		    // idx > 0 means a name without a slash, or with one only at index 0, yields the empty
		    // string: docs/sub/a.txt gives docs/sub, a.txt gives empty.
		    if (idx > 0)
		       cloudName = itemName.substring(0, idx);
		}
		
		return cloudName;
	}
	
	//extract the last component
	static String stringByDeletingParent(String itemName)
	{
		if ((itemName != null) && (itemName.length() != 0))
		{
		    int idx = itemName.lastIndexOf("/");
		    // docs/a.txt gives a.txt; a name with no slash past index 0 comes back unchanged, and
		    // null or empty becomes the empty string.
		    if (idx > 0)
		    	itemName = itemName.substring(idx + 1);
		}
		else 
			itemName = "";
		
		return itemName;
	}
	

	//path is the item's full cloud path; the meta file is kept in the meta folder of its containing folder
	//
	public static String getMetaFilePathByCloudPath(String path, FileNode fileNode, String metafileDir)
	{
		String cloudName = stringByDeletingLastPathComponent(path);
		
		String filename = null;
		// The _$folder$ suffix keeps a folder and a file with the same key apart; the file name
		// comes from the node's key, not from path.
		if (fileNode.isIsFolder())
		    filename = String.format("%s_$folder$", fileNode.getKey());
		else
			filename = fileNode.getKey();
		
		String documentsDirectory = getDalrenexRootCacheFolder();
		//exclude the last component
		String MetaFileFolder = null;
		// Example: path docs/sub with a folder node keyed sub and .keep gives
		// <root>/docs/.keep/sub_$folder$; a top-level item puts the meta folder straight under the
		// root.
		if (cloudName.length() == 0)
			MetaFileFolder = String.format("%s/%s", documentsDirectory, metafileDir);
		else
		    MetaFileFolder = String.format("%s/%s/%s", documentsDirectory, cloudName, metafileDir);
		
		File MetaFileFolderF = new File(MetaFileFolder);
		boolean exist = MetaFileFolderF.exists();
		// mkdir makes only the meta folder, so it does nothing if the mirrored parent folder does
		// not exist yet; addDirCacheFileNode4CloudPath creates missing parents itself.
		if (!exist)
			MetaFileFolderF.mkdir();
		
		String MetaFilePath = String.format("%s/%s", MetaFileFolder, filename);
		return MetaFilePath;
	}
	
	//
	//Try to interpret whether current path is directory
	//
	public FileNode getDirCacheFileNodeByCloudPath(String cloudFullPath, long size)
    {
		String cloudPath = stringByDeletingLastPathComponent(cloudFullPath);
		//The last component will be something like foo.txt_$folder$ if this is really a folder
		String lastComponent = stringByDeletingParent(cloudFullPath);
		
		// Size decides which name is tried first; for docs/sub, filename1 and filename2 are
		// sub_$folder$ and sub in some order, both looked up in <root>/docs/.dcache.
		String filename1 = null;
		String filename2 = null;
		if (size == 0)
		{
			//first check _$folder$ version. if not found then non_folder version
			filename1 = String.format("%s_$folder$", lastComponent);
			filename2 = lastComponent;
		}
		else
		{
			filename1 = lastComponent;
			filename2 = String.format("%s_$folder$", lastComponent);
		}
		
		//file is also saved under containing folder
	    String documentsDirectory = getDalrenexRootCacheFolder();
	    //exclude the last component
	    String MetaFileFolder = null;
	    if (cloudPath.length() == 0)
	    	MetaFileFolder = String.format("%s/%s", documentsDirectory, DirCacheMetaDir);
	    else
	        MetaFileFolder = String.format("%s/%s/%s", documentsDirectory, cloudPath, DirCacheMetaDir);
	    File MetaFileFolderF = new File(MetaFileFolder);
	    boolean exist = MetaFileFolderF.exists();
	    if (!exist)
	    	MetaFileFolderF.mkdir();
	    String MetaFilePath = String.format("%s/%s", MetaFileFolder, filename1);
	    File MetaFileF = new File(MetaFilePath);
	    if (!MetaFileF.exists())
	    {
	    	MetaFilePath = String.format("%s/%s", MetaFileFolder, filename2);
	    	MetaFileF = new File(MetaFilePath);
	    }
 	    // Null when neither name exists; an unreadable record also gives null, and
 	    // unarchiveObjectWithFile deletes it.
 	    if (!MetaFileF.exists())
	    	return null;
 	    
 	    FileNode myNode = OfflineManager.unarchiveObjectWithFile(MetaFilePath);
	    return myNode;
    }
	
	/**
	 * Returns <root>/<meta folder> for the empty path and <root>/<folder>/<meta folder> otherwise,
	 * creating the last level if it is missing.
	 */
	String getMetaFolderPathByCloudFolder(String folderPath, String dirCacheMetaDir)
	{
		String documentsDirectory = getDalrenexRootCacheFolder();
		String offlineMarkFolder = null;
		if (folderPath.length() == 0)
			offlineMarkFolder = String.format("%s/%s", documentsDirectory, dirCacheMetaDir);
		else
		    offlineMarkFolder = String.format("%s/%s/%s", documentsDirectory, folderPath, dirCacheMetaDir);
		
		File offlineMarkFolderF = new File(offlineMarkFolder);
		boolean exist = offlineMarkFolderF.exists();
		if (!exist)
			offlineMarkFolderF.mkdir();
		return offlineMarkFolder;
	}
	
	String getOfflineMarkerFileByCloudPath(String cloudPath, FileNode fileNode)
	{
		return getMetaFilePathByCloudPath( cloudPath, fileNode, OfflineMetaDir);
	}
	
	static String getDirCacheFileByCloudPath(String cloudPath, FileNode fileNode)
	{
		//pass cloud full path to this function
		return getMetaFilePathByCloudPath( cloudPath, fileNode, DirCacheMetaDir);
	}
	
	public static String getOnDeviceMetaFileByCloudPath(String cloudPath, FileNode fileNode)
	{
		return getMetaFilePathByCloudPath( cloudPath, fileNode, FileCacheMetaDir);
	}
	
	/**
	 * Replaces any earlier record with a Java-serialized copy of the node. Failures are only
	 * logged, so callers cannot tell whether the file was written.
	 */
	static void archiveRootObject(FileNode fileNode, String filepath) 
	{
		try
		{
			File testFile = new File(filepath);
			if (testFile.exists())
				testFile.delete();
			
		    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(filepath))))
		    {
		    	oos.writeObject(fileNode);
		    	oos.flush();
		    }
		}
		catch (Exception e)
		{
			Log.v("offmgr", e.getMessage());
		}
	}
	
	/**
	 * Not a content digest: the key joins last-modified time and length, so 5000 and 2048 give
	 * 5000-2048, and a rewrite that keeps both values keeps the key. Null when the local copy is
	 * missing.
	 */
	public static String calcFileHash(String cloudPartialPath)
	{
		boolean Debug = true;
		String rtnVal = null;
		if (Debug)
		{
			String localPath = getLocalFilePathByCloudFullPath(cloudPartialPath);
			File file = new File(localPath);
			if (!file.exists())
				return null;
			
			Log.d("openin", file.getName() + ":" + file.length());
			
			//use modification time and file length as the key for the file
			if (rtnVal == null)
			{
			    long fileTime = file.lastModified();
			    rtnVal = fileTime + "-" + file.length();
			}
		}
		return rtnVal;
	}
	
	/**
	 * Must run after the download has written the local file, since the key is computed from it;
	 * the caller's node itself gets the new localMD5 before it is saved to .fcache.
	 */
	public static void SaveOnDeviceMetaFileAfterSuccessDownload(String cloudPath, FileNode fileNode)
	{
		try
		{
		    String metaFile = getOnDeviceMetaFileByCloudPath(cloudPath, fileNode);
		    //store the local file's key with the meta data
		    fileNode.setLocalMD5(calcFileHash(cloudPath));
		    
		    archiveRootObject(fileNode, metaFile);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Builds a placeholder file node keyed by the last path component only to derive the .fcache
	 * path; returns null when the record is missing or unreadable.
	 */
	public static FileNode getOnDeviceMetaFileNode(String cloudPath)
	{
		try
		{
			FileNode fn = new FileNode();
		    String key = stringByDeletingParent(cloudPath);
		    fn.setIsFolder(false);
		    fn.setKey(key);
		    String metafilePath = getOnDeviceMetaFileByCloudPath(cloudPath, fn);
		    FileNode fNode = unarchiveObjectWithFile(metafilePath);
		    return fNode;
		}
		catch (Exception e) 
		{}
		//null case. 
		return null;
	}

	/**
	 * The marker file's existence is the offline flag; its content is the node as passed in.
	 */
	public void addOfflineFile4CloudPath(String cloudPath, FileNode fileNode)
	{
		String offlineMarkFile = getOfflineMarkerFileByCloudPath(cloudPath, fileNode);
		OfflineManager.archiveRootObject(fileNode, offlineMarkFile);
	}
	
	public void removeOfflineFile4CloudPath(String cloudPath, FileNode fileNode)
	{
		String offlineMarkFile = getOfflineMarkerFileByCloudPath(cloudPath, fileNode);
		File file = new File(offlineMarkFile);
		if (file.exists())
			file.delete();
	}
	
	public boolean isPathMarkedOffline(String cloudPath, FileNode fileNode)
	{
		String offlineMarkFile = getOfflineMarkerFileByCloudPath(cloudPath, fileNode);
		File file = new File(offlineMarkFile);
		return file.exists();
	}
	
	/**
	 * Checks the marker first, then adds one when none exists and deletes it otherwise.
	 */
	void toggleOfflineState4CloudPath(String cloudPath, FileNode fileNode)
	{
		boolean isMarkedOffline = isPathMarkedOffline(cloudPath, fileNode);
		if (isMarkedOffline)
			removeOfflineFile4CloudPath(cloudPath, fileNode);
		else
			addOfflineFile4CloudPath(cloudPath, fileNode);
	}
	
	
	/**
	 * Writes the node into the .dcache folder beside the item, creating that folder and any
	 * missing parents first.
	 */
	void addDirCacheFileNode4CloudPath(String cloudPath, FileNode fileNode)
	{
		try
		{
		    String dirCacheFile = getDirCacheFileByCloudPath(cloudPath, fileNode);
		    File fFile = new File(dirCacheFile);
		    String parentDir = fFile.getParent();
		    File fParent = new File(parentDir);
		    if (!fParent.exists())
		    	fParent.mkdirs();
		    if (fFile.exists())
		    	fFile.delete();
		    archiveRootObject(fileNode, dirCacheFile);
		}
		catch (Exception e){}
	}

	/**
	 * Deletes every file in the folder's .dcache so a new listing fully replaces the old one;
	 * caches of subfolders are untouched, and errors are ignored.
	 */
	void removeDirCacheForCloudFolder(String folder)
	{
		//get all the caches
		try
		{
		    String dirCacheFolder = getMetaFolderPathByCloudFolder(folder, OfflineManager.DirCacheMetaDir);
		    File fileOrDirectory = new File(dirCacheFolder);
            for (File child : fileOrDirectory.listFiles())
                child.delete();
		}
		catch (Exception e)
		{}
		
	    return;
	}
	
	//Result is the directory cache
	void SaveDirResultAfterGoodCloudDir(String path, DirResult dirResult)
	{
		// Failed listings never touch the cache, so the previous listing stays available to
		// RestoreDirResultFromCache.
		if (!dirResult.isSuccess())
			return;
		
		//characterize id. return without saving the cache
		if (path != null)
			if (path.startsWith(Common.CloudSyncFolderGuidStr))
		        return;
		
		// The old cache is cleared before the null check, so a successful listing without Contents
		// leaves the folder's cache empty.
		removeDirCacheForCloudFolder(path);
		
		if (dirResult.Contents == null)
			return;
		
		try
		{
		    //save all the files info and update their status
		    for (int i = 0; i < dirResult.Contents.size(); i++)
		    {
		    	FileNode fileNode = dirResult.Contents.get(i);
		    	
		    	String cloudFullPath = null;
		    	if ((path == null) || (path.length() == 0))
		    		cloudFullPath = fileNode.getKey();
		    	else
		    	    cloudFullPath = String.format("%s/%s", path, fileNode.getKey());
		    	
		    	// These fields are set on the caller's nodes as well as in the saved records;
		    	// RestoreDirResultFromCache relies on the stored cloudFullPath to look up markers.
		    	fileNode.cloudFullPath = cloudFullPath;
		    	fileNode.cloudParentFolder = path;
		    	fileNode.isCacheItem = false;
		    	fileNode.fileinCache = false;
		    	
		    	android.util.Log.d("OfflineCache", "addDirCache " + fileNode.getKey());
		    	if (fileNode.getKey().equalsIgnoreCase("test"))
		    		android.util.Log.d("OfflineCache", "addDirCache *** " + fileNode.getKey());
		    	
		    	fileNode.isFavorite = isPathMarkedOffline(cloudFullPath, fileNode);
		    	
		    	addDirCacheFileNode4CloudPath(cloudFullPath, fileNode);
		    }
		}
		catch (Exception e)
		{}
	    return;
	}
	
	
	//Helper to get the file; a meta file that cannot be read, or that holds anything but a FileNode, is deleted
	static FileNode unarchiveObjectWithFile(String filepath)
	{
		File f = new File(filepath);
		FileNode n = null;
		try (FileInputStream fis = new FileInputStream(f);
				ObjectInputStream ois = new ObjectInputStream(fis)
				{
					//the cache folder can be written by others: no class but FileNode is read from it
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
					{
						// Class descriptors for FileNode's serializable superclasses and for
						// objects held in its fields, other than strings, also pass through this
						// check, so such a class name fails the read just like a foreign object.
						if (!desc.getName().equals(FileNode.class.getName()))
							throw new InvalidClassException(desc.getName(), "not a meta data node");
						return super.resolveClass(desc);
					}
				})
		{
			n = (FileNode) ois.readObject();
		}
		catch (Exception e) 
		{
			// Any failure, including a rejected class, deletes the file so it is not read again; a
			// missing file simply gives null.
			if (f.exists())
				f.delete();
			return null;
		}
		return n;
	}
	
	//
	//Lists the on-device meta data of a folder, keeping only files that are still cached locally
	//
	public DirResult newDirResult_DirOnDeviceFolder4CloudPath(String folderPath)
	{
		DirResult dirRtnResult = new DirResult();
		try
		{
		    String dirCacheFolder = getMetaFolderPathByCloudFolder(folderPath, OfflineManager.FileCacheMetaDir);
	
		    File dirF = new File(dirCacheFolder);
		
		    // If the meta folder cannot be listed, list() returns null and the loop throws; the
		    // catch turns that into a failed result carrying the message.
		    String[] dirs = dirF.list();
		
		    dirRtnResult.setSuccess(true);
		    dirRtnResult.setPath(folderPath);
		    dirRtnResult.Contents = new ArrayList<FileNode>();
		
		    for (int i = 0; i < dirs.length; i++)
		    {
			    String filename = dirs[i];
			    String fullPath = String.format("%s/%s", dirCacheFolder, filename);
			
			    //
			    //We need to check whether locally cached file is available
			    //If not, we should ignore this meta file
			    //
			    String locallyCachedFilePath = getLocalFilePathByCloudPath(folderPath, dirs[i]);
			    File localPhysicalFile = new File(locallyCachedFilePath);
			    if (!localPhysicalFile.exists())
			    	continue;
			    
			    // Records whose local copy is gone are skipped but stay on disk; only unreadable
			    // ones are deleted.
			    FileNode fileNode = unarchiveObjectWithFile(fullPath);
			    if (fileNode != null)
			    {
				    fileNode.isCacheItem = true;
				    dirRtnResult.Contents.add(fileNode);
			    }
		    }
		}
		catch (Exception e)
		{
		    dirRtnResult.setSuccess(false);
		    dirRtnResult.setReason(e.getLocalizedMessage());
		}
		return dirRtnResult;
	}

	/**
	 * Rebuilds a listing from .dcache and marks a file fileinCache when the on-device listing
	 * holds an equal key, ignoring case. Success is set true up front, so an exception ends the
	 * scan with the entries read so far, and only LoadFromCache stays false.
	 */
	public DirResult RestoreDirResultFromCache(String folderPath)
	{
		DirResult dirRtnResult = new DirResult();
		dirRtnResult.setSuccess(true);
		dirRtnResult.setPath(folderPath);
		dirRtnResult.Contents = new ArrayList<FileNode>();
		
		try
		{
		    //We need to update the cache items with fileincache value
		    DirResult onDeviceDirResult = newDirResult_DirOnDeviceFolder4CloudPath(folderPath);
	
		    String dirCacheFolder = getMetaFolderPathByCloudFolder(folderPath, OfflineManager.DirCacheMetaDir);
	
		    File dirF = new File(dirCacheFolder);
		
		    String[] dirs = dirF.list();
		
		    for (int i = 0; i < dirs.length; i++)
		    {
			    String filename = dirs[i];
			    String fullPath = String.format("%s/%s", dirCacheFolder, filename);
			
			    FileNode fileNode = unarchiveObjectWithFile(fullPath);
			    if (fileNode != null)
			    {
				    if (fileNode.getKey().equalsIgnoreCase("test"))
				    	android.util.Log.d("OfflineCache", "restored test");
				    fileNode.isCacheItem = true;
				    fileNode.fileinCache = false;
				    fileNode.isFavorite = isPathMarkedOffline(fileNode.cloudFullPath, fileNode);
				    // Folders never count as cached; the inner scan makes this cost listing size
				    // times on-device count.
				    if (!fileNode.isIsFolder())
				    {
					    if (onDeviceDirResult.Contents.size() != 0)
					    {
					        for (int j = 0; j < onDeviceDirResult.Contents.size(); j++)
					        {
						        FileNode onDeviceDir = onDeviceDirResult.Contents.get(j);
						        if ((onDeviceDir != null) && (onDeviceDir.getKey() != null))
							        if (onDeviceDir.getKey().equalsIgnoreCase(fileNode.getKey()))
							        {
							    	    fileNode.fileinCache = true;
							    	    break;
							        }
					        } 
					    }
				    }
				    dirRtnResult.Contents.add(fileNode);
			    }
		    }
		    dirRtnResult.LoadFromCache = true;
		    dirRtnResult.setSuccess(true);
		}
		catch (Exception e)
		{
			
		}
		return dirRtnResult;
	}
	
	//
	//Marks the listed files whose on-device copy has the same ETag as in cache
	//
	void UpdateDirResultWithOnDeviceFile(DirResult dirRtnResult)
	{
		String path = dirRtnResult.Path;
		DirResult onDeviceResult = newDirResult_DirOnDeviceFolder4CloudPath(path);
		
		if ((dirRtnResult == null) || (dirRtnResult.Contents == null) || (dirRtnResult.Contents.size() == 0))
			return;
		
		try
		{
		    //false on default
		    for (int i = 0; i < dirRtnResult.Contents.size(); i++)
		    {
			    FileNode fileNode = dirRtnResult.Contents.get(i);
			    // Each file starts as not cached, so a true left from an earlier pass is cleared
			    // even when no match is found.
			    fileNode.fileinCache = false;
			    
			    if (fileNode.isIsFolder())
				    continue;
			    if (!onDeviceResult.isSuccess())
				    continue;
			    if (onDeviceResult.Contents == null)
				    continue;
			    if (onDeviceResult.Contents.size() == 0)
				    continue;
			
			    for (int j = 0; j < onDeviceResult.Contents.size(); j++)
			    {
				    FileNode onDeviceNode = onDeviceResult.Contents.get(j);
				    if (onDeviceNode == null)
					    continue;
				    if (onDeviceNode.getKey() == null)
					    continue;
				    // Only the first key match decides: ETag abc on both sides sets fileinCache,
				    // while abc against abd, or a null ETag on the device record, leaves it false.
				    if (onDeviceNode.getKey().equalsIgnoreCase(fileNode.getKey()))
				    {
					    if ((onDeviceNode.getETag() != null) && (onDeviceNode.getETag().equals(fileNode.getETag())))
					        fileNode.fileinCache = true;
					    break;
				    }
			    }
		    }
		}
		catch (Exception e)
		{}
		return;
	}
	
	/**
	 * Reads every record in the given meta folder without creating it or catching errors: a
	 * missing folder makes list() return null and the loop throws to the caller.
	 */
	DirResult newDirResult_DirMetaFile4CloudPath(String folderPath, String MetaFileFolder)
	{
		String documentsDirectory = getDalrenexRootCacheFolder();
		
		String folder = null;
		if ((folderPath == null) || (folderPath.length() == 0))
			folder = String.format("%s/%s", documentsDirectory, MetaFileFolder);
		else
		    folder = String.format("%s/%s/%s", documentsDirectory, folderPath, MetaFileFolder);
		
		File dirsF = new File(folder);
		
		String[] dirs = dirsF.list();
		
		DirResult dirResult = new DirResult();
		dirResult.setSuccess(true);// just to initialize
		dirResult.setPath(folderPath);
		dirResult.Contents = new ArrayList<FileNode>();
		
		for (int i = 0; i < dirs.length; i++)
		{
			//filename is going to be key here
			String filename = dirs[i];
			String fullPath = String.format("%s/%s", folder, filename);
			FileNode fileNode = unarchiveObjectWithFile(fullPath);
			
			if (fileNode != null)
				dirResult.Contents.add(fileNode);
		}
			
		return dirResult;
	}
	
	//
	//A file is up to date when its local copy exists and its cached meta data has the same ETag and size
	//
	public OfflineStatus checkOfflineStatus(FileNode fileNode)
	{
		String cloudFullPath = fileNode.cloudFullPath;
		String locaFilePath = getLocalFilePathByCloudFullPath(cloudFullPath);
		// Every early return reports OfflineOutofDate: no local copy, a folder node, or no
		// readable .fcache record.
		OfflineStatus status = OfflineStatus.OfflineOutofDate;
		
		File fileF = new File(locaFilePath);
		if (!fileF.exists())
			return status;
		
		if (fileNode.isIsFolder() != false)
			return status;
		
		// This lookup can create the .fcache folder as a side effect.
		String metaFilePath = getMetaFilePathByCloudPath(cloudFullPath, fileNode, FileCacheMetaDir);
		File metaF = new File(metaFilePath);
		if (!metaF.exists())
			return status;
		
		if (metaF.isDirectory())
			return status;
		
		FileNode metaNode = unarchiveObjectWithFile(metaFilePath);
		if (metaNode == null)
			return status;
		
		//We are ready to compare ETag
		boolean isEtagSame = fileNode.getETag() != null && fileNode.getETag().equals(metaNode.getETag());
		boolean isSizeSame = fileNode.getSize() == metaNode.getSize();
		
		if (isEtagSame && isSizeSame)
			return OfflineStatus.OfflineUptoDate;
		
		return OfflineStatus.OfflineOutofDate;
	}
	
	//
	//Collects all offline markers found in ".keep" folders under the cache root
	//
	public ArrayList<FileNode> newArray_GetAllOfflineMarker()
	{
		ArrayList<FileNode> resultArray = new ArrayList<FileNode>();
		
		String rootFolder = getDalrenexRootCacheFolder();
		
		// Breadth-first walk from the root: every ordinary subfolder is queued, files in .keep are
		// read as markers, and .dcache and .fcache are neither read nor entered.
		Queue<String> queue = new LinkedList<String>();
		queue.add(rootFolder);
		
		while (queue.size() != 0)
		{
			String folder = queue.remove();
			if (folder.length() == 0)
				break;
			File folderF = new File(folder);
			
			String[] names = folderF.list();
			for (int i = 0 ; i < names.length; i++)
			{
				String singlename = names[i];
				String fullname = String.format("%s/%s", folder, singlename);
				File fullnameF = new File(fullname);
				if (fullnameF.isDirectory())
				{
					if (singlename.equals(OfflineMetaDir))
					{
						String[] names2Keep = fullnameF.list();
						for (int j = 0; j < names2Keep.length; j++)
						{
							String singleName2 = names2Keep[j];
							String fullKeepName = String.format("%s/%s", fullname, singleName2);
							FileNode fileNode = OfflineManager.unarchiveObjectWithFile(fullKeepName);
							if (fileNode == null)
								continue;
							fileNode.offlineStatus = OfflineStatus.OfflineUnknown;
							//Add the result into the offline structure
							resultArray.add(fileNode);
							// offlineListId is the marker's 1-based position in resultArray, which
							// updateMarkerUpdateCount uses to find it again.
							fileNode.offlineListId = resultArray.size();
						}
					}
					else if (singlename.equals(DirCacheMetaDir) || singlename.equals(FileCacheMetaDir))
					{}
					else
					{
					    
						queue.add(fullname);
					}
				}
			}
		}
		
		return resultArray;
	}
	
	
	/**
	 * Increments totalUpdatedFiles on the first marker with the given id; an unknown id changes
	 * nothing.
	 */
	void updateMarkerUpdateCount(ArrayList<FileNode> allOfflineMarker, int listId)
	{
		for (int i = 0; i < allOfflineMarker.size(); i++)
		{
			FileNode fileNode = allOfflineMarker.get(i);
			if (fileNode.offlineListId == listId)
			{
				fileNode.totalUpdatedFiles += 1;
				break;
			}
		}
		
		return;
	}
	
	//Generate a new offline array for this
	ArrayList<FileNode> newArray_GetChangedList(ArrayList<FileNode> allOfflineTasks)
	{
		ArrayList<FileNode> allChangeList = new ArrayList<FileNode>();
		
		for (int i = 0; i < allOfflineTasks.size(); i++)
		{
			FileNode fileNode = allOfflineTasks.get(i);
			if (fileNode.offlineStatus == OfflineStatus.OfflineOutofDate)
			    allChangeList.add(fileNode);
		}
		
		return allChangeList;
	}
}
