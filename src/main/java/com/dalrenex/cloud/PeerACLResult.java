/*
 * A Result read from JSON that also carries an optional "Guid" and a nested "ShareObject", which
 * is parsed into a PeerShare.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerACLResult extends Result{

	String mGuid = null;
	PeerShare mShare = null;
	   public PeerACLResult() {
	   }
	   
	   public PeerACLResult(JSONObject JsonObj) {
	       super(JsonObj);
	       
	       String name = "Guid";
	       // A missing key or a value of the wrong type leaves the field null, because the
	       // JSONException is swallowed.
	       if (JsonObj.has(name))
	    		try {
	    			mGuid = JsonObj.getString(name);
	    		} catch (JSONException e) {
	    		}
	       
	       name = "ShareObject";
	       if (JsonObj.has(name))
	    		try {
	    			mShare = new PeerShare(JsonObj.getJSONObject(name));
	    		} catch (JSONException e) {
	    		}
	   }

	    public String getGuid() {
	        return mGuid;
	    }

	    public void setGuid(String g) {
	        this.mGuid = g;
	    }
	    
	    public PeerShare getShareObject() {
	        return mShare;
	    }
}
