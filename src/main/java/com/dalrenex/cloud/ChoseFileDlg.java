/*
 * Shows a dialog for browsing device storage that returns, with a request id, either a chosen
 * file's full path or, in folder-only download mode, the current folder's path, through
 * ChoseFileCallBack. ChoseFile stores the settings and shows the dialog, and onCreateView builds
 * the list and starts at a fixed root list of storage folders. Tapping a folder pushes the current
 * node onto mPathNodes and lists that folder, the up button pops it back, and choosing a file or
 * the folder button calls the callback and dismisses. Each folder listing starts a ThumbAsyncTask
 * that fills in file classes and picture thumbnails on a background thread. Folder listing,
 * cancelling, choosing and dismissing run StopAsyncTask first, so the adapter is not changed while
 * the task reads it.
 */
package com.dalrenex.cloud;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

public class ChoseFileDlg extends DialogFragment{

	
	public ListView mList;
	public TextView mEmptyText;
	ImageButton mGoup;
  	/**
  	 * Shared with ThumbAsyncTask, which reads its items on a background thread while the UI thread
  	 * shows them.
  	 */
  	ArrayAdapter<FileNode> listAdapter = null;
	/**
	 * Receives the chosen path; ChoseFile sets it, or onCreateView recovers it when the system
	 * makes the dialog again.
	 */
	public ChoseFileCallBack mCallback;
  	/**
  	 * When true, files are left out of listings and, for downloads, the folder button is shown.
  	 */
  	boolean mFolderOnly = false;
  	String mTitle = "";
  	boolean mUpload = false;
  	Button mDownloadToBtn = null;
  	/**
  	 * Stack of folders above CurrentNode, most recent last; the up button pops from the end.
  	 */
  	ArrayList<FileNode> mPathNodes = new ArrayList<FileNode>();
  	/**
  	 * Folder now listed, or null while the root list is shown, which is why a tap at the root
  	 * pushes nothing.
  	 */
  	FileNode CurrentNode = null;
  	
