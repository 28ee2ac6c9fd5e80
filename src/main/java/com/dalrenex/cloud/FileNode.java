/*
 * Holds one cloud entry, file or folder. Its server fields are filled from a JSON object or copied
 * from another node, and they survive Java serialization. Transient fields carry per-screen and
 * offline-progress state and come back as null, 0 or false after deserializing. toString gives the
 * display name used for the entry.
 */
package com.dalrenex.cloud;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dalrenex.client.OfflineStatus;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileNode implements Serializable {
	
	/**
	 * Java serialization compares this value, and changing it makes earlier serialized nodes
	 * unreadable.
	 */
	private static final long serialVersionUID = 168L;

	/**
	 * Server fields; the JSON constructor fills each from the key of the same name.
	 */
	boolean IsFolder;
	String Key;
	String LastModified;
	String ETag;
	long Size;
	String IconClass;
	String Context;

	/**
	 * Values of Attribute; the default 0 equals ATTR_NORMAL.
	 */
	public static final int ATTR_NORMAL = 0;
	public static final int ATTR_MOUNT = 1;
	public static final int ATTR_SHARE = 2;
	public static final int ATTR_LOCAL = 3;
	public static final int ATTR_PEERSHAREROOT = 4;
	public static final int ATTR_PEERSHARE = 5;
	public static final int ATTR_VERSIONED = 6;
	public static final int ATTR_ATTACHED = 7;

	/**
	 * Bit values within AccessControl; its default 3 is 1|2, so both bits are set when the server
	 * sends none.
	 */
	public final int ACE_READ = 1;
	public final int ACE_WRITE = 2;

	long Version = 0;
	/**
	 * Default 'u'; the JSON constructor replaces it with the first character of a non-empty
	 * "LastOp" string.
	 */
	char LastOp = 'u';
	String OrigKey;
	int Attribute = 0;
	String EDTTag = "";
	int AccessControl = 3;
	String SPID = "";
	String SPVendorData = "";
	
	/**
	 * Transient UI references are not serialized, so a deserialized node has no thumbnail, icon or
	 * view.
	 */
	public transient Bitmap mTB = null;
	
	public transient ImageView mIcon = null;
	public transient int mFileClass = 0;
	public transient View mView = null;
	/**
	 * Not transient, so the list position survives serialization unlike the view fields around it.
	 */
	public int mPosition = -1;
	
	public transient boolean isCacheItem = false;
	public transient boolean fileinCache = false;
	
	/**
	 * Cloud location fields and isFavorite are serialized along with the server fields.
	 */
	public String cloudFullPath = null;
	public String cloudParentFolder = null;
	public boolean isFavorite = false;
	
	/**
	 * Offline-sync counters and links, dropped on serialization; offlineStatus is null after
	 * deserializing.
	 */
	public transient int offlineListId = 0;
	public transient OfflineStatus offlineStatus;
	public transient int totalFiles = 0;
	public transient long totalSize = 0;
	public transient long downloadSize = 0;
	public transient long currentSize = 0;
	public transient int totalUpdatedFiles = 0;
	public transient int totalDownloadFiles = 0;
	public transient FileNode parentUINode = null;
	public transient boolean offlineUINode = false;		//UINode for offline
	public transient FileNode parentNode = null;
	/**
	 * Last content hash recorded for the local copy; FileOpenInManager compares a fresh hash
	 * against it to detect edits.
	 */
	String localMD5 = null;
	
	/**
	 * SPID and SPVendorData start as empty strings rather than null.
	 */
	public FileNode() {
		super();
		SPID = "";
		SPVendorData = "";
	}
	
	
	// create a copy dup
	public FileNode(FileNode file)
	{
		// Shallow copy: the bitmap, views, offlineStatus and parentUINode are shared with the
		// source rather than duplicated. parentNode and offlineUINode are not copied and keep
		// their defaults.
		super();
		IsFolder = file.IsFolder;
		Key = file.Key;
		LastModified = file.LastModified;
		ETag = file.ETag;
		Size = file.Size;
		IconClass = file.IconClass;
		Context = file.Context;
		Version = file.Version;
		LastOp = file.LastOp;
		OrigKey = file.OrigKey;
		Attribute = file.Attribute;
		EDTTag = file.EDTTag;
		AccessControl = file.AccessControl;
		mTB = file.mTB;
		mIcon = file.mIcon;
		mFileClass = file.mFileClass;
		mView = file.mView;
		mPosition = file.mPosition;
		SPID = file.SPID;
		SPVendorData = file.SPVendorData;
		
		isCacheItem = file.isCacheItem;
		this.fileinCache = file.fileinCache;
		
		cloudFullPath = file.cloudFullPath;
		cloudParentFolder = file.cloudParentFolder;
		isFavorite = file.isFavorite;
		
		this.offlineListId = file.offlineListId;
		this.offlineStatus = file.offlineStatus;
		this.totalFiles = file.totalFiles;
		this.totalSize = file.totalSize;
		this.downloadSize = file.downloadSize;
		this.currentSize = file.currentSize;
		this.parentUINode = file.parentUINode;
		this.totalUpdatedFiles = file.totalUpdatedFiles;
		this.totalDownloadFiles = file.totalDownloadFiles;
		this.localMD5 = file.localMD5;
	}

	/**
	 * Each key is optional. A missing key or a value of the wrong type leaves that field at its
	 * default, since each JSONException is swallowed per field and one bad value does not stop the
	 * rest.
	 */
	public FileNode(JSONObject JsonObj) {
		super();
		if (JsonObj.has("IsFolder")) {
			try {
				IsFolder = JsonObj.getBoolean("IsFolder");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("Key")) {
			try {
				Key = JsonObj.getString("Key");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("LastModified")) {
			try {
				LastModified = JsonObj.getString("LastModified");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("ETag")) {
			try {
				ETag = JsonObj.getString("ETag");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("Size")) {
			try {
				Size = JsonObj.getLong("Size");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("IconClass")) {
			try {
				IconClass = JsonObj.getString("IconClass");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("Context")) {
			try {
				Context = JsonObj.getString("Context");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("Version")) {
			try {
				Version = JsonObj.getLong("Version");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("LastOp")) {
			try {
				String LastOpStr = JsonObj.getString("LastOp");
				// An empty "LastOp" string keeps the default 'u'.
				if (LastOpStr != null && LastOpStr.length() > 0)
					LastOp = LastOpStr.charAt(0);
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("OrigKey")) {
			try {
				OrigKey = JsonObj.getString("OrigKey");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("Attribute")) {
			try {
				// getInt and getLong coerce numeric strings; other values throw and are skipped.
				Attribute = JsonObj.getInt("Attribute");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("EDTTag")) {
			try {
				EDTTag = JsonObj.getString("EDTTag");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("AccessControl")) {
			try {
				AccessControl = JsonObj.getInt("AccessControl");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("SPID")) {
			try {
				SPID = JsonObj.getString("SPID");
			} catch (JSONException e) {
			}
		}
		if (JsonObj.has("SPVendorData")) {
			try {
				SPVendorData = JsonObj.getString("SPVendorData");
			} catch (JSONException e) {
			}
		}
	}

	public boolean isIsFolder() {
		return IsFolder;
	}

	public void setIsFolder(boolean isFolder) {
		IsFolder = isFolder;
	}

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		Key = key;
	}

	public String getLastModified() {
		return LastModified;
	}

	public void setLastModified(String lastModified) {
		LastModified = lastModified;
	}

	public String getETag() {
		return ETag;
	}

	public void setETag(String eTag) {
		ETag = eTag;
	}

	public long getSize() {
		return Size;
	}

	public void setSize(long size) {
		Size = size;
	}

	public String getIconClass() {
		return IconClass;
	}

	public void setIconClass(String iconClass) {
		IconClass = iconClass;
	}

	public String getContext() {
		return Context;
	}

	public void setContext(String context) {
		Context = context;
	}

	public long getVersion() {
		return Version;
	}

	public void setVersion(long version) {
		Version = version;
	}

	public char getLastOp() {
		return LastOp;
	}

	public void setLastOp(char lastOp) {
		LastOp = lastOp;
	}

	public String getOrigKey() {
		return OrigKey;
	}

	public void setOrigKey(String origKey) {
		OrigKey = origKey;
	}

	public int getAttribute() {
		return Attribute;
	}

	public void setAttribute(int attribute) {
		Attribute = attribute;
	}

	public String getEDTTag() {
		return EDTTag;
	}

	public void setEDTTag(String eDTTag) {
		EDTTag = eDTTag;
	}

	public int getAccessControl() {
		return AccessControl;
	}

	public void setAccessControl(int accessControl) {
		AccessControl = accessControl;
	}

	public String getSPID() {
		return SPID;
	}

	public void setSPID(String sPID) {
		SPID = sPID;
	}

	public String getSPVendorData() {
		return SPVendorData;
	}

	public void setSPVendorData(String sPVendorData) {
		SPVendorData = sPVendorData;
	}
	
	/**
	 * Set by FileOpenInManager after a detected change, so the next comparison uses the new hash.
	 */
	public String getLocalMD5() {
		return localMD5;
	}


	public void setLocalMD5(String localMD5) {
		this.localMD5 = localMD5;
	}


	/**
	 * Display name by case: a null Key gives "null" and an empty Key gives "empty". A Key equal to
	 * Common.PeerShareFolderGuidString, ignoring case, shows Context, or "Files shared with me" if
	 * Context is empty. Otherwise the Key itself is shown.
	 */
	public String toString() {
		String displayName = null; 
		if(Key == null)
			displayName = "null";
		else if(Key.length() == 0)
			displayName = "empty";
		else if(Key.equalsIgnoreCase(Common.PeerShareFolderGuidString))	//share group name
		{
			if(this.Context == null || this.Context.length() <= 0)
				displayName = "Files shared with me";
			else
				displayName = this.Context;
		}
		else
			displayName = Key;
		return displayName;
	}
}
