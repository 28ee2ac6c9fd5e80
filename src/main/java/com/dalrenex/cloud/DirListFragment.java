/*
 * Shows one folder of the cloud storage as a list and wires up its toolbar, taking the client, the
 * upload-mode flag and the caches from the static MainActivity.mThisActivity and sending
 * navigation and actions to the activity through MainActivityCallBack. onCreate settles currentDir
 * and builds a DirArrayAdapter. onViewCreated hides the list behind the progress view and starts a
 * DirAsyncTask through RefreshDir. ThumbAsyncTask walks the adapter's entries, reuses or downloads
 * thumbnails for picture files, and redraws visible rows on the UI thread. StopAsyncTask, run from
 * onStop and before each new thumbnail task, cancels the running task and waits for it, so only
 * one task touches mList at a time.
 */
package com.dalrenex.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DirListFragment extends ListFragment {
	/**
	 * Assigned in onAttach, which throws if the activity does not implement MainActivityCallBack,
	 * so click handlers can call it once the fragment is attached.
	 */
	public MainActivityCallBack callbackMain;
	
	/**
	 * Path of the shown folder relative to the root, where "" is the root itself; onListItemClick
	 * joins it with "/" to build child paths, and the share button is only active when it is not
	 * "".
	 */
	public String currentDir;

	/**
	 * At most one thumbnail task is kept here; StopAsyncTask sets it back to null and
	 * StartAsyncTask replaces it.
	 */
	ThumbAsyncTask mThumTask = null;
	/**
	 * Created in onCreate and always a DirArrayAdapter, which StartAsyncTask relies on when it
	 * casts it for the thumbnail task.
	 */
	ArrayAdapter<FileNode> listAdapter = null;

	/**
	 * Starts at the root; onCreate may replace it from saved state or arguments.
	 */
	public DirListFragment() {
		currentDir = "";
		Log.i("dir", ">>>>>>>>>>    >>>>>>>> new dirlist fragment");
	}
	
	public String getCurrentDir() {
		return currentDir;
	}

	public void setCurrentDir(String currentDir) {
		this.currentDir = currentDir;
	}


	/**
	 * Cancels the thumbnail task and blocks the calling thread, polling every 50 ms, until the
	 * task sets mDone. A task cancelled before it started never runs, so there is no wait for it.
	 * Any exception during the wait is swallowed.
	 */
	void StopAsyncTask() {
		try {
			if (mThumTask == null)
				return;
			// Passing true lets a running doInBackground be interrupted; the loop below then waits
			// for it to reach its mDone assignment.
			mThumTask.cancel(true);
			while (true) {
				if (mThumTask.mDone == true || mThumTask.mStarted == false)
					break;
				Thread.sleep(50);
			}
		}

		catch (Exception e) {

		}
		// Cleared even if the wait was cut short by an exception, so the next StartAsyncTask
		// always builds a fresh task.
		mThumTask = null;
	}

	/**
	 * Does nothing while mUploadAction is true, so the upload-target screen never loads
	 * thumbnails. The task takes mList, which is only set in onCreateView, so this must run after
	 * the view exists.
	 */
	public void StartAsyncTask() {
		if (MainActivity.mThisActivity.mUploadAction == false) {
			WcfClientLibStorage client = MainActivity.mThisActivity.getMainApplication().getClient();
			if (!client.isConnected()) {
			}
			StopAsyncTask();
			mThumTask = new ThumbAsyncTask(mList);
			mThumTask.execute((DirArrayAdapter) listAdapter);
		}
	}
	
	/**
	 * Saved state is read first and arguments second, so arguments win. For example, a saved
	 * "photos" with arguments holding "docs" gives "docs". Arguments that lack the key give null,
	 * which the check below turns into the root.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	Log.i("dir", "onCreate " + currentDir);
           
           if (savedInstanceState != null) {
        	   currentDir = savedInstanceState.getString("currentDir");
           } 
           
           if (getArguments() != null) {
            currentDir = getArguments().getString("currentDir");
           }
        
        if (currentDir == null) {
        	currentDir = "";
        }
        
        listAdapter = new DirArrayAdapter(getActivity(), currentDir);
        setListAdapter(listAdapter);
    }

	    /**
	     * Tracks which container is visible so setListShown can skip repeated calls; onCreateView
	     * starts it at true, so the first setListShown(false) from onViewCreated really switches
	     * to the progress view.
	     */
	    boolean mListShown;
	    View mListContainer;
	    View mProgressContainer;
	    public ListView mList;
	    /**
	     * Control whether the list is being displayed.  You can make it not
	     * displayed if you are waiting for the initial data to show in it.  During
	     * this time an indeterminant progress indicator will be shown instead.
	     * 
	     * @param shown Whether the list is being displayed.
	     * @param animate Whether the state change should be animated.
	     */
	    public void setListShown(boolean shown, boolean animate) {
	        if (mListShown == shown) {
	            return;
	        }
	        
	        mListShown = shown;
	        if (shown) {
	            if (animate) {
	                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
	                        getActivity(), android.R.anim.fade_out));
	                mListContainer.startAnimation(AnimationUtils.loadAnimation(
	                        getActivity(), android.R.anim.fade_in));
	            }
	            mProgressContainer.setVisibility(View.GONE);
	            mListContainer.setVisibility(View.VISIBLE);
	        } else {
	            if (animate) {
	                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
	                        getActivity(), android.R.anim.fade_in));
	                mListContainer.startAnimation(AnimationUtils.loadAnimation(
	                        getActivity(), android.R.anim.fade_out));
	            }
	            mProgressContainer.setVisibility(View.VISIBLE);
	            // INVISIBLE rather than GONE keeps the list's place in the layout while the
	            // progress view shows.
	            mListContainer.setVisibility(View.INVISIBLE);

	        }
	    }
	    
	    public void setListShown(boolean shown) {
	        setListShown(shown, true);
	    }

	    /**
	     * Like {@link #setListShown(boolean)}, but no animation is used when
	     * transitioning from the previous state.
	     */
	    public void setListShownNoAnimation(boolean shown) {
	        setListShown(shown, false);
	    }

	    
	    /**
	     * Each toolbar button is set up in its own try block, so a missing view or a wrong cast
	     * skips only that button. With mUploadAction true, the share, upload, new-folder, refresh
	     * and exit buttons are hidden; with it false, the two upload-to buttons and the cancel
	     * button are hidden.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {

	    	int INTERNAL_EMPTY_ID = 0x00ff0001;
	        View root = inflater.inflate(R.layout.dir, container, false);
	        
			View tv = root.findViewById(R.id.internalEmpty);
			tv.setId(INTERNAL_EMPTY_ID);
	        mList = (ListView) root.findViewById(android.R.id.list);
	        mListContainer = root.findViewById(R.id.listContainer);
	        mProgressContainer = root.findViewById(R.id.progressContainer);
	        mListShown = true;
			
	        try {
		        ImageButton shareBtn = (ImageButton)root.findViewById(R.id.menu_share);
		        // Sharing the root is not offered: there the button is disabled and hidden.
		        if (!currentDir.equals("")) {
		        	shareBtn.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				// Share, upload and new-folder clicks each check the connection first
		    				// and only show a toast when offline, so the callback is reached only
		    				// while connected.
		    				WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
		    				if (clientlib.isConnected() == false) {
		    					showAlert("Can not share when disconnected.");
		    					return;
		    				}				
		    				callbackMain.showShareDialog();		
		    			}
		    		});
		        }
		        else {
		        	shareBtn.setClickable(false);
			        shareBtn.setEnabled(false);
			        shareBtn.setVisibility(View.GONE);
		        }
		        // Checked after the root test, so upload mode hides the share button in every
		        // folder.
		        if (MainActivity.mThisActivity.mUploadAction == true) {
		        	shareBtn.setClickable(false);
			        shareBtn.setEnabled(false);
			        shareBtn.setVisibility(View.GONE);
		        }
	        }
	        catch (Exception e) {
	        	
	        }
	        try {
		        ImageButton uploadBtn = (ImageButton)root.findViewById(R.id.menu_upload);
		        uploadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		    				WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
		    				if (clientlib.isConnected() == false) {
		    					showAlert("Can not upload when disconnected.");
		    					return;
		    				}				
		    				callbackMain.addFileToCurrentFolder();  					
					}
				});
		        if (MainActivity.mThisActivity.mUploadAction == true) {
		        	uploadBtn.setClickable(false);
			        uploadBtn.setEnabled(false);
			        uploadBtn.setVisibility(View.GONE);
		        }
	        }
	        catch (Exception e) {
	        	
	        }
	        
	        try {
		        ImageButton newf = (ImageButton)root.findViewById(R.id.menu_createfolder);
		        newf.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
		    				WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
		    				if (clientlib.isConnected() == false) {
		    					showAlert("Can not create new folder when disconnected.");
		    					return;
		    				}				
		    				callbackMain.addFolder();  		
		    			}
		        	});
		        if (MainActivity.mThisActivity.mUploadAction == true) {
		        	newf.setClickable(false);
			        newf.setEnabled(false);
			        newf.setVisibility(View.GONE);
		        }
	        }
	        catch (Exception e) {
	        	
	        }
	        try {
	        	ImageButton refbtn= (ImageButton)root.findViewById(R.id.menu_refresh);
	        	refbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callbackMain.refreshCurrentFragment();
				}
	        	});
		        if (MainActivity.mThisActivity.mUploadAction == true) {
		        	refbtn.setClickable(false);
		        	refbtn.setEnabled(false);
		        	refbtn.setVisibility(View.GONE);
		        }
	        }
	        catch (Exception e) {
	        }
	        try {
	        	ImageButton exitBtn= (ImageButton)root.findViewById(R.id.menu_exitt);
	        	exitBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
		            // Asks for confirmation; only "yes" runs ExitIntentLogout, and "no" just
		            // closes the dialog.
		            new AlertDialog.Builder(MainActivity.mThisActivity)
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .setTitle(R.string.exit)
	                    .setMessage(R.string.dirlistfragment_exit_now)
	                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	MainActivity.mThisActivity.ExitIntentLogout();
	                        }
	                    })
	                    .setNegativeButton(R.string.no, null)
	                    .show();
				}
	        	});
		        if (MainActivity.mThisActivity.mUploadAction == true) {
		        	exitBtn.setClickable(false);
		        	exitBtn.setEnabled(false);
		        	exitBtn.setVisibility(View.GONE);
		        }
	        }
	        catch (Exception e) {
	        }
	        try {
	        	Button utbtn= (Button)root.findViewById(R.id.menu_uploadtot);
	        	utbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.FinishUploadIntent();
				}
	        	});
		        if (MainActivity.mThisActivity.mUploadAction == false) {
		        	utbtn.setClickable(false);
		        	utbtn.setEnabled(false);
		        	utbtn.setVisibility(View.GONE);
		        }
		        // The text color is set even when the button is hidden, so it is right if upload
		        // mode makes the button appear.
		        utbtn.setTextColor(Color.WHITE);
	        }
	        catch (Exception e) {
	        }
	        try {
	        	ImageButton uploadToBtn= (ImageButton)root.findViewById(R.id.menu_uploadto);
	        	uploadToBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.FinishUploadIntent();
				}
	        	});
		        if (MainActivity.mThisActivity.mUploadAction == false) {
		        	uploadToBtn.setClickable(false);
		        	uploadToBtn.setEnabled(false);
		        	uploadToBtn.setVisibility(View.GONE);
		        }
	        }
	        catch (Exception e) {
	        }
	        try {
	        	Button cancelBtn= (Button)root.findViewById(R.id.menu_cancel);
	        	cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.mThisActivity.CancelIntent();
				}
	        	});
		        if (MainActivity.mThisActivity.mUploadAction == false) {
		        	cancelBtn.setClickable(false);
		        	cancelBtn.setEnabled(false);
		        	cancelBtn.setVisibility(View.GONE);
		        }
		        
		        cancelBtn.setTextColor(Color.WHITE);
	        }
	        catch (Exception e) {
	        }
	        
	        return root;
	    }
	    
	    
	    @Override
	    public void onAttach(Activity activity) {
	    	Log.i("dir", "onAttach " + currentDir);
		        super.onAttach(activity);

		        try {
		            callbackMain = (MainActivityCallBack) activity;
		        }catch (ClassCastException e) {
		            // Rethrown with the activity's name so the failure says which activity lacks
		            // the interface.
		            throw new ClassCastException(activity.toString() + " must implement MainActivityCallBack");
		        }
		}
	    
	    @Override
	    public void onStart() {
	    	super.onStart();
	    	Log.i("dir", "onStart " + currentDir);
	    }
	    
	    /**
	     * Only tells the adapter its data changed so rows are redrawn; it does not reload the
	     * folder from the server, which is what RefreshDir does.
	     */
	    public void staticRefreshDir() {
	    	{
	    		if (listAdapter != null)
	    			listAdapter.notifyDataSetChanged();
	    	}
	    }
	    
	    @Override
	    public void onResume() {
	    	super.onResume();
	    	Log.i("dir", "onResume " + currentDir);
	    }
	    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	Log.i("dir", "onPause " + currentDir);
	    }
	    
	    @Override
	    public void onStop() {
	    	super.onStop();
	    	// Stopping here keeps the thumbnail task from posting row redraws after the fragment
	    	// is stopped. It blocks the UI thread until the task ends, which can mean waiting for
	    	// a thumbnail download already in progress.
	    	StopAsyncTask();
	    	Log.i("dir", "onStop " + currentDir);
	    }
	    
	    @Override
	    public void onDestroyView() {
	    	super.onDestroyView();
	    	
	    	Log.i("dir", "onDestroyView " + currentDir);
	    }
	    
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	Log.i("dir", "onDestroy " + currentDir);
	    }
	    
	    @Override
	    public void onDetach() {
	    	super.onDetach();
	    	Log.i("dir", "onDetach " + currentDir);
	    }

	    @Override
	    public void onHiddenChanged(boolean hidden) {
	    	super.onHiddenChanged(hidden);
	    	
	    	Log.i("dir", "onHiddenchanged " + currentDir);
	    }
	    
	    
	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	    	super.onViewCreated(view, savedInstanceState);
	    	
	    	Log.i("dir", "onViewCreated " + currentDir);
	    	
	    	// Shows the progress view before the listing is loaded; the list is hidden until
	    	// setListShown(true) is called.
	    	setListShown(false);
	    	RefreshDir();
	    }
	    
	    public void RefreshCurrentDir() {
	    	staticRefreshDir();
	    }
	    
	    
	    /**
	     * Builds the child path from currentDir, for example "docs" and key "a.txt" give
	     * "docs/a.txt", while at the root the key alone is used. Folders are opened through
	     * callbackMain.setCurrentDir. Files are opened through OpenFileFragment when connected,
	     * and only from the local cache when offline.
	     */
	    @Override  
	    public void onListItemClick(ListView l, View v, int position, long id) {
	    	FileNode fn = listAdapter.getItem(position);
	    	
	    	
	    	String newDir;
	    	if (currentDir!= null && currentDir.length() != 0) {
	    		newDir = currentDir + "/" + fn.getKey();
	    	}
	    	else {
	    		newDir = fn.getKey();
	    	}
	    	
	    	if (fn.isIsFolder()) {
		        if (callbackMain != null)
		            callbackMain.setCurrentDir(newDir);
	    	}
	    	else {
	    		WcfClientLibStorage clientlib = MainActivity.mThisActivity.getMainApplication().getClient();
	    		if (clientlib.isConnected() == true) {
		    		if (callbackMain != null) {
		    			callbackMain.OpenFileFragment(newDir, fn.Size);
		    		}
	    		}
	    		else {
	    			// disconnected mode: open the locally cached copy if there is one
	    			if (fn.fileinCache == false) {
	    				// No cached copy, so offline there is nothing to open and only a toast is
	    				// shown.
	    				showAlert(this.getActivity().getString(R.string.disconnected_mode_and_file_does_not_exist_locally));
	    			}
	    			else {
	    				try {
	    					String localFilePath = WcfClientLibStorage.getLocalFilePathByCloudFullPath(fn.cloudFullPath);
		    				File localFile = new File(localFilePath);
		    				// If the cache flag is set but the local file is gone, nothing happens
		    				// and no message is shown.
		    				if (localFile.exists() == true) {
		    					FileOpenInManager.OpenInAction(fn.cloudFullPath, fn);
		    					openLocalFile(localFile, fn.toString());
		    				}
	    				}
	    				catch (Exception e) {
	    					showAlert(e.getLocalizedMessage());
	    				}
	    			}
	    			return;
	    		}	    		
	    	}
	    }
	    
	    /**
	     * The MIME type is looked up three ways in turn: MimeTypeMap by the file's extension, then
	     * URLConnection guessing from the file URI, then MainActivity.GetMimeType on the display
	     * name. The null-safe lookups reach the last one only when the first two find nothing.
	     */
	    protected void openLocalFile(File file, String fileName) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				
				String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
				String mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);	
				if (mimeType == null) {			
					mimeType = java.net.URLConnection.guessContentTypeFromName(Uri.fromFile(file).toString());
					if (mimeType == null){
						mimeType = MainActivity.GetMimeType(fileName);
					}
				}
				intent.setDataAndType(Uri.fromFile(file),mimeType);
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException e) {
				// No installed app handles the type, so the file stays on disk and only a toast is
				// shown.
				showAlert("file downloaded, but no application to view it");
			}
	    }
	    

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Stored under the same "currentDir" key that onCreate reads back.
			outState.putString("currentDir", currentDir);
		}
		
		public void RefreshDir() {    
			// A new task is started on each call and is given this fragment.
			DirAsyncTask dirTask = new DirAsyncTask();
			dirTask.execute(this);
			Log.d("DirArray", "DirFragment just start async execute");		    	
		}
		
		public void showAlert(Result r) {
			if(r.getReason() != null) {
				// Uses the view's context, so it needs the fragment's view to exist; a null reason
				// shows nothing.
				Toast t = Toast.makeText(this.getView().getContext(), r.getReason(), Toast.LENGTH_SHORT);
				t.show();
			}		
		}
		
		public void showAlert(String msg) {
			if(msg != null) {
				Toast t = Toast.makeText(this.getView().getContext(), msg, Toast.LENGTH_SHORT);
				t.show();
			}		
		}
		
		private ProgressDialog progressBar;
		
		public void reportProgress(long currentSize, long totalSize){
			if(progressBar != null) {
				if(totalSize != 0) {
					// Multiplies before dividing so small ratios are not truncated to zero, for
					// example 512 of 2048 gives 25. The result is capped at 100, and a zero total
					// is skipped above so there is no division by zero.
					int progress = (int) ((currentSize * 100) / totalSize);
					if(progress > 100)
						progress = 100;
					progressBar.setMessage(this.getActivity().getString(R.string.please_wait) + " (" + progress + "%)");
				}
			}
		}

		/**
		 * Its volatile mStarted and mDone flags are written on the background thread and polled by
		 * StopAsyncTask on the UI thread. mList is the list view whose visible rows get redrawn.
		 */
		public class ThumbAsyncTask extends AsyncTask<DirArrayAdapter, Integer, DirArrayAdapter> {
			public volatile boolean mDone=false;
			public volatile boolean mStarted=false;
			ListView mList;
			public ThumbAsyncTask(ListView List) {
				mList = List;
			}
			
			
			@Override
			protected void onPreExecute() {
			}

			@Override  
			protected DirArrayAdapter doInBackground(final DirArrayAdapter... fad) {
				mStarted = true;
				DirArrayAdapter f = fad[0];

				try {
					String Uri = MainActivity.mThisActivity.getMainApplication().getClient().UserEndPoint;
					int index = Uri.indexOf("/namespace");
					Uri = Uri.substring(0, index);
					Uri = Uri + "/storage/thumb.dn?w=64&f=";
					for (int i = 0; i < f.getCount(); i++) {
						if (isCancelled() == true)
							break;
						FileNode fn = f.getItem(i);
						// Every entry is classified, not only pictures, so mFileClass is filled in
						// for the whole listing as far as the loop gets.
						fn.mFileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
						// only pictures get a thumbnail
						if (fn.mFileClass == R.drawable.filepic) {
							if (isCancelled() == true)
								break;

							Log.d("DirArray", "Working on Thumbnail " + fn.Key);
							// An entry that already has a bitmap is neither fetched again nor read
							// from the cache.
							if (fn.mTB == null) {
								String u = Uri;
								String ImageKey;
								// The path sent is the key at the root, or "dir/key" in a folder.
								// '+' becomes ':' and '#' becomes '|' before URL encoding, for
								// example "docs/a+b.jpg" is sent as "docs%2Fa%3Ab.jpg".
								if ("".equals(f.mDir)) {
									u = u + URLEncoder
											.encode(fn.Key.replace('+', ':').replace('#', '|'), "UTF-8");
									ImageKey = fn.Key;
								} else {
									String p = f.mDir + "/" + fn.Key;
									ImageKey = p;
									u = u + URLEncoder
											.encode(p.replace('+', ':').replace('#', '|'), "UTF-8");
								}

								// The cache key is the path plus the ETag, so an entry with a
								// different ETag misses the cache and is downloaded again.
								fn.mTB = MainActivity.mThisActivity.GetCachedBitmap(ImageKey + fn.ETag);

								if (fn.mTB == null) {
									try {
										InputStream in;
										WcfClientLibStorage libclient = MainActivity.mThisActivity.getMainApplication()
												.getClient();
										// Offline, nothing is downloaded and the entry keeps a
										// null bitmap unless the cache had one.
										if (libclient.isConnected()) {
											URL url = new URL(u);
											HttpURLConnection req = WcfClientLibBase.getHttpConnection(url);
											req.setRequestMethod("GET");
											req.setRequestProperty("x-glad-token", MainActivity.mThisActivity
													.getMainApplication().getClient().x_glad_token);
											in = req.getInputStream();
											fn.mTB = BitmapFactory.decodeStream(in);
											in.close();
											// Only a bitmap that decoded is cached; data that
											// cannot be decoded leaves mTB null, so it is tried
											// again on a later run.
											if (fn.mTB != null) {
												MainActivity.mThisActivity.CachedBitmap(ImageKey + fn.ETag, fn.mTB);
											}
										}
									} catch (Exception e) {
									}
								}
							}
							// A redraw is posted for every picture entry reached, whether or not a
							// bitmap was found.
							if (isCancelled() == true)
								break;
							else {
								// redraw the row if it is currently visible
								final int row = i;
								// Views may only be touched on the UI thread, so the row redraw is
								// posted there.
								MainActivity.mThisActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										   try {
								                int iFirst = mList.getFirstVisiblePosition();
								                int iLast = mList.getLastVisiblePosition();
								                // Only rows on screen are redrawn, and the child
								                // index is relative to the first visible row. For
								                // example, a first visible row of 10 and a row of 12
								                // give child 2.
								                if (row >= iFirst && row <= iLast) {
								                    View view = mList.getChildAt(row - iFirst);
								                    Log.d("DirArray", "Thumbnail runOnUiThread getView row="+row+"iFirst="+iFirst+"iLast="+iLast); 
								                    // Passing the existing row view to the adapter's
								                    // getView rebinds that view in place with the new
								                    // thumbnail.
								                    mList.getAdapter().getView(row, view, mList);
								                }
								        } catch (Exception e) {
								        	Log.d("DirListFragment", "Ex-1:"+e.getMessage()); 
								        }
									}
								});
							}
						}
					}
				} catch (Exception e) {
					Log.d("DirListFragment", "Ex:"+e.getMessage());
				}
				// Set here as well as in onPostExecute because a cancelled task does not run
				// onPostExecute, and StopAsyncTask's wait ends only when it sees this flag.
				mDone = true;
				return fad[0];
			}

			@Override
			protected void onPostExecute(DirArrayAdapter f) {
				mDone = true;
			}

		} // ThumbAsyncTask
}
