/*
 * Shows the client's offline markers in a dialog, where the user can open a file's local copy or
 * browse into a folder. onCreateView builds the adapter, wires the buttons, list and Back key,
 * then calls LoadOfflineItems. LoadOfflineItems fills the top level through getOfflineMarker and
 * starts an OfflineAsyncTask only when the client is connected. Opening a folder, and going back
 * inside one, sets showingCurrentNodeContent and runs an OfflineAsyncDirTask. goBack reads
 * showedCurrentNodeContent, where null means the top level, so Back there dismisses the dialog.
 */
package com.dalrenex.cloud;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.OfflineStatus;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class OfflineItemsDlgFragment extends DialogFragment {

	public TextView mEmptyText;

	public ListView mList;
	OfflineItemArrayAdapter m_listAdapter = null;
	public ArrayList<FileNode> nodes = null;
	/**
	 * showingCurrentNodeContent is the folder handed to the next OfflineAsyncDirTask. goBack reads
	 * showedCurrentNodeContent to pick a level. getOfflineMarker sets both to null.
	 */
	public FileNode showingCurrentNodeContent = null;
	public FileNode showedCurrentNodeContent = null;
	
	String mTitle = "Offline Favorites";
	
	FragmentActivity mMainActivity = null;
	
	TextView mStatus = null;
	ProgressBar mProgressAll = null;
	/**
	 * While true, the Sync button and list clicks only show a toast. Nothing shown here sets it.
	 */
	boolean SyncInProgress = false;
	
	/**
	 * The list is refilled even when the client is disconnected. The background task starts only
	 * when it is connected, and it gets the client and this fragment.
	 */
	public void LoadOfflineItems()
	{	
		WcfClientLibStorage clientlib = getOfflineMarker();
		
		if (clientlib.isConnected())
		{
			OfflineAsyncTask newTask = new OfflineAsyncTask(clientlib, this);
			newTask.execute(this);
		}
	}
	
	/**
	 * Requires m_listAdapter, which onCreateView creates. The adapter is always cleared, so an
	 * empty or null marker list leaves the dialog showing no items. Also hides the path bar and
	 * forgets the folder shown, because this is the top level.
	 */
	public WcfClientLibStorage getOfflineMarker()
	{
		m_listAdapter.clear();
		WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
		
		nodes = clientlib.newArray_GetAllOfflineMarker();
		if (nodes != null && nodes.size() != 0)
		{
			// offlineUINode marks a top-level entry, so goBack from such a node returns to this
			// list instead of loading a parent folder.
			for(int i=0; i<nodes.size(); i++)
			{
				FileNode fn = nodes.get(i);
				fn.offlineListId = i;
				fn.offlineUINode = true;
				m_listAdapter.add(fn);
			}
			// The adapter was cleared first, so index i here matches the first loop. Each item
			// starts at OfflineUnknown with both sizes at 0.
			for(int i=0; i<m_listAdapter.getCount(); i++)
			{
				FileNode fn = m_listAdapter.getItem(i);
				fn.offlineListId = i;
				fn.offlineStatus = OfflineStatus.OfflineUnknown;
				fn.totalSize = 0L;
				fn.downloadSize = 0L;
			}			
		}
		
		m_listAdapter.notifyDataSetChanged();
		if (pathContainer != null)
			pathContainer.setVisibility(View.GONE);
		showingCurrentNodeContent = null;
		showedCurrentNodeContent = null;
		return clientlib;		
	}
	
	public void alertSyncInProgress()
	{
    	Toast toast = Toast.makeText(this.getActivity(), R.string.sync_in_progress_please_try_again_later, Toast.LENGTH_SHORT);
    	toast.show();
	}
	
	/**
	 * The minimum size is 90% of the visible frame. For example, a 600x1000 frame gives a minimum
	 * width of 540 and a minimum height of 900.
	 */
	private void SetWindowMinimumSize(View view)
	{
        Rect displayRectangle = new Rect();
        Window window = this.getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        view.setMinimumHeight((int)(displayRectangle.height() * 0.9));
        view.setMinimumWidth((int)(displayRectangle.width() * 0.9));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.offlineitems, container);
		getDialog().setTitle(mTitle);
        SetWindowMinimumSize(view);
		
		mList = (ListView) view.findViewById(android.R.id.list);
		
		mEmptyText = (TextView) view.findViewById(R.id.emptyText);
		
		m_listAdapter = new OfflineItemArrayAdapter(this.getActivity());
		
		mList.setAdapter(m_listAdapter);
		m_listAdapter.mParent = this;
		
		mStatus = (TextView)view.findViewById(R.id.textViewStatus);
		mProgressAll = (ProgressBar) view.findViewById(R.id.progressBarAll);
		pathContainer = (LinearLayout)view.findViewById(R.id.pathContainer);
		btnBack = (ImageButton)view.findViewById(R.id.imageButtonBack);
		pathTextView = (TextView)view.findViewById(R.id.textViewPath);
		// findViewById returns null for an id missing from the layout. The exception is caught, so
		// that button simply gets no listener and the dialog still opens.
		try{
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}catch(Exception e){}
		
		try{
			Button cancelBtn = (Button)view.findViewById(R.id.close);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});
		}catch(Exception e){}
		
		try{
			Button syncBtn = (Button)view.findViewById(R.id.sync);
			syncBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SyncInProgress)
						alertSyncInProgress();
					else
						LoadOfflineItems();
				}
			});
		}catch(Exception e){}
		
		//providing support to click on list
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id)
			{
				if (SyncInProgress)
					alertSyncInProgress(); 
				else
				{
					// A file opens only if its local copy exists. Any exception becomes a toast
					// with its message.
					FileNode fn = m_listAdapter.getItem(position);
					if (fn != null)
					{
						MainActivity.mThisActivity.getMainApplication().getClient();
						if (fn.IsFolder == false)
						{
							try {
								String localFilePath = OfflineManager.getLocalFilePathByCloudFullPath(fn.cloudFullPath);
								File f = new File(localFilePath);
								if (f.exists())
								{
									FileOpenInManager.OpenInAction(fn.cloudFullPath, fn);
									openLocalFile(f, fn.toString());
								}
								else
									showAlert("File doesn't exist locally.");
							} catch (Exception e) {
								showAlert(e.getLocalizedMessage());
							}
						} else {
							showingCurrentNodeContent = fn;
							
							OfflineAsyncDirTask dirAsyncTask = new OfflineAsyncDirTask();
							dirAsyncTask.execute(OfflineItemsDlgFragment.this);							
						}
					}
				}
			}
		});
		// Runs once after the queued view work, so it reflects the adapter count at that moment,
		// and toggles between the list and the empty text.
		mList.post(new Runnable() {
			@Override
			public void run() {
				if (m_listAdapter == null)
					return;
				if (m_listAdapter.getCount() == 0)
				{
					if (mList != null)
						mList.setVisibility(View.GONE);
					if (mEmptyText != null)
						mEmptyText.setVisibility(View.VISIBLE);					
				}
				else
				{
					if (mList != null)
						mList.setVisibility(View.VISIBLE);
					if (mEmptyText != null)
						mEmptyText.setVisibility(View.GONE);					
				}			
			}
		});
		// Must come after the adapter is created, because getOfflineMarker clears it.
		LoadOfflineItems();
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				// Back is consumed here, so the dialog only closes from the top level. One press
				// sends a key-down and a key-up; only the key-up goes back.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if (event.getAction() == KeyEvent.ACTION_UP)
						goBack();
					return true;
				}
				
				return false;
			}
		});
		return view;
	}

	/**
	 * Returns on null because getLocalizedMessage can return null.
	 */
	public void showAlert(String msg)
	{
		if (msg == null)
			return;
    	Toast toast = Toast.makeText(this.getActivity(), msg, Toast.LENGTH_SHORT);
    	toast.show();
	}
	/**
	 * The MIME type comes from MimeTypeMap by extension first, then from URLConnection by name,
	 * and last from MainActivity.GetMimeType on the display name. For example, "a.txt" gives
	 * extension "txt" and then "text/plain". Only ActivityNotFoundException is caught.
	 */
	protected void openLocalFile(File f, String filename) {
		try
		{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString());
			String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (mimetype == null)
			{
				mimetype = URLConnection.guessContentTypeFromName(Uri.fromFile(f).toString());
				if (mimetype == null)
					mimetype = MainActivity.GetMimeType(filename);
			}
			intent.setDataAndType(Uri.fromFile(f), mimetype);
			startActivity(intent);
		}
		catch (ActivityNotFoundException exception)
		{
			showAlert("file downloaded, but no application to view it");
		}
	}
	
	ImageButton btnBack = null;
	public TextView pathTextView = null;
	public LinearLayout pathContainer = null;

	/**
	 * There are three cases: at the top level the dialog closes; inside a marker entry the marker
	 * list reloads; in a deeper folder its parentNode loads in the background, or a toast appears
	 * if it has none.
	 */
	public void goBack()
	{
		if (showedCurrentNodeContent == null)
		{
			getDialog().dismiss();
		} else if (showedCurrentNodeContent.offlineUINode) 
		{
			getOfflineMarker();
		} else
		{
			FileNode parentNode = showedCurrentNodeContent.parentNode;
			if (parentNode != null)
			{
				showingCurrentNodeContent = parentNode;
				OfflineAsyncDirTask dirAsyncTask = new OfflineAsyncDirTask();
				dirAsyncTask.execute(OfflineItemsDlgFragment.this);
			} else
			{
				showAlert("Parent Level is Null");
			}
		}
	}

	/**
	 * Stores the activity, resets the title and shows the dialog under the tag "offlinefavorite".
	 */
	public void manage(FragmentManager fm, FragmentActivity act)
	{
		mMainActivity = act;
		getActivity();
		mTitle = "Offline Favorites";
		show(fm, "offlinefavorite");
	}
}
