/*
 * Provides the sign-in dialog. onCreateView fills the fields from the "dalrenex" preferences and
 * shows the app version. A click on the login button tidies the access point, disables the button
 * and runs LoginAsyncTask with the username, password and access point. The task logs in off the
 * UI thread and stores the product name. Its onPostExecute then re-enables the button and either
 * shows the failure reason or saves or clears the preferences, passes the client and credentials
 * to MainApplication, dismisses the dialog and calls OnLoginSuccess. Dismissing before a
 * successful login finishes the activity.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class LoginFragment extends DialogFragment {
	/**
	 * Set just before a successful dismiss so that onDismiss does not finish the activity.
	 */
	boolean mDone = false;
	TextView mLoginReasonHint = null;
	/**
	 * Read only in onCreateView, so setReasonHint must be called before the view is created to
	 * take effect.
	 */
	String sLoginReasonHint = null;
	/**
	 * Captured from the checkbox at click time and read later in onPostExecute.
	 */
	boolean bKeepSignedIn = false;
	
	/**
	 * Needs the fragment's view, so it is called only while the dialog is shown.
	 */
	public void showLoginProgress()
	{
		ProgressBar bp = (ProgressBar)getView().findViewById(R.id.loginProgress);	
		bp.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Opens the settings dialog each time the options menu is prepared.
	 */
	public void onPrepareOptionsMenu (Menu menu)
	{
		MainActivity.mThisActivity.showSettingsDialog();
	}
	
	/**
	 * Exceptions are swallowed, so it can run after the view is gone.
	 */
	public void hideLoginProgress()
	{
		try
		{
			ProgressBar bp = (ProgressBar)getView().findViewById(R.id.loginProgress);	
			bp.setVisibility(View.INVISIBLE);
		}
		catch(Exception e)
		{
		}
	}
	
	public void enableLoginAgain()
	{
		Button loginBtn = (Button)getView().findViewById(R.id.loginBtn);	
		if (loginBtn != null)
			loginBtn.setEnabled(true);
	}
	
	public void addRootDirFragment(){
    	//do nothing. Just implemented because of ItemsFragmentInterface
    }
	
	/**
	 * Each field read here is cleared of focus first; the keyboard is hidden on a best-effort
	 * basis.
	 */
	public void LoginBtnClicked()
	{
		try
		{
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0); 
		}
		catch(Exception e)
		{
			
		}
		
		EditText txtUserName = (EditText)getView().findViewById(R.id.loginUser);
		EditText txtPassword = (EditText)getView().findViewById(R.id.loginPassword);
		EditText AP = (EditText)getView().findViewById(R.id.loginAP);
		
		txtUserName.clearFocus();
		txtPassword.clearFocus();
		AP.clearFocus();
		
		String username = txtUserName.getText().toString();
		if (username != null)
			username = username.trim();
		
		String password = txtPassword.getText().toString();
		String accessP = AP.getText().toString();
		String DEFAULT_ACCESSPOINT = MainActivity.accesspoint;
		
		// An empty access point falls back to MainActivity.accesspoint.
		if (accessP == null || accessP.length() == 0)
			accessP = DEFAULT_ACCESSPOINT;
		
		if (accessP != null)
			accessP = accessP.trim();
		
		//if user enter http:// reconstruct the string
		if (accessP.toLowerCase().startsWith("http://"))
		{
			String substring1 = accessP.substring(7);
			if (substring1 == null || substring1.length() == 0)
				accessP = DEFAULT_ACCESSPOINT;
			else
				accessP = "http://" + substring1.trim();
		}
		else if (accessP.toLowerCase().startsWith("https://"))
		{
			String substring1 = accessP.substring(8);
			if (substring1 == null || substring1.length() == 0)
				accessP = DEFAULT_ACCESSPOINT;		
			else
				accessP = "https://" + substring1.trim();
		}
		
		CustomUrlEndpoint = accessP;
		
		CheckBox keepSignedIn = (CheckBox)getView().findViewById(R.id.checkBoxKeepSignedIn);
		if (keepSignedIn != null)
		{
			bKeepSignedIn = keepSignedIn.isChecked();
		}
		
		// The button stays disabled until onPostExecute re-enables it, so a second login cannot
		// start while one is running.
		Button loginBtn = (Button)getView().findViewById(R.id.loginBtn);	
		
		if (loginBtn != null)
			loginBtn.setEnabled(false);
		
		// The arguments follow the creds order in doInBackground: 0 is the username, 1 the
		// password and 2 the access point.
		LoginAsyncTask loginTask = new LoginAsyncTask();			
		loginTask.execute(username,password,accessP);				
	}
		
	public void setReasonHint(String s)
	{
		sLoginReasonHint = s;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.login, container, false);
		getDialog().setTitle(R.string.login_please_login);
				
		mLoginReasonHint = (TextView)v.findViewById(R.id.textViewReasonHint);		
		if (mLoginReasonHint != null && sLoginReasonHint != null)
			mLoginReasonHint.setText(sLoginReasonHint);
	
		Button loginBtn = (Button)v.findViewById(R.id.loginBtn);	
	    
		EditText txtUserName = (EditText)v.findViewById(R.id.loginUser);
		EditText txtPassword = (EditText)v.findViewById(R.id.loginPassword);
		EditText AP = (EditText)v.findViewById(R.id.loginAP);
	
		
		// The "dalrenex" preferences hold the saved username, password and access point. Only a
		// non-empty username or password fills its field.
		SharedPreferences prefs = this.getActivity().getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
		// The access point field is set even when the saved value is empty.
		if (prefs != null)
		{			
			int count = 0;
			String prefUsername = prefs.getString("username", "");
			String prefPassword = prefs.getString("password", "");
			if (prefUsername != null && prefUsername.length() > 0)
			{
				txtUserName.setText(prefUsername);
				count++;
			}
			if (prefPassword != null && prefPassword.length() > 0)
			{
				txtPassword.setText(prefPassword);
				count++;
			}
				
			String prefCustomUrl = prefs.getString("customurl", "");
			if (prefCustomUrl != null)
				AP.setText(prefCustomUrl);	
		}
		
		// If the package lookup fails, the version line is left blank.
		TextView txtVersion = (TextView)v.findViewById(R.id.textViewVersion);
		try
		{
			PackageInfo packageInfo;
			packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);	
			String VersionDisplayName = getActivity().getString(R.string.login_version);
			String versionStr = VersionDisplayName + " " + packageInfo.versionName;
			txtVersion.setText(versionStr);	
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			txtVersion.setText("");					
		}
		 
		loginBtn.setOnClickListener(new View.OnClickListener() {							
			    @Override
			    public void onClick(View view) {
			    	LoginBtnClicked();
			    }
			});
		 
		
		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// closing the login dialog without signing in ends the app
		if (!mDone)
			MainActivity.mThisActivity.finish();
	}
	
	private String CustomUrlEndpoint = null;
	
	/**
	 * An inner class, so it calls the fragment's progress, button and preference methods and sets
	 * its mDone.
	 */
	public class LoginAsyncTask extends AsyncTask<String,Integer,LoginResult> {
		WcfClientLibStorage client;
		String username = null;
		String password = null;
		String accessp = null;
		
		@Override
		protected void onPreExecute() {	
			 showLoginProgress();
		}
	    
		
		@Override
	     protected LoginResult doInBackground(String... creds) {
	       	
	         
	         // The result starts as a failure, so an exception returns failure with the
	         // exception's message as the reason.
	         LoginResult result = new LoginResult();
	         result.setSuccess(false);
	         try
	         {
		         client = new WcfClientLibStorage(MainActivity.mThisActivity);
		         
		         username = creds[0];
		         password = creds[1];
		         accessp = creds[2];
		         // An empty access point keeps the client's default endpoint.
		         if (accessp != null && accessp.length() > 0)
		        	 client.updateUserEndPoint(accessp);
		         
		         result = client.JsonLogin(username, password);
		         int retry = 0;
				 while(retry-- > 0 && !result.isSuccess())
				 {
					 try
					 {					 
						 Thread.sleep((6 - retry) * 500);
					 }
					 catch(Exception e)
					 {						 
					 }
					 result = client.JsonLogin(username, password);
				 }
	         }
	         catch(Exception e)
	         {
	        	 result.setSuccess(false);
	        	 result.setReason(e.getLocalizedMessage());
	         }
	         
	         if (result == null || !result.isSuccess())
	        	 return result;
	         
	         // A success with no product name, or with the text "null", is returned without
	         // storing anything.
	         if (result == null || result.BrandingProductName == null ||result.BrandingProductName.equalsIgnoreCase("null"))
	        	 return result;
	         
	         GladSettings gs = new GladSettings();
	         
	         // An empty name or the placeholder literal is replaced by the app's own cloud-name
	         // string. getString needs the fragment to be attached.
	         if (result.BrandingProductName.length() == 0 || result.BrandingProductName.equals("CloudName_Place_Holder"))
	          	result.BrandingProductName = getString(R.string.dalrenex_cloud_name);
	         
	         gs.SetSettings("ProductName", result.BrandingProductName);
	         
	         gs.Close();
	         
	             	         
	         return result;
	     }
	     
		@Override
	     protected void onProgressUpdate(Integer... progress) {
	     }
	     
		/**
		 * Shows nothing when the reason is null. It uses the activity's message box when the
		 * activity exists and a long Toast otherwise.
		 */
		void showAlert(com.dalrenex.cloud.Result r)
		{
			if (r.getReason() != null)
	    	{
				if (MainActivity.mThisActivity != null)
				{
					MainActivity.mThisActivity.msbox("", r.getReason());
				}
				else
				{
					Toast toast = Toast.makeText(getView().getContext(), r.getReason(), Toast.LENGTH_LONG);
					toast.show();
				}
	    	}
		}
		
	     /**
	      * Runs on the UI thread. The progress bar and the button are reset first, and errors
	      * there are ignored so that the result is still handled.
	      */
	     protected void onPostExecute(LoginResult result) {
	    	 try
	    	 {
	    		hideLoginProgress();
	    		enableLoginAgain();
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 
	    	 }
	    	 
	    	 if (result.isSuccess() == false)
	    	 {
				 showAlert(result);	    		
	    	 }
	    	 else
	    	 {
		    	 // Keeping the sign-in saves the username and access point but stores the password
		    	 // as an empty string. The other branch clears all three values, so the next
		    	 // dialog starts with empty fields.
		    	 if (bKeepSignedIn)
		    	 {
		    		 try
		    		 {
				    	 //store to preference
						SharedPreferences prefs = getActivity().getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
						if (prefs != null)
						{			
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("username", username);
							editor.putString("password", "");
							editor.putString("customurl", accessp );						
							editor.commit();
						}    
		    		 }
		    		 catch(Exception e)
		    		 {	    			 
		    		 }
		    	 }
		    	 else
		    	 {    		 
		    		 try
		    		 {
		    			 SharedPreferences prefs = getActivity().getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
			    		 if (prefs != null)
						 {			
							 SharedPreferences.Editor editor = prefs.edit();
							 editor.putString("username", "");
							 editor.putString("password", "");
							 editor.putString("customurl", "");					
							 editor.commit();
						 }
		    		 }
		    		 catch(Exception e)
		    		 {	    			 
		    		 }
		    	 }
		    	 
		    	 try
		    	 {
			    	 // The logged-in client and the credentials are handed to the application
			    	 // object for use beyond this dialog.
			    	 if (getActivity() != null && getActivity().getApplicationContext() != null)
					 {
						 MainApplication app = (MainApplication) getActivity()
									.getApplicationContext();
						 
						 app.setUsername(username);
						 app.setPassword(password);					 
						 app.setClient(this.client);
					 }
		    	 }
		    	 catch(Exception e)
		    	 {
		    		 
		    	 }
				
				try
				{
					// mDone must be true before dismiss(), because dismissing triggers onDismiss,
					// which finishes the activity when mDone is false.
					mDone = true;
					getDialog().dismiss();
					MainActivity.mThisActivity.OnLoginSuccess();
				}
				catch(Exception ee)
				{
					ee.getMessage();
					Log.d("TaskManager",  "Start defaukt:" + ee.getMessage());
				}
	    	 }
	    	 
	    	 // The keyboard is hidden after both success and failure.
	    	 try
	    	 {
	    		 InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
	    				 Context.INPUT_METHOD_SERVICE);
	    		 if (imm != null)
	    			 imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	    	 }
	    	 catch(Exception e)
	    	 {
	    		 
	    	 }
	     }

	}

}
