/*
 * A Result that also carries file metadata: existence, size, ETag, last-modified text and folder
 * flag. The JSON constructor lets Result read its own keys first, then copies each of these five
 * that is present.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicFileInfo extends Result {

	private boolean FileExist;
	private long Size;
	private String ETag;
	private String LastModified;
	private boolean IsFolder;
	
	public boolean isFileExist() {
		return FileExist;
	}

	public void setFileExist(boolean fileExist) {
		FileExist = fileExist;
	}

	public long getSize() {
		return Size;
	}

	public void setSize(long size) {
		Size = size;
	}

	public String getETag() {
		return ETag;
	}

	public void setETag(String eTag) {
		ETag = eTag;
	}

	public String getLastModified() {
		return LastModified;
	}

	public void setLastModified(String lastModified) {
		LastModified = lastModified;
	}

	public boolean isIsFolder() {
		return IsFolder;
	}

	public void setIsFolder(boolean isFolder) {
		IsFolder = isFolder;
	}

	public BasicFileInfo(){
		FileExist = false;
		Size = 0;
		ETag = null;
		LastModified = null;
		IsFolder = false;
	}
	
	/**
	 * A key that is missing, or cannot be read as the wanted type, leaves its field at false, 0 or
	 * null, the same values the no-arg constructor sets.
	 */
	public BasicFileInfo(JSONObject JsonObj){
		super(JsonObj);
		String name = "FileExist";
		if(JsonObj.has(name)){
			try {
				FileExist = JsonObj.getBoolean(name);
			} catch (JSONException e) {}
		}
		name = "Size";
		if(JsonObj.has(name)){
			try {
				Size = JsonObj.getLong(name);
			} catch (JSONException e) {}
		}
		name = "ETag";
		if(JsonObj.has(name)){
			try {
				ETag = JsonObj.getString(name);
			} catch (JSONException e) {}
		}
		name = "LastModified";
		if(JsonObj.has(name)){
			try {
				LastModified = JsonObj.getString(name);
			} catch (JSONException e) {}
		}
		
		name = "IsFolder";
		if(JsonObj.has(name)){
			try {
				IsFolder = JsonObj.getBoolean(name);
			} catch (JSONException e) {}
		}
	}
}
