/*
 * Holds a share id and path location read from JSON, and can also be filled through its setters.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerShare {

	String mShareUid = null;
	String mPathLocation = null;
	
	public PeerShare() {
	   }

	   /**
	    * Each key is optional. A missing key or a value that is not a string leaves its field
	    * null.
	    */
	   public PeerShare(JSONObject JsonObj) {
	      
	       String name = "ShareUid";
	       if (JsonObj.has(name))
	    	try {
				mShareUid = JsonObj.getString(name);
			} catch (JSONException e) {
			}
	       
	       name = "PathLocation";
	       if (JsonObj.has(name))
	    	try {
				mPathLocation = JsonObj.getString(name);
			} catch (JSONException e) {
			}
	       
	   }

	    public String getShareId() {
	        return mShareUid;
	    }

	    public void setShareId(String g) {
	        this.mShareUid = g;
	    }
	    
	    public String getPathLocation() {
	        return mPathLocation;
	    }

	    public void setPathLocation(String p) {
	        this.mPathLocation = p;
	    }
	    
}
