/*
 * Lets the user browse local storage folders, tick files and hand the ticked nodes to a callback
 * together with the request id. The root list is a fixed set of folder entries. Tapping a folder
 * saves the current folder on a stack and loads the new one through DirLocalAsyncTask, which lists
 * it off the UI thread. When that task fills the adapter, it starts ThumbAsyncTask to fetch
 * thumbnails for pictures. The go-up button pops the stack, and loading a folder, cancel, upload
 * and dismiss each call StopAsyncTask before going on.
 */
package com.dalrenex.cloud;

import android.app.Activity;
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
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Dialog for browsing local folders and ticking files to upload. ChoseFile shows it and sets
 * mContext, mTitle and the callback; a dialog that the system makes again takes them from the
 * activity and the saved state.
 */
public class ChoseFileUploadDlg extends DialogFragment 
{

	public TextView mEmptyText;
	public ListView mList;
	/**
	 * Holds the rows now shown and the ticked nodes (selectedNodes); it is made anew on each
	 * onCreateView, so nothing stays ticked after the dialog is made again.
	 */
	FileUploadArrayAdapter listAdapter = null;
	boolean mFolderOnly = false;
	String mTitle = "";
	public ChoseFileCallBack mCallback;
	 
	
	boolean mUpload = false;
	Button mUploadBtn = null;
	ImageButton mGoup;
	/**
	 * Stack of folders above CurrentNode, most recent last. Root entries are never pushed, because
	 * CurrentNode is null while the root list is shown.
	 */
	ArrayList<FileNode>mPathNodes = new ArrayList<FileNode>();	 
	/**
	 * The folder whose content is shown, or null for the root list.
	 */
	FileNode CurrentNode = null;	 
	int mRequestId = 0;
	/**
	 * The last thumbnail task started by DirLocalAsyncTask, or null once StopAsyncTask has dealt
	 * with it.
	 */
	ThumbAsyncTask mThumTask = null; 
	
	TextView mItemSelected = null;
	
	/**
	 * Used for the window size and for strings. ChoseFile sets it, or onCreateView does after the
	 * system makes the dialog again.
	 */
	Activity mContext = null;
	
	 public void onDismiss(DialogInterface dialog)
	 {
		// Ends the thumbnail task so it stops posting icon updates to a list that is going away.
		StopAsyncTask();
	    super.onDismiss(dialog);
	 }
	 
	 /**
	  * Cancels the thumbnail task and blocks the calling thread until the task sets mDone. This
	  * keeps it from touching the adapter or list after they are cleared or dismissed. A task
	  * cancelled before it started never runs, so there is no wait for it.
	  */
	 void StopAsyncTask()
	 {
		 try
		 {
			if(mThumTask == null)
				return;
			mThumTask.cancel(true);
			
			// doInBackground sets mStarted on entry and mDone on exit, even after an exception.
			// cancel(true) interrupts its sleeps, so the wait mostly lasts only for a thumbnail
			// fetch already under way.
			while(!mThumTask.mDone && mThumTask.mStarted)
			{
				Thread.sleep(50);
			}
		}
		catch(Exception ex)
		{
			
		}
		// Cleared even if this wait was interrupted, so a later call returns at once.
		mThumTask = null;
	 }
	    @Override
	    public void onSaveInstanceState(Bundle outState)
	    {
	    	super.onSaveInstanceState(outState);
	    	// Only the title and request id survive a re-creation. The folder stack and the ticked
	    	// files are not saved, so a dialog made again starts at the root list.
	    	outState.putString("title", mTitle);
	    	outState.putInt("requestId", mRequestId);
	    }
	    
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	    	if (mContext == null && savedInstanceState != null)
	    	{
	    		// Made again by the system, without ChoseFile: the caller is the activity.
	    		mContext = getActivity();
	    		mCallback = (ChoseFileCallBack) getActivity();
	    		mTitle = savedInstanceState.getString("title");
	    		mRequestId = savedInstanceState.getInt("requestId");
	    	}
	    	// Replacing the id means findViewById(R.id.emptyText) no longer finds this view, so
	    	// the code uses the mEmptyText field from here on.
	    	int INTERNAL_EMPTY_ID = 0x00ff0001;
	    	View view = inflater.inflate(R.layout.chosefileupload, container);
	    	
