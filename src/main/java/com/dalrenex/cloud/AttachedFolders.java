/*
 * Shows a dialog listing the local folders recorded in the LocalFolders setting and lets the user
 * attach or detach them. Attach opens ChoseFileDlg, whose callback OnFileChosed starts
 * AttachAsyncTask; that task appends the entry and calls OnFolderAttached to reload the list.
 * Detach asks for confirmation and then runs DetachFolderAsyncTask, which calls the client,
 * rewrites the setting without the entry and reloads. All reads and writes of the setting go
 * through EncodeEntryField and DecodeEntryField so names and paths keep their separators.
 */
package com.dalrenex.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

public class AttachedFolders extends DialogFragment implements ChoseFileCallBack {
	public ListView mList;
	ArrayAdapter<FileNode> listAdapter = null;
	public TextView mEmptyText;
	String mTitle = "Locally Synchronized Folders";
	ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();
	FragmentActivity mMainActivity = null;
	String mLocalId = null;
	
	/**
	 * LocalHostId is generated once and stored, so every attach from this install passes the same
	 * id to AttachAsyncTask.
	 */
	public AttachedFolders(){
		GladSettings gs = new GladSettings();
		mLocalId = gs.GetSetting("LocalHostId");
		if(mLocalId == null){
			UUID u = UUID.randomUUID();
			mLocalId = u.toString();
			gs.SetSettings("LocalHostId", mLocalId);
		}
		gs.Close();
	}
	@Override
	public void OnFileChosed(int RequestCode, String chosenFile) {
		// Takes the last path segment and appends the device model, so "/sdcard/Photos" on model
		// "X1" becomes "Photos (X1)". A path ending in '/' leaves only the suffix.
		String localhostname = " (Android)";
		try {
        String n = Build.MODEL;
        localhostname = " (" + n + ")";
     } catch(Exception ex){}
		
		int index = chosenFile.lastIndexOf('/');
		// A path with no '/' starts no attach.
		if(index == -1) return;
		String name = chosenFile.substring(index+1);
		name +=  localhostname;
		
		
		AttachAsyncTask aat = new AttachAsyncTask(((MainActivity)mMainActivity).getMainApplication().getClient(), this);
		// Arguments are in the order AttachAsyncTask reads them: name, path, local id.
		aat.execute(name, chosenFile, mLocalId);
	}

	@Override
	public void OnFilesChosed(int RequestCode, ArrayList<FileNode> files) {
	}
	
	/**
	 * A ',', ';' or '%' in a stored name or path is kept as %2C, %3B or %25, so the entries of
	 * LocalFolders still split where they should.
	 */
	static String EncodeEntryField(String field)
	{
		return field.replace("%", "%25").replace(",", "%2C").replace(";", "%3B");
	}

	/**
	 * Undoes EncodeEntryField with %25 handled last, so a stored "a%252C" becomes "a%2C" again
	 * instead of "a,".
	 */
	static String DecodeEntryField(String field)
	{
		return field.replace("%3B", ";").replace("%2C", ",").replace("%25", "%");
	}

	public void OnFolderAttached(){
		LoadAttachedFolders();
		((MainActivity)mMainActivity).NotifyServiceAttachedFolderChanged();
	}
	
	/**
	 * Uses listAdapter from onCreateView, so it must not run before the view exists. When nothing
	 * is attached, it shows one placeholder row.
	 */
	public void LoadAttachedFolders()
	{
		listAdapter.clear();
		
		GladSettings gs = new GladSettings();
		String fs = gs.GetSetting("LocalFolders");
		if(fs == null || fs.equals("")){
			FileNode fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey(getActivity().getString(R.string.please_select_a_local_folder));
			fn.setOrigKey("");
			fn.setETag("DUMMY");
			listAdapter.add(fn);
			gs.Close();
			return;
		}
		String[] Folders = fs.split(";");
		// A value made only of ';', such as ";;", splits into no pieces because trailing empty
		// strings are dropped. This placeholder gets no DUMMY ETag.
		if(Folders.length == 0){
			FileNode fn = new FileNode();
			fn.setIsFolder(true);
			fn.setKey(getActivity().getString(R.string.please_select_a_local_folder));
			fn.setOrigKey("");
			listAdapter.add(fn);
			gs.Close();
			return;
		}

		for(int i = 0 ; i < Folders.length; i++){
			String[] para = Folders[i].split(",");
			// Entries with fewer than two fields are skipped; fields past the second are ignored.
			if(para.length >= 2){
				FileNode fn = new FileNode();
				fn.setIsFolder(true);
				fn.setKey(DecodeEntryField(para[0]));
				fn.setOrigKey(DecodeEntryField(para[1]));
				listAdapter.add(fn);
			}
		}
		gs.Close();
	}

