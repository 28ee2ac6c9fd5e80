/*
 * Shows the detail screen for one cloud entry: an icon or thumbnail, its size, who holds its lock,
 * and buttons to download, upload, share, delete, rename and keep it offline. SetFile must run
 * before the view is created, because it parses the path and size and looks up the cached node,
 * and onCreateView and every listener read these through the shared fields mFile, mSize and
 * mFileNode. Upload, share, delete and rename are passed to the host activity through
 * callbackMain. Download, thumbnail and lock lookups run as AsyncTasks that call the storage
 * client off the UI thread. A download either refreshes the offline copy and opens it, or saves
 * into a folder picked through OnFileChosed.
 */
package com.dalrenex.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FileFragment extends Fragment implements ChoseFileCallBack {
	/**
	 * Cloud path with any size suffix removed; set by SetFile and read by every button listener
	 * and task started here.
	 */
	public String mFile = null;
	public long mSize = 0; //0 - folder, others -file.
	// Container Activity must implement this interface
	public MainActivityCallBack callbackMain;
	/**
	 * Node found in the client's directory cache for mFile. It stays null when the cache has no
	 * entry, which hides the offline toggle, skips the lock lookup and makes share fall back to
	 * mSize to decide folder or file.
	 */
	FileNode mFileNode = null;
	
	@Override
	public void OnFileChosed(int RequestCode, String chosenFile) {
		DownloadAsyncTask download = new DownloadAsyncTask(mSize);
		download.mDstFolder = chosenFile;
		download.execute(mFile);
	}
	
	@Override public void OnFilesChosed(int RequestCode, ArrayList<FileNode> files)
	{}
	
	/**
	 * Splits an optional size after the last "_***" marker: "docs/a.txt_***2048" gives mFile
	 * "docs/a.txt" and mSize 2048. A string without the marker leaves mSize at its previous value.
	 * A non-numeric suffix makes parseLong throw to the caller.
	 */
	public void SetFile(String file)
	{
		int index = file.lastIndexOf("_***");
		if (index == -1){
			mFile = file;
		} else {
			mFile = file.substring(0, index);
			String sizeStr = file.substring(index + 4);
			mSize = Long.parseLong(sizeStr);
		}
		
		WcfClientLibStorage client = MainActivity.mThisActivity.getMainApplication().getClient();
		mFileNode = client.getDirCacheFileNodeByCloudPath(mFile, mSize);
		
		if (mFileNode == null)
			return;
		
		// mark the node as favorite if its path is kept offline
		mFileNode.isFavorite = client.isPathMarkedOffline(mFileNode.cloudFullPath, mFileNode);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
		
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	callbackMain = (MainActivityCallBack) activity;
	        
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement MainActivityCallBack");
	    }
	}
	
    // saving custom subview state 
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    
	/**
	 * Each optional block below has its own try. A failure while wiring the download buttons or
	 * the action buttons returns the view early, without any of the later setup.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	                         Bundle savedInstanceState) {
		 View v = inflater.inflate(R.layout.file, container, false);
		 
        //display file icon
		String suffix = "default";
        if ((mFileNode != null) && mFileNode.IsFolder){
        	suffix = "folder";
        } else if (mFile != null){
        	int index = mFile.lastIndexOf('.');
        	// Index must be above 0, so a name such as ".profile" keeps "default" instead of
        	// producing an empty suffix.
        	if (index > 0)
        	{
        		suffix = mFile.substring(index + 1);
        	}
        }
        
        // Picks the icon size from the screen. On a 1080-wide, 1920-tall screen both thirds (360
        // and 640) exceed 256, so "report.pdf" becomes "pdf_256"; a smaller screen gives
        // "pdf_128".
        if ((256 < (MainActivity.DeviceHeight /3)) && (256 < (MainActivity.DeviceWidth /3)))
        	suffix += "_256";
        else
        	suffix += "_128";

        // getIdentifier returns 0 when no drawable has that name, so an unknown extension keeps
        // whatever image the layout supplies.
        int id = 0;
        if (MainActivity.PACKAGE_NAME != null)
        	id= getResources().getIdentifier(suffix, "drawable", MainActivity.PACKAGE_NAME);
        
		final ImageView picView = (ImageView)v.findViewById(R.id.imageView1);
		if (picView != null)
		{
			if (id != 0)
				picView.setImageResource(id);
			
        	{
        		// Only entries with a non-zero size get tap-to-download on the picture, because a
        		// size of 0 means folder.
        		if (mSize != 0)
        		{
        			picView.setOnClickListener(new View.OnClickListener() {
    	    			@Override public void onClick(View v) {
    	    				DownloadAsyncTask download = new DownloadAsyncTask(mSize);
    	    	   			download.execute(mFile);
    	    			}});
        		}
        	}
        	
        	try{
        		// When SuffixMap maps the lower-cased name to R.drawable.filepic, the loading
        		// image is shown and ThumbAsyncTask replaces it for files. Any exception here,
        		// including a null mFile, is swallowed and the icon stays as set.
        		int i = SuffixMap.staticMap.GetFileClass(mFile.toLowerCase());
        		if (R.drawable.filepic == i)
        		{
        			picView.setImageResource(R.drawable.loading);
        			if (mSize != 0)
        			{
        				ThumbAsyncTask thumbTask = new ThumbAsyncTask(mFile);
        				thumbTask.execute(picView);
        			}
        		}
        	}catch(Exception ex)
        	{}
		}
        //display file size in text view
		final TextView tv = (TextView)v.findViewById(R.id.textViewFileSize);
		if (tv != null)
		{
			// Folders show the word "Folder". Anything else shows mSize through
			// DirArrayAdapter.FormatBytes, which includes a size of 0 when no node was found.
			if ((mFileNode != null) && mFileNode.IsFolder)
				tv.setText("Folder");
			else
				tv.setText(DirArrayAdapter.FormatBytes(mSize));
		}
		
		try{
			ImageButton downloadToBtn = (ImageButton)v.findViewById(R.id.btn_downloadtof);
			downloadToBtn.setOnClickListener(new View.OnClickListener() {
	        	@Override 
	        	public void onClick(View v) {
	        		FragmentManager fm = FileFragment.this.getFragmentManager();
	        		ChoseFileDlg chose = new ChoseFileDlg();
	        		// Opens a folder chooser on this fragment with request code 0; the picked
	        		// folder comes back in OnFileChosed, which starts the download there.
	        		chose.ChoseFile(fm, FileFragment.this, 0, getActivity().getString(R.string.select_a_folder_to_download_to), false, true);
	        	}});
		
			 ImageButton downloadBtn = (ImageButton)v.findViewById(R.id.btn_download);
			 downloadBtn.setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	    				DownloadAsyncTask download = new DownloadAsyncTask(mSize);
	    	   			download.execute(mFile);
	    			}});
		}catch(Exception ex)
		{
			return v;
		}

		final LinearLayout totalFileInfo = (LinearLayout)v.findViewById(R.id.totalFileInfo);
		
		 try{
			 ImageButton uploadBtn = (ImageButton)v.findViewById(R.id.btn_upload);
			 uploadBtn.setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	    				callbackMain.UploadToFile(mFile);
	    			}});
	    			
			 ImageButton shareBtn = (ImageButton)v.findViewById(R.id.btn_share);
	    	 shareBtn.setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	    				// The folder test prefers the cached node. Without one it falls back to
	    				// the size rule, where 0 means folder.
	    				boolean isDir;
	    				if (mFileNode != null)
	    					isDir = mFileNode.IsFolder;
	    				else if (mSize == 0)
	    					isDir = true;
	    				else
	    					isDir = false;
	    				
	    				callbackMain.ShareEx(mFile, mSize, isDir);
	    			}});
	    	    	
		 	ImageButton deleteBtn = (ImageButton)v.findViewById(R.id.btn_delete);
		 	deleteBtn.setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	    				callbackMain.DeleteFile(mFile, mSize);
	    			}});
		 	
		 	ImageButton renameBtn = (ImageButton)v.findViewById(R.id.btn_rename);
		 	renameBtn.setOnClickListener(new View.OnClickListener() {
	    			@Override public void onClick(View v) {
	    				callbackMain.RenameFile(mFile);
	    			}});
		 }catch(Exception ex)
		 {
			 return v;
		 }
		
		 final ToggleButton favoriteBtn;
		 try{
			 // With no node the toggle is made invisible, but it still gets a listener, which then
			 // does nothing.
			 favoriteBtn = (ToggleButton)v.findViewById(R.id.toggleButtonOffline);
			 if (favoriteBtn != null)
			 {
				 if (mFileNode != null)
				 {
					 favoriteBtn.setChecked(mFileNode.isFavorite);
					 Log.d("FavBtn", "button set checked is " + mFileNode.isFavorite + ", compare to btnstate = " + favoriteBtn.isChecked());
					 favoriteBtn.requestLayout();
				 }
				 else
					 favoriteBtn.setVisibility(View.INVISIBLE);
				 
				 favoriteBtn.setOnClickListener(new View.OnClickListener() {
					 @Override public void onClick(View v) {
						 ToggleButton btn = (ToggleButton) v;
						 if (mFileNode != null)
						 {
							 // The checked state after the click chooses the action: checked adds
							 // the cloud path to the offline set, unchecked removes it. isFavorite
							 // itself is not changed here.
							 boolean toOffline = btn.isChecked();
							 Log.d("FavBtn", "button clickee and checked is"+ btn.isChecked());
							 WcfClientLibStorage client = MainActivity.mThisActivity.getMainApplication().getClient();
							 if (toOffline){
								 client.addOfflineFile4CloudPath(mFileNode.cloudFullPath, mFileNode);
							 }else{
								 client.removeOfflineFile4CloudPath(mFileNode.cloudFullPath, mFileNode);
							 }
						 }
					 }});
			 }
			 
			 final TextView clickToOpenText = (TextView)v.findViewById(R.id.textViewClickToOpen);
			 
			 // Posted so it runs after layout, since getHeight returns 0 before the view is
			 // measured. It also applies isFavorite to the toggle again.
			 v.post(new Runnable(){
				 @Override  
				    public void run() {  
					 
					 //refresh the favorite state once the view is laid out
						if ((mFileNode != null) && (favoriteBtn != null))
						{
							favoriteBtn.setChecked(mFileNode.isFavorite);
						}
					 
					 //shrink the image so that the file info keeps enough room
					 if ((picView != null) && (totalFileInfo != null))
					 {
						 int picHeight = picView.getHeight();
						 
						 int totalHeight = totalFileInfo.getHeight();
						 // Traced with totalHeight 400: 60% is 240 and 160 px remain, so the
						 // picture becomes 240 square. With 300, 180 leaves only 120, so newH
						 // becomes 150. With 160, 160 minus 150 gives 10, which is raised to the
						 // 20 floor.
						 if ( (picHeight > (totalHeight *6 / 10)) || ((totalHeight - picHeight) < 150))
						 {
							 int newH = (totalHeight * 6 / 10);
							 if ((totalHeight - newH) < 150)
							 {
								 newH = totalHeight - 150;
								 if (newH < 20)
									 newH = 20;
							 }
							 picView.getLayoutParams().height = newH;
							 picView.getLayoutParams().width = newH;
							 
							 totalFileInfo.requestLayout();
						 }
					 }
					
					try{
						// The lock lookup runs only for files that have a cached node.
						if ((mFileNode == null) || mFileNode.IsFolder)
							return;
						
						CheckLockStatusAsyncTask checkTask = new CheckLockStatusAsyncTask(clickToOpenText);
						checkTask.execute(mFile);
					}catch(Exception e)
					{}
				 }  
			 });
		 }catch(Exception ex)
		 {}
		 
		 try{
			 // For folders, the file-ops table and the hint are made INVISIBLE, which keeps the
			 // space they take in the layout.
			 if (mFileNode != null && mFileNode.IsFolder)
			 {
				 //hide the file ops
				 TableLayout tableLayout = (TableLayout)v.findViewById(R.id.file_fileops);
				 if (tableLayout != null)
					 tableLayout.setVisibility(View.INVISIBLE);
				 
				 TextView clickToOpen = (TextView)v.findViewById(R.id.textViewClickToOpen);
				 if (clickToOpen != null)
					 clickToOpen.setVisibility(View.INVISIBLE);
			 }
		 }catch(Exception ex)
		 {
			 
		 }
        return v;
	}
	
	/**
	 * Asks the server in the background who holds the lock on a path. It returns null when there
	 * is no client or any exception occurs, and onPostExecute then leaves the hint text as it was.
	 */
	public class CheckLockStatusAsyncTask extends AsyncTask<String, Integer, Result> {
		TextView mTextView;
		public CheckLockStatusAsyncTask(TextView clickToOpenText)
		{
			mTextView = clickToOpenText;
		}
		@Override protected Result doInBackground(String... params) {
			try{
				String Path = params[0];
				
		        WcfClientLibStorage client = MainActivity.mThisActivity.getMainApplication().getClient();
		    	if (null == client)
		    	{
		    		return null;
		    	}
		    	
		    	return client.JsonWhoHasLockFile(Path);
			}catch(Exception ex)
			{
				return null;
			}
		}
		
		@Override  
	    protected void onPostExecute(Result lockResult) {
		 try{
			 if ((lockResult != null) && lockResult.isSuccess())
			 {
				 String strReason = lockResult.getReason();
				 if ((strReason != null) && (strReason.length() != 0))
				 {
					 if (mTextView != null)
					 {
						// The reason is split on tabs: "A\tB" becomes "File Locked By :A - B". A
						// single token gives no dash, and tokens after the second are ignored.
						StringTokenizer st = new StringTokenizer(strReason, "\t");
						String desc = "File Locked By :";
						if (st.hasMoreTokens())
							desc += st.nextToken();
						
						if (st.hasMoreTokens())
							desc += " - " + st.nextToken();
						
						mTextView.setText(desc);
					 }
				 }
			 }
		 }catch(Exception ex)
		 {}
	 }
	}
	
	/**
	 * Fetches a thumbnail for mFile and sets it on the passed ImageView through runOnUiThread. A
	 * null bitmap or any error keeps the loading image. mDone is set true both at the end of
	 * doInBackground and in onPostExecute.
	 */
	public class ThumbAsyncTask extends AsyncTask<ImageView, Integer, ImageView> {
		String mFile = "";
		public ThumbAsyncTask(String f)
		{
			mFile = f;
		}
		@Override protected void onPreExecute() {}
		
	    public boolean mDone = false;
		@Override protected ImageView doInBackground(final ImageView... imagePic) {
			try{
				ImageView retView = imagePic[0];
	    		String UserEndPoint = MainActivity.mThisActivity.getMainApplication().getClient().UserEndPoint;
	    		// The endpoint is cut at "/namespace" and the storage thumbnail path appended. If
	    		// the marker is missing, indexOf returns -1 and substring throws, which lands in
	    		// the catch below.
	    		int i = UserEndPoint.indexOf("/namespace");
	    		UserEndPoint = UserEndPoint.substring(0, i);

	    		UserEndPoint += "/storage/thumb.dn?w=256&f=";
				
	    	
	    		String cloudFullPath = mFile;
	    		// '+' becomes ':' and '#' becomes '|' before URL encoding, the same mapping the
	    		// download URL applies.
	    		cloudFullPath = cloudFullPath.replace('+', ':').replace('#', '|');
            	UserEndPoint += URLEncoder.encode(cloudFullPath, "UTF-8");

				URL url = new URL(UserEndPoint);
				HttpURLConnection req = WcfClientLibBase.getHttpConnection(url);
				
	        	req.setRequestMethod("GET");
	        	
	        	String x_glad_token = MainActivity.mThisActivity.getMainApplication().getClient().x_glad_token;
	        	// Authenticates with the client's x_glad_token in the x-glad-token header, as the
	        	// download request does.
	        	req.setRequestProperty("x-glad-token", x_glad_token);
	        	
	            InputStream in = req.getInputStream();
	            final Bitmap bitmap = BitmapFactory.decodeStream(in);
	            in.close();
	            if (bitmap == null)
	            	return retView;
	            
	            MainActivity.mThisActivity.runOnUiThread(new Runnable() {
                     public void run() {
	            	   try{
		            		retView.setImageBitmap(bitmap);
	            	   }catch(Exception ex)
	            	   {
	            		   Log.d("TaskManager", "Ex-1:" + ex.getMessage());
	            	   }
                     }
                });
			}catch(Exception ex)
			{
				Log.d("TaskManager", "Ex:" + ex.getMessage());
			}
			mDone = true;
			return imagePic[0];	        
	   }
	    
	    @Override  protected void onPostExecute(ImageView result) {
	    	mDone = true;
	    }
    }
	
    /**
     * Runs one download. onPreExecute shows a progress dialog; doInBackground decides whether a
     * fetch is needed and streams the file; onProgressUpdate rewrites the percentage;
     * onPostExecute dismisses the dialog and either shows the failure reason or opens the saved
     * file. totalSize comes from the constructor and is used only for the percentage.
     */
    public class DownloadAsyncTask extends AsyncTask<String, Integer, DownloadResult> {
    	
    	WcfClientLibStorage client;
        String flatFile = null;
        File saveFile = null;
        public String mDstFolder = null;
        long currentSize =  0;
        long totalSize = 0;
        String file = null;
        
        public DownloadAsyncTask(long size)
        {
        	totalSize = size;
        }
        
    	/**
    	 * For example, 512 of 2048 bytes gives 25%. The value is capped at 100 in case more bytes
    	 * arrive than the size given. A total of 0 (folder or unknown size) shows no percentage.
    	 */
    	public void reportProgress(long current, long total) {
    		
    		if ((progressBar == null) || (total == 0))
    			return;
    		
    		int percent = (int)(current * 100L / total);
    		if (percent > 100) percent = 100;
    		progressBar.setMessage("Please wait (" + percent + "%)");
    	}
    	
    	private ProgressDialog progressBar;
    	
    	@Override
	    protected void onPreExecute() 
	    {
    		// Without an attached activity, no dialog or client field is set up. doInBackground
    		// does its own client lookup, so it does not rely on the client field.
    		if (FileFragment.this.getActivity() == null)
    			return;
	    	MainApplication app = (MainApplication) FileFragment.this.getActivity().getApplicationContext();
			client = app.getClient();
			
	        progressBar = ProgressDialog.show(FileFragment.this.getActivity(), FileFragment.this.getActivity().getString(R.string.downloading), FileFragment.this.getActivity().getString(R.string.please_wait));
	    }

    	@Override protected DownloadResult doInBackground(String... files) {
    		
    		file = files[0];
            DownloadResult result = new DownloadResult();
            // Counts attempts down; see the check after the decrement in finally.
            int retry = 5;
            PowerManager.WakeLock wl = null;
            
            try {
             	try{
            		PowerManager pm = (PowerManager) MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running during the transfer. Failure to
                    // get it is ignored, and it is released in the outer finally on every exit
                    // path.
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadDownload");
                    wl.acquire();
            	}catch(Exception ex)
            	{}
             
            	while(true)
            	{
	            	boolean goodDownload = true;
	            	InputStream in = null;
	            	FileOutputStream out = null;
	            	try{
	            		TaskManager taskMgr = new TaskManager(MainActivity.mThisActivity);
	                    taskMgr.Open();
	                    // If TaskManager reports a pending upload for the same path, the task
	                    // fails with a message and sends no request.
	                    String pending = taskMgr.IsPendingUpload(file);
	                    taskMgr.Close();
	            		if (pending != null)
	            		{
	            			result.setSuccess(false);
	        	            result.setReason("File uploading, please try again later.");
	        	            return result;
	            		}
	            		
	            		long existingFileSize = -1L;
		            	//get file's basic info impl start=========================
		            	boolean shallGoAheadToDownload = true;
		            	WcfClientLibStorage client = MainActivity.mThisActivity.getMainApplication().getClient();
		            	BasicFileInfo info = client.JsonGetBasicFileInfo(file);
		            	// The local copy counts as current when the server ETag is longer than one
		            	// character and equals the stored one. Without a usable ETag, size and
		            	// last-modified must both match. Missing server info or missing on-device
		            	// metadata means download.
		            	if (info != null && info.isSuccess())
		            	{
		            		FileNode meta = OfflineManager.getOnDeviceMetaFileNode(file);
		            		if (meta != null) {
		            			existingFileSize = meta.getSize();
		            			//if there is etag, use etag compare.
		            			if (info.getETag() != null && info.getETag().length() > 1) {
		            				if (info.getETag().equals(meta.getETag())) {
		            					shallGoAheadToDownload = false;
		            				}
		            			} else if (info.getSize() == meta.getSize() &&
		            					   info.getLastModified() != null &&
		            					   info.getLastModified().equals(meta.getLastModified())) {
		            				shallGoAheadToDownload = false;
		            			}
		            		}
		            	}
		            	//get file's basic info impl end =========================
		            	int i = file.lastIndexOf('/');
		                if (i < 0) {
		                    flatFile = file;
		                } else {
		                    flatFile = file.substring(i + 1);
		                }

		                // check file exist or not
		                if (mDstFolder == null) {
		                	String localFilePath = OfflineManager.getLocalFilePathByCloudFullPath(file);
		                	if (localFilePath == null) {
		                		result.setReason("Local file path is null");
	            				return result;
		                	} else {
		                		saveFile = new File(localFilePath);
		                		// Skipping also needs the local file to exist with the size
		                		// recorded in the metadata. If the metadata says 2048 but the file
		                		// holds 1000 bytes, it downloads again.
		                		if (shallGoAheadToDownload == false) {
		                			long localSize = saveFile.length();
		                			if (!saveFile.exists() || localSize != existingFileSize) {
		                				shallGoAheadToDownload = true;
		                			}
		                		}
		                	}
		                }
		                else {
		                	// In a picked folder the file is saved under its last path segment, so
		                	// "docs/a.txt" becomes "a.txt" in that folder, and it always
		                	// downloads.
		                	saveFile = new File(mDstFolder, flatFile);
		                	shallGoAheadToDownload = true;
		                }

		                String parentPath = saveFile.getParent();
		                File parent = new File(parentPath);
		                // Missing parent folders are created first so FileOutputStream can open
		                // the target.
		                if (!parent.exists()) {
		                    parent.mkdirs();
		                }
		                
		                if (shallGoAheadToDownload) {
		                
			                String UserEndPoint = client.UserEndPoint;
				    		int i2 = UserEndPoint.indexOf("/namespace");
				    		UserEndPoint = UserEndPoint.substring(0, i2);
			    			UserEndPoint += "/storage/u.svc/download.dn?f=" + URLEncoder.encode(file.replace('+', ':').replace('#', '|'), "UTF-8");
			                 
			            	// Reset on each attempt so the percentage starts from 0 again after a
			            	// retry.
			            	this.currentSize = 0;
			            	URL url = new URL(UserEndPoint);
			            	
			            	HttpURLConnection req = WcfClientLibBase.getHttpConnection(url);
			
			            	req.setRequestMethod("GET");
			            	
			            	String x_glad_token = MainActivity.mThisActivity.getMainApplication().getClient().x_glad_token;
			            	req.setRequestProperty("x-glad-token", x_glad_token);
			            	
			                in = req.getInputStream();
			                out = new FileOutputStream(saveFile);
			                
			                int bufferSize = 1024;
			                byte[] buffer = new byte[bufferSize];
			                int numBytesRead = 0;
			                // Copies in 1 KB chunks. The value passed to publishProgress is
			                // ignored, because onProgressUpdate reads the currentSize and
			                // totalSize fields instead.
			                while ((numBytesRead = in.read(buffer)) > 0) {
			                    
			                	out.write(buffer, 0, numBytesRead);
			                	this.currentSize += numBytesRead;
			                	
			                	publishProgress((int)currentSize);
			                }
			                out.flush();
			                out.close();
			                in.close();
		                }
		                
		                // setSuccess
		                result.setSuccess(true);
		                
		                // Only for the offline copy, meaning no picked folder. The node's ETag,
		                // size and last-modified are refreshed from the server info and
		                // FileOpenInManager.OpenInAction is called, even when the download was
		                // skipped as current.
		                if ((mFileNode != null) && (mDstFolder == null))
		                {
		                	if (info != null) {
		                		if (info.getETag() != null) {
		                			mFileNode.ETag = info.getETag();
		                		}
			                	mFileNode.Size = info.getSize();
			                	if (info.getLastModified() != null) {
			                		mFileNode.LastModified = info.getLastModified();
			                	}
		                	}
		                	FileOpenInManager.OpenInAction(file, mFileNode);
		                }
		                
		                return result;
	            	} catch (Exception e)
		            {
	            		// Any exception replaces the result with a failure that carries the
	            		// message, and marks the attempt bad so finally waits and tries again.
	            		result = new DownloadResult();
	        			result.setSuccess(false);
	        			result.setReason(e.getMessage());
	        			
	        			goodDownload = false;
	            	}
		            finally
		            {
		            	WcfClientLibBase.closeQuietly(out, in);
		            	if (!goodDownload)
		            	{
		            		// The back-off grows by 500 ms per attempt: 3000 ms after the first
		            		// failure (retry 5), up to 5500 ms after the sixth (retry 0).
		            		try{Thread.sleep((11-retry) * 500);}catch(Exception ex){}
		            	}
		            	
		            	// Counting from 5 down to below 0 allows six attempts in all. This break
		            	// also ends the loop after a success or an early return: a break in
		            	// finally discards the pending return, so the method falls through to the
		            	// final return with the same result after releasing the wake lock.
		            	retry--;
		            	
		            	// retry failed downloads until the retry count is used up
		            	if (retry < 0 || goodDownload)
		            		break;
		            }
            	}
            } finally
            {
            	if (wl != null)
                	wl.release();
            }
            
            return result;
        }
    	
    	@Override
        protected void onProgressUpdate(Integer... values) {
        	reportProgress(currentSize, totalSize);
        }
    	
    	/**
    	 * Opens a local path with ACTION_VIEW, using the MIME type from MainActivity.GetMimeType.
    	 * Unlike openFile, it does not catch ActivityNotFoundException.
    	 */
    	protected void openFileOld(String file)
    	{
    		Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setDataAndType(Uri.fromFile(new File(file)),
		      MainActivity.GetMimeType(file));
		    startActivity(intent);
    	}
    	
    	/**
    	 * Shows a toast only when a reason is present. It uses getView's context, so it needs the
    	 * fragment's view to exist.
    	 */
    	public void showAlert(Result r)
    	{
    		if (r.getReason() != null)
    		{
    			Toast toast = Toast.makeText(getView().getContext(), r.getReason(),
                        Toast.LENGTH_SHORT);
            	toast.show();
    		}
    	}
    	
    	public void showAlert(String msg)
    	{
    		if (msg != null)
    		{
    			Toast toast = Toast.makeText(getView().getContext(), msg,
                        Toast.LENGTH_SHORT);
            	toast.show();
    		}
    	}
		
		/**
		 * Looks up the MIME type in order: the extension through MimeTypeMap, then
		 * URLConnection.guessContentTypeFromName, then MainActivity.GetMimeType on the cloud name.
		 * If no app can view the file, a toast says so.
		 */
		protected void openFile(File newly, String file)
    	{
    		try{
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		String suffix = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(newly).toString());
	            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
	            if (mime == null)
	            {
	            	mime = URLConnection.guessContentTypeFromName(Uri.fromFile(newly).toString());
	            	if (mime == null)
	            		mime = MainActivity.GetMimeType(file);
	            }
	            
	    	    intent.setDataAndType(Uri.fromFile(newly), mime);
	    	    startActivity(intent);
    		}catch(ActivityNotFoundException ex)
    		{
    			showAlert("file downloaded, but no application to view it");
    		}
    	}
    	
    	/**
    	 * Any exception is swallowed, including a null progressBar when onPreExecute found no
    	 * activity, and then neither the alert nor the open happens. On success into a picked
    	 * folder nothing is opened.
    	 */
    	@Override protected void onPostExecute(DownloadResult result) {
    		try{
	    		if (progressBar.isShowing())	
	    			progressBar.dismiss();
	    		
	    		if (result.isSuccess() != true)
	    		{
	    			showAlert(result);
	    		}else{
	    			if (mDstFolder == null){
	    				openFile(saveFile, flatFile);
	    			}
	    		}
    		}catch(Exception ex)
    		{}
    	}
    }
    
}