	    	   Rect displayRectangle = new Rect();
	    	    // mContext must already be set here, by ChoseFile or by the restore branch. The
	    	    // minimum size is 90% of the visible frame: a 1920 by 1080 frame gives at least
	    	    // 1728 by 972.
	    	    Window window = mContext.getWindow();
	    	    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	    	    view.setMinimumHeight((int)(displayRectangle.height() * 0.9));
	    	    view.setMinimumWidth((int)(displayRectangle.width() * 0.9));
	    	    
	    	    getDialog().setTitle(mTitle);
	    	
	    	mList = (ListView) view.findViewById(android.R.id.list); 
	    	mListContainer = view.findViewById(R.id.listContainer);
	    	mProgress = view.findViewById(R.id.uploadProgress);
	    	mEmptyText = (TextView) view.findViewById(R.id.emptyText);
	    	mEmptyText.setId(INTERNAL_EMPTY_ID );
	    	mUploadBtn = (Button)view.findViewById(R.id.uploadfiles);
	    	mGoup = (ImageButton)view.findViewById(R.id.goup);
	    	mItemSelected = (TextView) view.findViewById(R.id.textViewItemSelected);
	    	
	    	listAdapter = new FileUploadArrayAdapter(getActivity() );
	       	mList.setAdapter(listAdapter);
	       	
	       	// The listener below uses this copy, so it calls the callback that was set when the
	       	// view was built.
	       	final ChoseFileCallBack callback = mCallback;
	       	try
	       	{
		       	Button cancelBtn = (Button)view.findViewById(R.id.cancel);
		       	cancelBtn.setOnClickListener(new View.OnClickListener()
				       	{
				 public void onClick(View v) {
				     StopAsyncTask();
				     getDialog().dismiss();
				 }
				       	});
	       	}
	       	catch(Exception ex){}
	       	
