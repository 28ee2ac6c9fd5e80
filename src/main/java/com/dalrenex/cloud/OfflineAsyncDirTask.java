/*
 * Loads a folder listing from the client cache for the offline items dialog. doInBackground takes
 * the dialog and asks the client for the cached result of the node the dialog is about to show.
 * onPostExecute then rebuilds the adapter, links each entry to that folder, records the folder as
 * shown and dismisses the progress dialog that onPreExecute opened.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.dalrenex.client.WcfClientLibStorage;

public class OfflineAsyncDirTask extends AsyncTask<OfflineItemsDlgFragment, Integer, DirResult>
{
	ProgressDialog m_ProgressDialog = null;
	OfflineItemsDlgFragment m_dlgFrag = null;
	
	@Override
	protected void onPreExecute() 
	{
		// create a progress bar 
		m_ProgressDialog = ProgressDialog.show(MainActivity.mThisActivity, "Loading", "Please wait ...");    
		m_ProgressDialog.setIndeterminate(true);
	}
	
	@Override
	protected void onPostExecute(DirResult dir)
	{
		FileNode dirNode = m_dlgFrag.showingCurrentNodeContent;		
		if (dir.isSuccess())
		{
			m_dlgFrag.m_listAdapter.clear();
			if (dir != null && dir.Contents != null)
			{
				for (int i = 0; i < dir.Contents.size(); i++)
				{
					FileNode fn = dir.Contents.get(i);
					// Entries of a folder whose path is null or empty use their key as their path;
					// otherwise the two are joined with a slash, so parent "a/b" and key "c" give
					// "a/b/c".
					if (dirNode.cloudFullPath == null || dirNode.cloudFullPath.length() == 0)
						fn.cloudFullPath = fn.Key;
					else
						fn.cloudFullPath = String.format("%s/%s", dirNode.cloudFullPath, fn.Key);
					fn.cloudParentFolder = dirNode.cloudFullPath;
					fn.parentNode = dirNode;
					m_dlgFrag.m_listAdapter.add(fn);
				}
				m_dlgFrag.m_listAdapter.notifyDataSetChanged();
				// This is set only when the result has a content list, so a failed load keeps the
				// node that was shown before.
				m_dlgFrag.showedCurrentNodeContent = dirNode;
			}
		}
		else
		{
			m_dlgFrag.showAlert("Error :" + dir.getReason());
		}
		if (m_dlgFrag.pathContainer != null)
		{
			m_dlgFrag.pathContainer.setVisibility(View.VISIBLE);
			m_dlgFrag.pathTextView.setText(dirNode.cloudFullPath);
		}
		if (m_ProgressDialog != null)
			m_ProgressDialog.dismiss();
	}

	@Override
	protected DirResult doInBackground(OfflineItemsDlgFragment... params)
	{
		DirResult result = new DirResult();
		m_dlgFrag = params[0];
		if (m_dlgFrag == null)
		{
			result.setSuccess(false);
			result.setReason("UI Dialog is null");
			return result;
		}
		FileNode dirNode = m_dlgFrag.showingCurrentNodeContent; 
		WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
		result = clientlib.RestoreDirResultFromCache(dirNode.cloudFullPath);
		return result;
	}
}
