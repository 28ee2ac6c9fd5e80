/*
 * The common shape of a server reply: the Success flag, Reason and Context. Subclasses add their
 * own fields by calling the JSON constructor.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {
    private boolean Success = false;
    private String Reason = "";
    private String Context = "";
    
   public Result() {
   }
   
   /**
    * A missing key or a value of the wrong type keeps the default: false for Success and "" for
    * the strings. org.json getBoolean also accepts the strings "true" and "false".
    */
   public Result(JSONObject JsonObj) {
       
       String name = "Success";
       if (JsonObj.has(name))
    		try {
    			Success = JsonObj.getBoolean(name);
    		} catch (JSONException e) {
    		}
       
       name = "Reason";
       if (JsonObj.has(name))
    	try {
			Reason = JsonObj.getString(name);
		} catch (JSONException e) {
		}
       
       name = "Context";
       if (JsonObj.has(name))
    	try {
			Context = JsonObj.getString(name);
		} catch (JSONException e) {
		}
   }

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean success) {
        this.Success = success;
    }

    public String getReason() {
        return Reason;
    }

    public void setReason(String reason) {
        this.Reason = reason;
    }

    public String getContext() {
        return Context;
    }

    public void setContext(String context) {
        this.Context = context;
    }
}