  	/**
  	 * Passed back unchanged with each chosen path so one callback can tell requests apart; also
  	 * used as the target-fragment request code.
  	 */
  	int mRequestId = 0;
  	public String FolderChoseText = "Download to this folder";
  	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Stops thumbnail work so the task does not keep posting row updates to a list that is
		// going away.
		StopAsyncTask();
		super.onDismiss(dialog);
	}
	
	/**
	 * Cancels the thumbnail task and blocks until its background loop has exited. Callers can then
	 * clear or refill the adapter without the task still reading its items. The wait lasts at most
	 * one getBitmap call, since the loop checks isCancelled before each row and cancel(true)
	 * interrupts its sleeps. A task cancelled before it started never runs, so there is no wait
	 * for it.
	 */
	void StopAsyncTask()
	{
		try
		{
			if (mThumTask == null)
				return;

			mThumTask.cancel(true);
			while(mThumTask.mDone == false && mThumTask.mStarted)
				Thread.sleep(50);
		}
		catch(Exception ex)
		{}
		
		mThumTask = null;
	}
  	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// What ChoseFile set, for the dialog that the system makes again after a configuration change.
		outState.putString("title", mTitle);
		outState.putBoolean("upload", mUpload);
		outState.putBoolean("folderOnly", mFolderOnly);
		outState.putInt("requestId", mRequestId);
		outState.putString("folderChoseText", FolderChoseText);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final int INTERNAL_EMPTY_ID = 0x00ff0001;
		
		if (mCallback == null && savedInstanceState != null)
		{
			// Made again by the system, without ChoseFile: the caller is the target fragment that
			// ChoseFile named, or else the activity.
			mTitle = savedInstanceState.getString("title");
			mUpload = savedInstanceState.getBoolean("upload");
			mFolderOnly = savedInstanceState.getBoolean("folderOnly");
			mRequestId = savedInstanceState.getInt("requestId");
			FolderChoseText = savedInstanceState.getString("folderChoseText");
			mCallback = (ChoseFileCallBack) (getTargetFragment() != null ? getTargetFragment() : getActivity());
		}
		
		View view = inflater.inflate(R.layout.chosefile, container);
		
		Rect displayRectangle= new Rect();
		Window window= getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
		// Minimum size is 90% of the activity's visible frame, truncated: a 1080 by 1920 frame
		// gives at least 972 by 1728.
		view.setMinimumHeight((int)(displayRectangle.height() * 0.9));
	    view.setMinimumWidth((int)(displayRectangle.width() * 0.9));
		  
		getDialog().setTitle(mTitle);
		
		mList = (ListView) view.findViewById(android.R.id.list);
		mEmptyText = (TextView) view.findViewById(R.id.emptyText);
		mEmptyText.setId(INTERNAL_EMPTY_ID);
		mDownloadToBtn = (Button)view.findViewById(R.id.downloadto);
		mGoup = (ImageButton)view.findViewById(R.id.goup);
		
		listAdapter = new FileArrayAdapter(getActivity());
		mList.setAdapter(listAdapter);
	
		// Listeners use the callback captured when the view was built. ChoseFile sets it before
		// show, and a dialog made again finds it above.
		final ChoseFileCallBack callback = mCallback;
		
		mDownloadToBtn.setText(FolderChoseText);
		
		try {
			Button cancelBtn = (Button)view.findViewById(R.id.cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					StopAsyncTask();
					getDialog().dismiss();
				}
			});
		}
		catch(Exception ex)
		{}

		// The dialog always opens at the root list, even when made again; the folder browsed
		// before is not saved.
		LoadRootList();
		
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        	{
        		FileNode fn = listAdapter.getItem(position);
        		if (fn.IsFolder)
        		{
        			// At the root CurrentNode is null, so nothing is pushed and going up from a
        			// top folder returns to the root list.
        			if (CurrentNode != null)
        				mPathNodes.add(CurrentNode);
        			
        			LoadFolderContent(fn);
        		}
        		else
        		{
        			StopAsyncTask();
        			// OrigKey is the full path built from the parent folder, not the display name.
        			callback.OnFileChosed(mRequestId, fn.OrigKey);
        			getDialog().dismiss();
        		}
        	}
        });
        
        try
        {
        	mDownloadToBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					StopAsyncTask();
					
					// If CurrentNode is null the dialog still closes, but without a callback.
					if (CurrentNode != null)
					{
	    				callback.OnFileChosed(mRequestId, CurrentNode.OrigKey);
					}
					
					try
					{
						if (getDialog() != null)
		        			getDialog().dismiss();
					}
					catch(Exception ex)
					{}
				}
        	});
        }
        catch(Exception ex)
        {}
        
        try
        {
        	mGoup.setOnClickListener(new View.OnClickListener(){
				  @Override
				  public void onClick(View v) {

					  // Trace: at the root, open Camera (nothing pushed), then a subfolder (Camera
					  // pushed); up pops Camera and lists it, and up again finds the stack empty
					  // and shows the root.
					  if (mPathNodes.size() == 0)
					  {
						  LoadRootList();
					  }
					  else
					  {
						FileNode fn = mPathNodes.remove(mPathNodes.size() - 1);
						LoadFolderContent(fn);
					  }
				  }
        	});
        }
        catch(Exception ex)
        {}
        
		return view;
	}
	
	/**
	 * Walks the adapter rows in order on a background thread, sets each node's file class, and for
	 * pictures loads a thumbnail and asks the UI thread to redraw that row. It holds the ListView
	 * so the UI-thread step can find the row's view.
	 */
	public class ThumbAsyncTask extends AsyncTask<FileArrayAdapter, Integer, FileArrayAdapter> {
		
	    ListView mList = null;
	    
	    
	    /**
	     * Volatile because the background thread writes these while StopAsyncTask polls them on
	     * the UI thread; mStarted stays false for a task cancelled before it ran.
	     */
	    public volatile boolean mDone = false;
	    public volatile boolean mStarted = false;
	    
	    public ThumbAsyncTask(ListView List)
	    {
	    	mList = List;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	    }
	
	    /**
	     * Looks up the MediaStore image id whose DATA column equals the path and returns its
	     * MINI_KIND thumbnail, or null if no row matches, the id is null or the thumbnail call
	     * throws.
	     */
	    public Bitmap getBitmap(ContentResolver cr, String fileName) {
	     
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inDither = false;
	    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	     
	    	String whereClause = MediaStore.Images.ImageColumns.DATA + " = ?";    	
	    	Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, whereClause, new String[] { fileName }, null);
	    	
	    	//try again
	    	if ((cursor == null || cursor.getCount() == 0) && fileName.startsWith("/sdcard"))
	    	{
	    		if (cursor != null)
	    			cursor.close();
	    		// The /sdcard prefix is swapped, so /sdcard/DCIM/Camera/a.jpg is looked up again
	    		// as /storage/sdcard0/DCIM/Camera/a.jpg.
	    		fileName = "/storage/sdcard0" + fileName.substring("/sdcard".length());
	    		whereClause = MediaStore.Images.ImageColumns.DATA + " = ?";    	
	    		cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, whereClause, new String[] { fileName }, null);
	    	}
	     
	    	Bitmap bitmap = null;
	    	if (cursor != null && cursor.getCount() != 0) {
	    		cursor.moveToFirst();
	    		String strId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
	    		// Closed before the thumbnail call; each branch closes the cursor it opened.
	    		cursor.close();
	     
	    		if (strId == null)
	    			return null;
	         
	    		long id = Long.parseLong(strId);
	    		try {
	    			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
	    		} catch (Exception ex) {
	    		}
	    	} else {
	    		if (cursor != null)
	    			cursor.close();
	     
	    	}	     
	    	return bitmap;
	    }
	    
	    @Override
	    protected FileArrayAdapter doInBackground(FileArrayAdapter ... fad) {
	    	mStarted = true;
	    	FileArrayAdapter f = fad[0];
	    	try
	    	{
	    		// getCount is read on each pass; the adapter is cleared only after StopAsyncTask
	    		// has waited for this loop to end.
	    		for(int cnt = 0; cnt < f.getCount(); cnt++)
	    		{
	    			if (isCancelled())
	    				break;
	    			
	    			final int row = cnt;

	    			FileNode fn = f.getItem(row);

	    			// Every row gets its file class from its key; only the picture class goes on
	    			// to thumbnail work.
	    			fn.mFileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
	    			if (fn.mFileClass == R.drawable.filepic)
					{
						if (isCancelled())
							break;

						// A node whose mTB is already set skips the MediaStore lookup.
						if (fn.mTB == null)
						{
							Log.d("ChooseFileDlg", "Convert:" + fn.Key + "," + fn.getVersion());
							// Looked up by OrigKey, the full path that MediaStore stores, not the
							// display name.
							Bitmap bm = getBitmap(MainActivity.mThisActivity.getContentResolver(), fn.OrigKey);
							fn.mTB = bm;
							Log.d("ChooseFileDlg", "Convert:-done:" + fn.Key);
						}

						// wait until the row has been bound to a view
						while(isCancelled() == false && fn.mPosition == -1)
							Thread.sleep(100);
						
						// Views may only be touched on the UI thread; row is a final copy so the
						// Runnable keeps this pass's index.
						MainActivity.mThisActivity.runOnUiThread(new Runnable() {
							public void run() {
								try
								{
									int iFirst = mList.getFirstVisiblePosition();
						            int iLast = mList.getLastVisiblePosition();
						               
						            //refresh only if visible
						            if (row >= iFirst && row <= iLast)
						            {
						            	View view = mList.getChildAt(row - iFirst);
						            	
						            	int positionOfReq = FileArrayAdapter.GetPosition(view);
						            	// A recycled view now bound to another position is left
						            	// alone; only a view still showing this node is redrawn.
						            	if (positionOfReq != -1 && positionOfReq == fn.mPosition)
						            	{
						            		// Passing the existing view to getView rebinds it in
						            		// place, now with the thumbnail.
						            		mList.getAdapter().getView(row, view, mList);
						            	}
						            }
								}
								catch(Exception ex)
								{
									Log.d("ChooseFileDlg", "Ex-1:" + ex.getMessage());
								}
							}
						});
					}
	    			
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    		// An exception such as the InterruptedException that cancel(true) causes during a
	    		// sleep ends the loop here, and mDone is still set below.
	    		Log.d("ChooseFileDlg", "Ex:" + ex.getMessage());
	    	}
	    	

	    	// Set at the end of the background work so StopAsyncTask's wait ends even for a
	    	// cancelled task, for which onPostExecute does not run.
	    	mDone = true;
	    	
	    	return fad[0];
	    }
	
	    @Override
	    protected void onPostExecute(FileArrayAdapter f) {
	    	mDone = true;
	    }
	    
	}
	
	/**
	 * The running thumbnail task, or null; StopAsyncTask clears it and LoadFolderContent replaces
	 * it.
	 */
	ThumbAsyncTask mThumTask = null;
	
    /**
     * Makes ParentNode current, lists its children into the adapter, then starts a new thumbnail
     * task over the result.
     */
    void LoadFolderContent(FileNode ParentNode)
    {
    	//stop async task
    	StopAsyncTask();
    	
    	// The folder button shows only when picking a folder to download into; uploads and file
    	// picking hide it.
    	if (mUpload == false && mFolderOnly)
    	{
    		mDownloadToBtn.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mDownloadToBtn.setVisibility(View.GONE);
    	}
    	
    	CurrentNode = ParentNode;
    	mGoup.setVisibility(View.VISIBLE);
    	
		listAdapter.clear();
    	
    	getDialog().setTitle(mTitle + " - " + ParentNode.getKey());
    	
    	File path = new File(ParentNode.getOrigKey());
    	// list() returns null when the path is not a readable directory; that is shown like an
    	// empty folder, and no thumbnail task starts.
    	String fList[] = path.list();
	    
    	if (fList == null || fList.length == 0)
    	{
    		mEmptyText.setVisibility(View.VISIBLE);
    		return;
    	}
    	mEmptyText.setVisibility(View.INVISIBLE);
   
    	for (int i = 0; i < fList.length; i++)
    	{
    		File sel = new File(path, fList[i]);
    		
    		FileNode fn = new FileNode();
    		fn.setKey(fList[i]);
    		fn.setOrigKey(sel.getPath());
    		
    		if (sel.isDirectory())
    		{
    			fn.setIsFolder(true);
    			//dont show any folder started with .
    			if (fList[i].startsWith("."))    				
    				continue;
    		}
    		else
    		{
    			// In folder-only mode files are skipped, so only subfolders can be opened or
    			// chosen.
    			if (mFolderOnly)
    				continue;
    			
    			fn.setSize(sel.length());
    			// java.sql.Date takes epoch milliseconds; toLocaleString formats them in the
    			// device locale.
    			Date lastModified = new Date(sel.lastModified());
    	    	fn.setLastModified(lastModified.toLocaleString());
    		}
    	
    		listAdapter.add(fn);
    	}
    	
    	// A new task is made for each listing, since an AsyncTask can be executed only once.
    	mThumTask = new ThumbAsyncTask(mList);
		mThumTask.execute((FileArrayAdapter) listAdapter);
    }
    
    /**
     * Camera, External Storage and Storage are always added; Music, Movies and Pictures only when
     * their folder exists. No thumbnail task is started for this list, and mPathNodes is left as
     * it is.
     */
    void LoadRootList()
    {
    	mDownloadToBtn.setVisibility(View.GONE);
		getDialog().setTitle(mTitle);
    	mEmptyText.setVisibility(View.INVISIBLE);
    	//load the list
    	listAdapter.clear();
    	CurrentNode = null;
    	mGoup.setVisibility(View.GONE);

    	android.os.Environment.getExternalStorageDirectory().getPath();
    	
    	FileNode fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("Camera");
		fn.setOrigKey("/sdcard/DCIM/Camera");
		listAdapter.add(fn);

    	File f = new File("/sdcard/Music");
    	if (f.exists())
    	{
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Music");
    		fn.setOrigKey("/sdcard/Music");
    		listAdapter.add(fn);
    	}

    	f = new File("/sdcard/Movies");
    	if (f.exists())
    	{
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Movies");
    		fn.setOrigKey("/sdcard/Movies");
    		listAdapter.add(fn);
    	}
    	
    	f = new File("/sdcard/Pictures");
    	if (f.exists())
    	{
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Pictures");
    		fn.setOrigKey("/sdcard/Pictures");
    		listAdapter.add(fn);
    	}
    	
		fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("External Storage");
		// Concatenating with "" turns the File into its path string.
		fn.setOrigKey(Environment.getExternalStorageDirectory() + "");
		listAdapter.add(fn);
    	
		fn = new FileNode();
		fn.setIsFolder(true);
		fn.setKey("Storage");
		fn.setOrigKey("/storage");
		listAdapter.add(fn);
    }
    
    /**
     * Fields are set before show because onCreateView reads them when the view is built. A
     * fragment callback becomes the target fragment with RequestId as request code, so a dialog
     * the system makes again can find it; otherwise the activity is used.
     */
    public void ChoseFile(FragmentManager fm, ChoseFileCallBack callback, int RequestId, String title, boolean Upload, boolean FolderOnly)
    {
    	mTitle = title;
    	mUpload = Upload;
    	mFolderOnly = FolderOnly;
    	mRequestId = RequestId;
    	mCallback = callback;
    	if (callback instanceof Fragment)
    		setTargetFragment((Fragment) callback, RequestId);
		this.show(fm, "chosefile");
    }
    
}