	       	 // Runs after all views are found, because LoadRootList uses mEmptyText, mList and
	       	 // mGoup.
	       	 LoadRootList();
    	    mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				    {
				         public void onItemClick(AdapterView<?> l, View v, int position, long id)
				         {
				        	 
				        	 FileNode fn = listAdapter.getItem(position); 
								
								if(fn.IsFolder)
								{
		    						//This is a hack to refresh the selected column.
		    						v.setBackgroundResource(R.color.selectblue);
		    						if(CurrentNode != null)
		    						{
		    							// Only a folder that was being shown is pushed. Clicking a
		    							// root entry pushes nothing, so go-up from its content
		    							// goes straight back to the root list.
		    							mPathNodes.add(CurrentNode);
		    						}		    						
		    						LoadFolderContent(fn);
									
		    						return;
								}
								
								// Ticks or unticks the file. The index that findNode returns then
								// decides the row: at or above 0 it is checked and blue, and a
								// negative index (unticked) gives an unchecked, white row.
								listAdapter.toggleSelectedNode(fn);
								
								
								int foundIndex = listAdapter.findNode(fn);
								
								ImageView icon = (ImageView)v.findViewById(R.id.fileIcon);
								CheckBox selected = (CheckBox)v.findViewById(R.id.checkBoxSelected);
								
								if(selected != null)
								{
									selected.setChecked(foundIndex >= 0);							
									if(foundIndex >= 0)
										v.setBackgroundResource(R.color.selectblue);
									else
										v.setBackgroundResource(R.color.white);
								}
								// Puts back a thumbnail that the task has already fetched for this
								// node.
								if(fn.mTB != null)
									icon.setImageBitmap(fn.mTB);
								
								updateInfoLine();
				         }
				      });  
    	    try
    	    {
    	    	mUploadBtn.setOnClickListener(new View.OnClickListener()
    	    	{						   
    	    		public void onClick(View v) 
    	    		{
    	    			// The thumbnail task is stopped before the callback gets the nodes.
    	    			StopAsyncTask();
    	    			try
    	    			{
	    	    			if(getDialog() != null)
	    	    				getDialog().dismiss();
    	    			}
    	    			catch(Exception ex){}
    	    			
    	    			// Runs even if dismiss threw, since that is caught above. It receives the
    	    			// adapter's selectedNodes list as is, not copied here.
    	    			callback.OnFilesChosed(mRequestId, listAdapter.selectedNodes);
    	    		}
    	    	});
    	    }
    	    catch(Exception ex)
    	    {}
    	    
    	    try
    	    {
    	    	mGoup.setOnClickListener(new View.OnClickListener()
		    	{						   
		    		public void onClick(View v) 
					{
		    			// Example: root, then Camera (nothing pushed), then a subfolder (Camera
		    			// pushed). Go-up pops and reloads Camera. A second go-up finds the stack
		    			// empty and shows the root list.
		    			if(mPathNodes.size() == 0)
		    			{
		    				LoadRootList();
		    				return;
		    			}
		    			
						FileNode fn = mPathNodes.remove(mPathNodes.size() - 1);
						LoadFolderContent(fn);
					}
		    	});
    	    }
    	    catch(Exception ex)
    	    {
    	    }
    	    
	    	return view;
	    } 

	    View mListContainer;
	    View mProgress;
	    /**
	     * showProgress and hideProgress always set the spinner and the list container to opposite
	     * visibility.
	     */
	    void showProgress()
	    {
	    	if(mProgress != null)
	    		mProgress.setVisibility(View.VISIBLE);
	    	if(mListContainer != null)
	    		mListContainer.setVisibility(View.GONE);
	    }
	    void hideProgress()
	    {
	    	if(mProgress != null)
	    		mProgress.setVisibility(View.GONE);
	    	if(mListContainer != null)
	    		mListContainer.setVisibility(View.VISIBLE);
	    }
	    void LoadFolderContent(FileNode ParentNode)
	   	{
	   		// Must come before clear(), since the thumbnail task walks the adapter's items by
	   		// index.
	   		StopAsyncTask();
	   		CurrentNode = ParentNode;
	   		
	   		mGoup.setVisibility(View.VISIBLE);
	   		listAdapter.clear();
	   		
	   		// The title shows the node's key, while currentDir gets its full path from getOrigKey,
	   		// which DirLocalAsyncTask lists.
	   		getDialog().setTitle(mContext.getString(R.string.mainactivity_select_file_to_upload) + " - " + ParentNode.getKey());
	   		listAdapter.currentDir = ParentNode.getOrigKey();
	   		
	   		// The list stays hidden until DirLocalAsyncTask's onPostExecute calls hideProgress.
	   		showProgress();
	   		DirLocalAsyncTask dirTask = new DirLocalAsyncTask();
	   		dirTask.execute(listAdapter);
	   	}
	    
		private void updateInfoLine()
		{
			if(mItemSelected != null)
			{
				FileUploadArrayAdapter.InfoLine info = listAdapter.getInfoLine();
				
				// Example output: "3 folders, 12 files (2 files selected)".
				mItemSelected.setText(String.format("%d folders, %d files (%d files selected)", info.CountFolder, info.CountFile, info.CountSelected ));
			}
		}

	    void LoadRootList()
	    {
	    	// This method neither stops the thumbnail task nor shows progress. It builds the
	    	// entries on the UI thread.
	    	getDialog().setTitle(mTitle);
    		mEmptyText.setVisibility(View.INVISIBLE);
    		mList.setVisibility(View.VISIBLE);
    		listAdapter.clear();
    		CurrentNode = null;
    		mGoup.setVisibility(View.INVISIBLE);
    		
    		String sdcardPath = Environment.getExternalStorageDirectory().getPath();
    		
    		FileNode fn;
    		
    		// add Camera
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Camera");
    		// Camera is added without checking whether the folder exists. Music, Movies and
    		// Pictures below are added only when their folders exist.
    		fn.setOrigKey(sdcardPath +"/DCIM/Camera");
    		listAdapter.add(fn);
    		
    		File f;
    		f = new File(sdcardPath + "/Music");
    		if(f.exists()){
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Music");
    		fn.setOrigKey(sdcardPath + "/Music");
    		listAdapter.add(fn);
    		}
    		f = new File(sdcardPath + "/Movies");
    		if(f.exists()){
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Movies");
    		fn.setOrigKey(sdcardPath + "/Movies");
    		listAdapter.add(fn); 
    		}
    		f = new File(sdcardPath + "/Pictures");
    		if(f.exists()){
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Pictures");
    		fn.setOrigKey(sdcardPath + "/Pictures");
    		listAdapter.add(fn);
    		}
    		
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("External Storage");
    		// Concatenating with "" turns the File into its path string.
    		fn.setOrigKey("" + Environment.getExternalStorageDirectory());
    		listAdapter.add(fn);
    		
    		fn = new FileNode();
    		fn.setIsFolder(true);
    		fn.setKey("Storage");
    		fn.setOrigKey("/storage");
    		listAdapter.add(fn);
	    }
	    
		public class DirLocalAsyncTask extends AsyncTask<FileUploadArrayAdapter, Integer, FileUploadArrayAdapter>
		{
			
			FileUploadArrayAdapter myArrayAdapter = null;
			
		    @Override
		    protected void onPreExecute() 
		    {
		    }

		    protected FileUploadArrayAdapter doInBackground(FileUploadArrayAdapter... dirFrag) 
		    {
		    	// The task reads only currentDir here. It gathers nodes into its own fileList, and
		    	// the adapter is filled on the UI thread in onPostExecute.
		    	myArrayAdapter = dirFrag[0];
		    	
		    	try    		
		    	{
		    	String currentDir = myArrayAdapter.currentDir;
				File path = new File( currentDir );
				
				// File.list returns null when the path is not a readable directory. The loop then
				// throws, the catch below swallows it and fileList stays empty, so the empty text
				// is shown. An error part way through leaves a partial list.
				fList = path.list();
				
				for( int i=0; i < fList.length; i++)
				{
					File sel = new File( path, fList[i]); 
					
					//convert to FileNode here
					FileNode fn = new FileNode();
					fn.setKey( fList[i]);
					fn.setOrigKey( sel.getPath());
					
					if (sel.isDirectory()) 
					{
						 fn.setIsFolder(true);
					}
					else
					{
						// Only files get a size and a date, formatted for the default locale.
						fn.setSize(sel.length());
						Date lastModified = new Date(sel.lastModified());
						fn.setLastModified(lastModified.toLocaleString());					
					}
					
					fileList.add(fn);
				}
		       	}
		    	catch(Exception ex){}
		    	return myArrayAdapter;
		    }

		    protected void onProgressUpdate(Integer... progress) 
		    {
		    }

		    protected void onPostExecute(FileUploadArrayAdapter result) 
		    {
		    	try
		    	{
			    	if(fileList.size() > 0)
			    	{
			    		for(int i=0; i<fileList.size(); i++)
			    			listAdapter.add(fileList.get(i));
			    		mEmptyText.setVisibility(View.GONE);
			    		mList.setVisibility(View.VISIBLE);
			    		
			    		// A thumbnail task starts only when the folder has entries. It replaces
			    		// the reference kept in mThumTask.
			    		mThumTask = new ThumbAsyncTask(mList);
			    		mThumTask.execute(listAdapter);
			    	}
			    	else
			    	{
			    		mEmptyText.setVisibility(View.VISIBLE);
			    		mList.setVisibility(View.GONE);
			    	}
			    	updateInfoLine();
			    	hideProgress();
		    	}
		    	catch(Exception ex)
		    	{
		    		Log.i("dir", "Exception "  + ex.getMessage());
		    	}
		    }

		    
		    String []fList = null;
		    
		    ArrayList<FileNode> fileList = new ArrayList<FileNode>();
		}
		
		public class ThumbAsyncTask extends AsyncTask<FileUploadArrayAdapter, Integer, FileUploadArrayAdapter>
		{
		    public volatile boolean mDone = false;
		    public volatile boolean mStarted = false;
		    
		    ListView mList;
		    public ThumbAsyncTask(ListView List)
		    {
		    	mList = List;
		    }
		    
		    @Override
		    protected void onPreExecute() 
		    {
		    }
		    public Bitmap getBitmap(ContentResolver cr, String fileName) {
		    	BitmapFactory.Options options = new BitmapFactory.Options();
		    	options.inDither = false;
		    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    	Bitmap bitmap = null;
		    	String whereClause = MediaStore.Images.ImageColumns.DATA + "=?";

		    	// Looks up the media store row whose DATA column equals the full path, asking only
		    	// for _ID.
		    	Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		    	new String[] { MediaStore.Images.ImageColumns._ID },
		    	whereClause, new String[] {fileName}, null);
		    	
		    	// Retries with another mount prefix. "/sdcard" is 7 characters, so
		    	// "/sdcard/DCIM/a.jpg" becomes "/storage/sdcard0/DCIM/a.jpg".
		    	if((cursor == null || cursor.getCount() == 0) && fileName.startsWith("/sdcard"))
		    	{
		    		//hack, mount sdcard may be different on different device
		    		if (cursor != null)
		    			cursor.close();
		    		String alternatePath = "/storage/sdcard0" + fileName.substring(7);
		    		whereClause = MediaStore.Images.ImageColumns.DATA + " = ?";
		    		cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			    	new String[] { MediaStore.Images.ImageColumns._ID },
			    	whereClause, new String[] {alternatePath}, null);
		    	}

		    	// if failed to process the file
		    	if (cursor == null || cursor.getCount() == 0) {
		    	if (cursor != null) {
		    	cursor.close();
		    	}
		    	return bitmap;
		    	}
		    	
		    	cursor.moveToFirst();
		    	String _id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		    	cursor.close();

		    	if (_id == null){
		    	return bitmap;
		    	}
		    	else{
		    		long id = Long.parseLong(_id);
		    		try
		    		{
		    			// MICRO_KIND asks for the smallest stored thumbnail. A failure leaves
		    			// bitmap null, and the row keeps its icon.
		    			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id,  MediaStore.Images.Thumbnails.MICRO_KIND, null);
		    		}
		    		catch(Exception ex)
		    		{
		    		}
		    }
		    return bitmap;
		    }

		    protected FileUploadArrayAdapter doInBackground(FileUploadArrayAdapter... fad)
		    {
		    	mStarted = true;
		    	FileUploadArrayAdapter f = fad[0];
		    	try
		    	{
				    // isCancelled is checked on each item, so StopAsyncTask's cancel ends the loop
				    // at the next item.
				    for(int i=0; i < f.getCount() && !isCancelled(); i++)
				    {
				    	
				    	FileNode fn = f.getItem(i);
						
						// Set for every node, folders included, before the picture test.
						fn.mFileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
						
						// only pictures get a thumbnail
						if(fn.mFileClass == R.drawable.filepic)
						{
							if(!isCancelled())
							{
								
								// A bitmap is fetched once per node and then reused, including by
								// onItemClick.
								if(fn.mTB == null)
								{
									Log.d("ChoseFileUploadDlg", "Convert:"+ fn.Key + "," + fn.getVersion()  );
									fn.mTB = getBitmap(MainActivity.mThisActivity.getContentResolver(), fn.OrigKey );	
									
									Log.d("ChoseFileUploadDlg", "Convert:-done:"+ fn.Key );
								}
								
								// wait until the row has been laid out
								while(!isCancelled())
								{
									// Sleeps until the node's mPosition is no longer -1. Only
									// cancelling ends the wait otherwise.
									if(fn.mPosition == -1)
										Thread.sleep(100);
									else
										break;
								}
								
								// The index is copied into a final local so the runnable can use
								// it.
								final int row = i;
								MainActivity.mThisActivity.runOnUiThread(new Runnable()
									{
										public void run()
										{
											try
											{
												int iFirst = mList.getFirstVisiblePosition();
												int iLast = mList.getLastVisiblePosition();
												if(row < iFirst || row > iLast)
													return;
												View view = mList.getChildAt(row - iFirst);
												
												// A row view may now show another node, so the icon
												// is set only when the view's tag is this node's
												// path.
												String OrigKey = (String)view.getTag();
												if(!fn.OrigKey.equals(OrigKey))
													return;
												
												ImageView icon = (ImageView)view.findViewById(R.id.fileIcon);
												
												if(fn.mTB != null && icon != null)
													icon.setImageBitmap(fn.mTB);
											}
											catch(Exception ex)
											{
												Log.d("ChoseFileUploadDlg", "Ex-1:" + ex.getMessage());
											}
										}
									});
							}
						}	
				    }
		    	}
		    	catch(Exception ex)
		    	{
		    		Log.d("ChoseFileUploadDlg", "Ex:" + ex.getMessage());
		    	}
		       	// Set before returning on every path out of the try, which is what StopAsyncTask
		       	// waits for.
		       	mDone = true;
		       	return fad[0];
		    }

		    protected void onPostExecute(FileUploadArrayAdapter f)
		    {
		       	
		       	mDone = true;
		    }
		}
		

		
		public void ChoseFile(Activity theContext, FragmentManager fm, ChoseFileCallBack callback, int RequestId, String title)
		{
			mTitle = title;
			// These fields are set before show, because onCreateView reads them when the dialog's
			// view is built.
			mUpload = true;
			mFolderOnly = false;
			mRequestId = RequestId;
			mCallback = callback;
			mContext = theContext;
			
			show(fm , "chosefile");
		}

}
