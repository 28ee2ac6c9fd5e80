/*
 * Holds a download response on top of Result: an HTTP-style status code and description, a URL,
 * and two lists of NamedValue pairs called Para and Meta. The JSON constructor reads each key only
 * when present and ignores values of the wrong type.
 */
package com.dalrenex.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadResult extends Result {
	int StatusCode;
	String StatusDescription;

	String Url;
	ArrayList<NamedValue> Para;
	ArrayList<NamedValue> Meta;
	
	/**
	 * Defaults to status 200 with null fields and lists. The JSON constructor does not start from
	 * these values, so there a missing "StatusCode" leaves the int default of 0.
	 */
	public DownloadResult(){
		StatusCode = 200;
		StatusDescription = null;
		Url = null;
		Para = null;
		Meta = null;
	}
	
	public DownloadResult(JSONObject JsonObj) {
		super(JsonObj);
		String name = "StatusCode";
		if (JsonObj.has(name)) {
			try {
				StatusCode = JsonObj.getInt(name);
			}
			catch (JSONException e) {
				
			}
		}
		name = "StatusDescription";
		if (JsonObj.has(name)) {
			try {
				StatusDescription = JsonObj.getString(name);
			}
			catch (JSONException e) {
				
			}
		}
		name = "Url";
		if (JsonObj.has(name)) {
			try {
				Url = JsonObj.getString(name);
			}
			catch (JSONException e) {
				
			}
		}
		
		name = "Para";
		// Para and Meta are always non-null after JSON parsing, and empty when their key is
		// missing. A bad element ends that list's loop but keeps the pairs read before it.
		Para = new ArrayList<NamedValue>(); 
		if (JsonObj.has(name)) {
			try {
				JSONArray array = JsonObj.getJSONArray(name);
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						NamedValue node = new NamedValue(array.getJSONObject(i));
						Para.add(node);
					}
				}
			}
			catch (JSONException e) {
				
			}
		}
		name = "Meta";
		Meta = new ArrayList<NamedValue>(); 
		if (JsonObj.has(name)) {
			try {
				JSONArray array = JsonObj.getJSONArray(name);
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						NamedValue node = new NamedValue(array.getJSONObject(i));
						Meta.add(node);
					}
				}
			}
			catch (JSONException e) {
				
			}
		}
	}
	
	public int getStatusCode() {
		return StatusCode;
	}
	
	public void setStatusCode(int statusCode) {
		StatusCode = statusCode;
	}
	
	public String getStatusDescription() {
		return StatusDescription;
	}
	
	public void setStatusDescription(String statusDescription) {
		StatusDescription = statusDescription;
	}
	
	public String getUrl() {
		return Url;
	}
	
	public void setUrl(String url) {
		Url = url;
	}
	
	public ArrayList<NamedValue> getPara() {
		return Para;
	}
	
	public void setPara(ArrayList<NamedValue> para) {
		Para = para;
	}
	
	public ArrayList<NamedValue> getMeta() {
		return Meta;
	}
	
	public void setMeta(ArrayList<NamedValue> meta) {
		Meta = meta;
	}
}
