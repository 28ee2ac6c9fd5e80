/*
 * Turns a JSON folder listing into a path, a continuation marker, a truncation flag and a list of
 * FileNode entries, on top of whatever Result reads. Each key is read only when present, and a
 * value of the wrong type leaves that field at its default.
 */
package com.dalrenex.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirResult extends Result {
	public String Path = null;
	String Marker = null;
	boolean IsTruncated = false;
	public ArrayList<FileNode> Contents;
	/**
	 * Not read from JSON; it stays false unless set by other code.
	 */
	public boolean LoadFromCache = false;

	public DirResult(){}
	
	public DirResult(JSONObject JsonObj) {
		super(JsonObj);
		String name  = "Path";
		if (JsonObj.has(name)) {
			try {
				Path = JsonObj.getString(name);
			}
			catch (JSONException e) {
				
			}
		}
		name = "Marker";
		if (JsonObj.has(name)) {
			try {
				Marker = JsonObj.getString(name);
			}
			catch (JSONException e) {
				
			}
		}
		name = "IsTruncated";
		if (JsonObj.has(name)) {
			try {
				IsTruncated = JsonObj.getBoolean(name);
			}
			catch (JSONException e) {
				
			}
		}
		
		name = "Contents";
		// Always non-null after this constructor, and empty when the key is missing. A bad element
		// stops the loop but keeps the nodes parsed before it. The no-argument constructor leaves
		// it null.
		Contents = new ArrayList<FileNode>(); 
		if (JsonObj.has(name)) {
			try {
				JSONArray array = JsonObj.getJSONArray(name);
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						FileNode node = new FileNode(array.getJSONObject(i));
						Contents.add(node);
					}
				}
			}
			catch (JSONException e) {
				
			}
		}
	}

	public String getPath() {
		return Path;
	}

	public void setPath(String path) {
		Path = path;
	}

	public String getMarker() {
		return Marker;
	}

	public void setMarker(String marker) {
		Marker = marker;
	}

	public boolean isIsTruncated() {
		return IsTruncated;
	}

	public void setIsTruncated(boolean isTruncated) {
		IsTruncated = isTruncated;
	}

	public ArrayList<FileNode> getContents() {
		return Contents;
	}

	public void setContents(ArrayList<FileNode> contents) {
		Contents = contents;
	}
	
}