	@Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.attachedfolders, container);
		// A dialog that the system made again after a configuration change was never given one by manage.
		mMainActivity = getActivity();
		getDialog().setTitle(mTitle);

		mList = (ListView) view.findViewById(android.R.id.list);
		mEmptyText = (TextView) view.findViewById(R.id.emptyText);
		listAdapter = new LocalFolderArrayAdapter(getActivity());
		mList.setAdapter(listAdapter);
		{
			((LocalFolderArrayAdapter)listAdapter).mParent = this;
		}
		
		try{
			 Button cancelBtn = (Button) view.findViewById(R.id.close);
			 cancelBtn.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {                        
					 
					 getDialog().dismiss();
					}
			  });
		}catch(Exception ex){};
		
		try{
			 Button syncBtn = (Button) view.findViewById(R.id.sync);
			 syncBtn.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {                        
					 ((MainActivity)mMainActivity).NotifyServiceSyncAttachFolder();
					}
			  });
		}catch(Exception ex){};
		
		 mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 @Override
			 public void onItemClick(AdapterView<?> l, View v, int position, long id) {                        
					
				 
			}
		 });
		 
		 try{
			 Button attachBtn = (Button) view.findViewById(R.id.attach_new);
			 attachBtn.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {                        
					
					FragmentManager fm = getFragmentManager();
					ChoseFileDlg chose = new ChoseFileDlg();
					chose.FolderChoseText = getActivity().getString(R.string.attach_this_folder);
					// Passing this dialog as the callback with request code 0 routes the picked
					// folder to OnFileChosed.
					chose.ChoseFile(fm, AttachedFolders.this, 0, getActivity().getString(R.string.select_a_folder_to_sync), false, true);

					}
			  });
		 }catch(Exception ex){};
		 
		 LoadAttachedFolders();
		 
		return view;
	}
	
	public void DeleteAttachedFolder(final FileNode fn){
		new AlertDialog.Builder(mMainActivity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.delete)
        .setMessage(R.string.confirm_detaching_stop_syncing_the_local_folder)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                DetachLocalFolder(fn);
            }

        })
        .setNegativeButton(R.string.no, null)
        .show();
	}
	
	ProgressDialog progressDlg = null;
	
	/**
	 * onPostExecute runs later on the main thread, after this method has returned, so progressDlg
	 * is already assigned when the task dismisses it.
	 */
	public void DetachLocalFolder(FileNode fn)
	{
		DetachFolderAsyncTask asyncTask =new DetachFolderAsyncTask();
		asyncTask.execute(fn);

		progressDlg = ProgressDialog.show(getActivity(), 
				getActivity().getString(R.string.working),  
				getActivity().getString(R.string.please_wait));							
	}
	
	public class DetachFolderAsyncTask extends AsyncTask<FileNode, Integer, Result> {

		FileNode fn = null;
		@Override
	    protected void onPreExecute() {
	        
	    }
		 
	    @Override
	    protected Result doInBackground(FileNode... dirFrag) {
	    	fn = dirFrag[0];
	    	Result r = new Result();
	    	
	    	try{
	    		// Detaches by the decoded display name held in Key.
	    		r= ((MainActivity)mMainActivity).getMainApplication().getClient().DetachLocalFolder(fn.Key);	
		   	} catch (Exception ex) {
		   		// A thrown call leaves the fresh Result with only the exception message as its
		   		// Reason.
		   		r.setReason(ex.getMessage());
		    }
	    	return r;
	    }
	    
	    
	    
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	
	    }
	    
	    @Override
	    protected void onPostExecute(Result r) {
	    	if(progressDlg != null) progressDlg.dismiss();
	    	try {
				 if(r != null && r.isSuccess()){
					    GladSettings gs = new GladSettings();

						String fs = gs.GetSetting("LocalFolders");
						if(fs == null || fs.equals("")){
							gs.Close();
							return;
						}
						String[] Folders = fs.split(";");
						if(Folders.length == 0){
							gs.Close();
							return;
						}

						String newfs = "";
						for(int i = 0 ; i < Folders.length; i++){
							String[] para = Folders[i].split(",");
							if(para.length >= 2){
								// Removes every entry whose decoded name matches and keeps the
								// others in their stored encoded form, so detaching "A" from
								// "A,/x;B,/y" leaves "B,/y". Entries with fewer than two fields
								// are dropped as well.
								if(DecodeEntryField(para[0]).equals(fn.Key)) continue;
								
								if(!newfs.equals("")) newfs += ";";
								newfs += Folders[i];
							}
						}
						if(!newfs.equals("")){
							gs.SetSettings("LocalFolders", newfs);
						}
						else {
							// With nothing left, the key is removed, so LoadAttachedFolders falls
							// back to the placeholder row.
							gs.DelSettings("LocalFolders");
						}
						gs.Close();
						((MainActivity)mMainActivity).NotifyServiceAttachedFolderChanged();
						LoadAttachedFolders();
				 } else {
					 Toast toast = Toast.makeText(mMainActivity, "Failed to stop synchronization:" + r.getReason(), Toast.LENGTH_SHORT);
					 toast.show();		
				 }
		    } 
		    catch (Exception ex) {
		        Log.i("detach", "Exception "+ex.getMessage());
		    }
	    }
	}
	
	/**
	 * Sets the activity and the localized title before show; onCreateView later replaces
	 * mMainActivity with getActivity().
	 */
	public void manage(FragmentManager fm, FragmentActivity act) {
		mMainActivity = act;
		getActivity();
		
		mTitle = mMainActivity.getString(R.string.locally_synchronized_folders);
		show(fm, "attachfolderui"); 
	}
}
