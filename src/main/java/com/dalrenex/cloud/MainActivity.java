/*
 * Acts as the main screen of a cloud storage client. It reads device and battery details into
 * static fields and checks the launching intent to see whether it was opened to upload a shared
 * file. It then either restores a saved session or shows a login dialog. After login,
 * OnLoginSuccess sets up a ViewPager whose pages follow a current cloud path, where a path ending
 * in "_***" plus a size marks a file page. Menu items and callbacks open dialogs that start async
 * tasks for folders, sharing, deleting, renaming and uploads, and the result handlers move to the
 * parent path and refresh. A bound Messenger sends folder-change and sync messages to
 * DropFolderService, and icons are cached in memory and as PNG files behind one lock.
 */
package com.dalrenex.cloud;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends FragmentActivity implements ChoseFileCallBack, MainActivityCallBack
{
	/**
	 * Set in onCreate from the application context; public and static, so it can be read without
	 * an activity reference.
	 */
	public static String PACKAGE_NAME;
	public static int DeviceHeight;
    public static int DeviceWidth;
    /**
     * Certificate pin lines from the raw certpin resource, filled by LoadCertPinning; stays null
     * when the resource gives no line longer than 80 characters.
     */
    public static List<String> m_certpins = null;

    public static boolean androidIsCharging = false;
    public static boolean androidUsbCharging = false;
    public static boolean androidAcCharging = false;
    /**
     * Holds 50 until the first battery reading; after that it is the raw EXTRA_LEVEL value, not
     * divided by EXTRA_SCALE.
     */
    public static int androidBatteryLevel = 50;
    
    /**
     * True when the activity was started by a send or other non-main intent to upload mUploadFile;
     * CancelIntent and OnFinishUploadIntent reset it.
     */
    public boolean mUploadAction = false;
    public String mUploadFile = "";
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Starts at -1 so the first selected page, at any position, counts as a forward move in
     * onPageSelected.
     */
    int m_LastPageSelected = -1;
    /**
     * Guards every access to mBmpMap in GetCachedBitmap and CachedBitmap; CachedBitmap also holds
     * it while writing the PNG file.
     */
    ReentrantLock mlock = new ReentrantLock();
    private Map<String, Bitmap> mBmpMap = new HashMap<String, Bitmap>();
    /**
     * Cloud file path recorded by UploadToFile, so the later REQUEST_UPDATE_FILE choice is
     * uploaded over that file.
     */
    private String mCurrentFile = null; 
    /**
     * Set by PingAsyncTask from the PingMobile result; it stays false until a ping succeeds, and
     * while it is false ShareEx falls back to the plain share dialog.
     */
    public boolean MobileJSExist = false;
    
    public static long remoteWipeSleepingTime = 10000;
    public static long remoteWipeExtraLongSleepingTime = 3600000;
    
    public static String versionString = "";
    public static String macAddress = "";
    public static String phoneNumber = "";
    public static String productName = "";
    public static String configStore = "";
    public static String accesspoint = "";
    
    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without subscribing, so this reads the current state once.
     */
    public void getBatteryStatus() {
	    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    Intent intentBatt = registerReceiver(null, ifilter);
	    updateBatteryStatus(intentBatt);
	}
    
    /**
     * Charging counts both CHARGING and FULL, and a missing extra yields -1 and so false. If the
     * intent is null, the exception is swallowed and all four statics keep their earlier values.
     */
    public void updateBatteryStatus(Intent intent) {
        try {
        	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        	androidIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
        	                    status == BatteryManager.BATTERY_STATUS_FULL;

        	// How are we charging?
        	int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        	androidUsbCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        	androidAcCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        	
        	Log.d("Power", "androidIsCharging " + androidIsCharging);
        	Log.d("Power", "androidUsbCharging " + androidUsbCharging);
        	Log.d("Power", "androidAcCharging " + androidAcCharging);

        	// Raw level with a default of 0. On a device whose EXTRA_SCALE is 100 this is a
        	// percentage, so 73 means 73%.
        	int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        	androidBatteryLevel = level;
        	Log.d("Power", "androidLevel = " + level);
        } 
        catch (Exception ex) {
        }
	}
    
    /**
     * Static handle to the most recently created instance; PingAsyncTask polls it to reach the
     * application client.
     */
    public static MainActivity mThisActivity = null;
	/**
	 * Order matters here: the dialog theme for upload mode is set before super.onCreate and
	 * setContentView, because a theme must be applied before views are inflated. The session check
	 * at the end either builds a client from the stored endpoint and token and goes straight to
	 * OnLoginSuccess, or shows LoginFragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		SetStrictMode();
		LoadCertPinning();
		getBatteryStatus();
		try 
		{
	        PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        versionString = packageInfo.versionName;
	    } 
		catch (Exception e) 
		{
	    }
		try
		{
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
	        WifiInfo wInfo = wifiManager.getConnectionInfo();
	        macAddress = wInfo.getMacAddress();
		}
		catch (Exception ex)
		{			
		}
		
		try
		{
			// This ping runs on the thread pool and waits in the background, polling once a
			// second, until a client exists, so it also covers the path through the login dialog.
			PingAsyncTask pingMobileJS = new PingAsyncTask();
	        pingMobileJS.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
		}
		catch (Exception ex)
		{			
		}
		try
		{
			TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = tMgr.getLine1Number();
		}
		catch (Exception ex)
		{			
		}
		
		// ACTION_MAIN is a normal launch. ACTION_SEND resolves EXTRA_STREAM through the media
		// store DATA column, and any other action takes the path of the intent's data URI. A path
		// inside the app's own data directory throws, and the catch clears both upload fields so
		// the activity opens as a normal launch.
		String Action = getIntent().getAction();
		if (Action != null)
		{
			try
			{
				if (Action.equalsIgnoreCase(Intent.ACTION_SEND))
				{  
					mUploadAction = true;  
					Uri uri = (Uri) getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
					mUploadFile = getRealPathFromURI(uri);
					if (isInAppDataDir(mUploadFile))
						throw new SecurityException("Path not allowed for upload");
					 setTheme(android.R.style.Theme_Dialog);
				}
				else if (Action.equalsIgnoreCase(Intent.ACTION_MAIN))
				{
				}
				else
				{
					mUploadAction = true;
					mUploadFile = getIntent().getData().getPath();
					if (isInAppDataDir(mUploadFile))
						throw new SecurityException("Path not allowed for upload");
					 setTheme(android.R.style.Theme_Dialog);
				}
			}
			catch (Exception ex)
			{
				mUploadAction = false;
				mUploadFile = null;
			}
		}
		// These three resource strings are copied into statics before any settings are read.
		productName = getResources().getString(R.string.productname);
		configStore = getResources().getString(R.string.configstore);
		accesspoint = getResources().getString(R.string.accesspoint);
		
		// Assigned before any client is created, so the background ping can find this activity.
		mThisActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		PACKAGE_NAME = getApplicationContext().getPackageName();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        DeviceHeight = displaymetrics.heightPixels;
        DeviceWidth = displaymetrics.widthPixels;
        
		// Starts and binds DropFolderService; mService becomes usable only after
		// onServiceConnected runs.
		doBindService();
		
		// The title defaults to the stored ProductName, and in upload mode the upload-to string is
		// put in front of it, or of the built-in name when no ProductName is stored.
		GladSettings gs = new GladSettings();
        String p = gs.GetSetting("ProductName");
		String UserEndPoint = gs.GetSetting("lendpoint");
		String Token = gs.GetSetting("ltoken");
        gs.Close();
        if (p != null)
        	this.setTitle(p);
		
        if (mUploadAction)
        {
			if (p != null)
			{
				this.setTitle(getString(R.string.mainactivity_upload_to) + " " + p);
			}
			else
			{
				this.setTitle(getString(R.string.mainactivity_upload_to) + " Dalrenex Cloud");
			}	
        }
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));        
        // Both lendpoint and ltoken must be present to skip login; signoutAndRestart deletes only
        // ltoken, which is enough to bring the login dialog back on the next start.
        if (UserEndPoint != null && Token != null)
		{
			WcfClientLibStorage Client = new WcfClientLibStorage(this, Token, null);
			Client.updateUserEndPoint(UserEndPoint);
			getMainApplication().setClient(Client);
			OnLoginSuccess();
		}
		else
		{
			FragmentManager fm = getSupportFragmentManager();
			LoginFragment loginDialog = new LoginFragment();
			loginDialog.show(fm, "fragment_edit_name");
		}
	}

	
	/**
	 * Creates the pager adapter only after login, so no page exists before a client has been set.
	 * It also starts a second ping on the serial executor. On the first run it creates the local
	 * sync folder and attaches it.
	 */
	public void OnLoginSuccess()
	{
		try
		{
			PingAsyncTask pingMobileJS = new PingAsyncTask();
	        pingMobileJS.execute(new String[]{""});
		}
		catch (Exception ex)
		{			
		}
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			// Records the new position; only a move to a lower position calls getFragment for it.
			@Override
			public void onPageSelected(int position) 
			{
				int lastLastPage = m_LastPageSelected;
				m_LastPageSelected = position;
				if (position >= lastLastPage)
				{
					
				}
				else
				{
					mSectionsPagerAdapter.getFragment(position);
				}
			}
			
		});
		
		try
		{
			// LocalHostId is generated once as a random UUID and stored, so every later attach
			// sends the same id.
			GladSettings gs = new GladSettings();
	        String LocalId = gs.GetSetting("LocalHostId");
	        if (LocalId == null)
	        {
	        	UUID u = UUID.randomUUID();
	        	LocalId = u.toString();
	        	gs.SetSettings("LocalHostId", LocalId);
	        }

	        // The folder name suffix defaults to " (Android)" and becomes " (" + Build.MODEL + ")"
	        // when the model can be read.
	        String localhostname = " (Android)";
	        try
	        {
	        	String n = Build.MODEL;
	        	localhostname = " (" + n + ")";
	        }
	        catch (Exception ex)
	        {
	        }
	        
	        String prod = gs.GetSetting("ProductName");
	        if (prod == null)
	        	prod = "Dalrenex Cloud";
	        // The local folder is external storage plus the product name, or "Dalrenex Cloud" when
	        // none is stored. It is attached only when the folder did not exist yet, so later
	        // logins do not attach it again.
	        String Folder = Environment.getExternalStorageDirectory() + "/" + prod; 
	        File f = new File(Folder);
	        if (!f.exists())
	        {
	        	f.mkdirs();
	        	String Name = "My Files" + localhostname;
	        	
	        	WcfClientLibStorage client = this.getMainApplication().getClient();
		    	AttachAsyncTask aat = new AttachAsyncTask(client, null);
		    	// The arguments are the display name, the local folder and the host id, for
		    	// example "My Files (" + model + ")", the folder path and the stored UUID.
		    	aat.execute(new String[]{Name, Folder, LocalId});
	        }
	        
	        gs.Close();
		}
		catch (Exception ex)
		{
		}
	}
	@Override
	public MainApplication getMainApplication()
	{
		return (MainApplication)getApplicationContext();
	}
	/**
	 * Reports RESULT_CANCELED with an empty intent to the launching activity and then closes.
	 */
	public void CancelIntent()
	{
		Intent itn = new Intent();
		mUploadAction = false;
		setResult(RESULT_CANCELED, itn);
		finish();
	}
	
	public void ExitIntentLogout()
	{
		signoutAndRestart();
	}
	
	/**
	 * Uploads mUploadFile into the current cloud directory through the same path as a single
	 * chosen file.
	 */
	public void FinishUploadIntent()
	{
		OnFileChosedAddFileToFolder(mUploadFile);
	}
	
	/**
	 * setResult is called before finish so that the result is delivered to the launching activity.
	 */
	public void OnFinishUploadIntent()
	{
		Intent itn = new Intent();
		setResult(RESULT_OK, itn);
		finish();
		mUploadAction = false;
	}
	/**
	 * Null messages are ignored, so callers can pass exception text straight through.
	 */
	public void showAlert(String msg)
	{
		if (msg != null)
		{
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * File pages, whose path contains "_***", cannot be refreshed. For a directory, it deletes the
	 * setting stored under user id + "/" + dir (for example "42/docs", or "42/" at the root) and
	 * notifies the adapter. It then finds the page for that directory again, hides its list and
	 * calls RefreshDir.
	 */
	@Override
	public void refreshCurrentFragment() {
		try
		{
			int currentI = this.mViewPager.getCurrentItem();
			DirListFragment dirFrag = this.mSectionsPagerAdapter.getFragment(currentI);
			if (dirFrag != null)
			{
				String curdir = dirFrag.currentDir;
				if (curdir != null && -1 != curdir.lastIndexOf("_***"))
				{
					this.showAlert("Can't refresh on a file page");
					return;
				}
				try
				{
					GladSettings gs = new GladSettings();
					gs.DelSettings(getMainApplication().getClient().UserId + "/" + curdir);
					gs.Close();
				}
				catch (Exception ex)
				{
				}
				
				mSectionsPagerAdapter.notifyDataSetChanged();
				int Pos = SectionsPagerAdapter.getCurrentPosition(curdir);
				DirListFragment f = mSectionsPagerAdapter.getFragment(Pos);
				if (f != null)
				{
					try
					{
						f.setListShown(false);
						f.RefreshDir();
					}
					catch (Exception ex)
					{
						
					}
				}
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Looks in memory first, then decodes iconcache/<key>.png under the config root, with each '/'
	 * in the key replaced by '_', so "docs/a.jpg" becomes "docs_a.jpg.png". A decoded file is
	 * added to the memory map. The lock is held only for map access, not while decoding, and null
	 * is returned when neither cache has the key.
	 */
	public Bitmap GetCachedBitmap(String key)
	{
		Bitmap b = null;
		mlock.lock();
		try
		{
			b = mBmpMap.get(key);
		}
		catch (Exception ex)
		{
			
		}
		finally
		{
			mlock.unlock();
		}
		
		if (b == null)
		{
			try
			{
				String path = GladSettings.GetConfigRoot() + "/iconcache";
				b = BitmapFactory.decodeFile(path+"/"+key.replace('/', '_') + ".png");
				if (b != null)
				{
					mlock.lock();
					try
					{
						mBmpMap.put(key, b);
					}
					catch (Exception ex)
					{
						
					}
					finally
					{
						mlock.unlock();
					}
				}
			}
			catch (Exception ex)
			{
				
			}
		}
		return b;
	}
	
	/**
	 * Always stores the bitmap in memory, but writes the PNG only when createNewFile succeeds, so
	 * an existing icon file is never overwritten. The lock is held through the disk write. The
	 * quality value 100 has no effect for PNG, which is lossless.
	 */
	public void CachedBitmap(String key, Bitmap b)
	{
		mlock.lock();
		try
		{
			mBmpMap.put(key, b);
			String path = GladSettings.GetConfigRoot() + "/iconcache";
			File f = new File(path);
			if (!f.exists())
				f.mkdirs();
			
			path = path + "/" + key.replace('/', '_') + ".png";
			File f1 = new File(path);
			if (f1.createNewFile())
			{
				FileOutputStream fOut = new FileOutputStream(f1);
				boolean saved = false;
				try
				{
					saved = b.compress(Bitmap.CompressFormat.PNG,100, fOut);
				}
				finally
				{
					// An icon that was not written leaves no empty file to stand in its place.
					fOut.close();
					if (!saved)
						f1.delete();
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		finally
		{
			mlock.unlock();
		}
	}
	
	@Override
	public void OpenFileFragment(String file, long Size) 
	{
		// File pages are addressed as the file path plus "_***" and its size
		setCurrentDir(file + "_***" + Size);
	}
	/**
	 * An empty dir means the root page, which restores the product-name title and the upload
	 * prefix. The adapter gets the new path before getCurrentPosition is looked up, and the pager
	 * then moves to that position.
	 */
	@Override
	public void setCurrentDir(String dir)
	{
		if (dir == "")
		{
			GladSettings gs = new GladSettings();
			String p = gs.GetSetting("ProductName");
			gs.Close();
			if (p != null)
				this.setTitle(p);
			
			if (mUploadAction)
			{
				if (p != null)
				{
					this.setTitle(getString(R.string.mainactivity_upload_to) + " " + p);
				}
				else
				{
					this.setTitle(getString(R.string.mainactivity_upload_to) + " Dalrenex Cloud");
				}
			}
		}
		
		mSectionsPagerAdapter.setCurrentDir(dir);
		int pos = SectionsPagerAdapter.getCurrentPosition(dir);
		mViewPager.setCurrentItem(pos);
	}

	/**
	 * Same title handling as setCurrentDir, but it calls the adapter's no-refresh variant and
	 * notifies the adapter after moving the pager; onBackPressed uses it to step up one level.
	 */
	public void setCurrentDirNoRefresh(String dir)
	{
		if (dir == "")
		{
			GladSettings gs = new GladSettings();
			String p = gs.GetSetting("ProductName");
			gs.Close();
			if (p != null)
				this.setTitle(p);
			
			if (mUploadAction)
			{
				if (p != null)
				{
					this.setTitle(getString(R.string.mainactivity_upload_to) + " " + p);
				}
				else
				{
					this.setTitle(getString(R.string.mainactivity_upload_to) + " Dalrenex Cloud");
				}
			}
		}
		
		mSectionsPagerAdapter.setCurrentDirNoRefresh(dir);
		mViewPager.setCurrentItem(SectionsPagerAdapter.getCurrentPosition(dir));
		mSectionsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_main, menu);	
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{ 
		mViewPager.getCurrentItem();
		return super.onPrepareOptionsMenu(menu); 
	}

	/**
	 * Plain message dialog whose OK button only dismisses it; it is also cancelable with back.
	 */
	public void msbox(String title, String message)
	{
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	@Override
	public void programShowOptionsMenu() {
		openOptionsMenu();
	}
	
	/**
	 * Settings live in the private "dalrenex" preferences under iscustom and customurl. The URL
	 * field is filled only when custom mode is on. OK saves the toggle state and the field text,
	 * and commit writes them synchronously.
	 */
	public void showSettingsDialog()
	{
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.customurl, null);
		SharedPreferences prefs = this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			Boolean prefIsCustom = prefs.getBoolean("iscustom", false);
			String prefCustomUrl = prefs.getString("customurl", "");
			ToggleButton btn = (ToggleButton)textEntryView.findViewById(R.id.toggleButtonCustom);
			if (btn != null)
				btn.setChecked(prefIsCustom);
			if (prefIsCustom)
			{
				EditText txtAccessPoint = (EditText)textEntryView.findViewById(R.id.editTextAccessPoint);
				if (prefCustomUrl != null && txtAccessPoint != null)
					txtAccessPoint.setText(prefCustomUrl);
			}
		}
		
		AlertDialog settingDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.menu_settings)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		
			SharedPreferences prefs = MainActivity.this.getSharedPreferences(
					"dalrenex", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				{
					ToggleButton btn = (ToggleButton)textEntryView.findViewById(R.id.toggleButtonCustom);
					if (btn != null)
					{
						// The URL is saved only when the toggle view is found, but commit still
						// runs either way.
						editor.putBoolean("iscustom", btn.isChecked());

						EditText txtAccessPoint = (EditText)textEntryView.findViewById(R.id.editTextAccessPoint);
						if (txtAccessPoint != null)
						{
							editor.putString("customurl", txtAccessPoint.getText().toString());
						}
					}
					editor.commit();
				}
			}
		}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		})
		.create();
		settingDlg.show();

	}
	
	/**
	 * The folder name field reuses the id editTextAccessPoint in the create_folder layout. At the
	 * root the name itself is the path; otherwise it is appended to the current directory, so
	 * "docs" and "new" give "docs/new".
	 */
	public void showCreateFolderDialog()
	{
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.create_folder, null);
		
		AlertDialog folderDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.menu_createfolder)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		
			EditText txtFolderName = (EditText)textEntryView.findViewById(R.id.editTextAccessPoint);
			if (txtFolderName != null)
			{
				String path = txtFolderName.getText().toString();
				
				String curdir = mSectionsPagerAdapter.getCurrentDir();
				if (curdir == null || curdir.equals(""))
				{
					
				}
				else
				{
					path = curdir + "/" + txtFolderName.getText().toString();
				}
				
				MDAsyncTask md = new MDAsyncTask(getMainApplication().getClient());
				md.execute(new String[]{path});
			}
		}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		})
		.create();
		folderDlg.show();

	}
	
	/**
	 * Shares the current directory with the entered email address, and both the email and the days
	 * field must be filled. On a file page the containing folder is shared instead.
	 */
	@Override
	public void showShareDialog()
	{
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.share, null);
		
		AlertDialog shareDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.share)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {

			EditText txtEmail = (EditText)textEntryView.findViewById(R.id.editTextAccessPoint);
			EditText Days = (EditText)textEntryView.findViewById(R.id.editText1);
			CheckBox cb = (CheckBox)textEntryView.findViewById(R.id.fullctrl);
			
			if (txtEmail.getText().toString().length() == 0)
			{
				msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_email_is_required));
			}
			else if (Days.getText().toString().length() == 0)
			{
				msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_expiration_days_is_required));
			}
			else
			{
				// Expiration is passed in minutes
				long d = Long.parseLong(Days.getText().toString());
				// For example, 7 days becomes 7 × 24 × 60 = 10080 minutes.
				d = d * 24 * 60;
				
				String Path = mSectionsPagerAdapter.getCurrentDir();
				// On a file page, the share target is the folder that contains the file. For
				// example, "docs/report.pdf_***1234" becomes "docs", and "a.txt_***5" the root "".
				if (Path.lastIndexOf("_***") != -1)
				{
					int ind = Path.lastIndexOf('/');
					Path= ind < 0 ? "" : Path.substring(0, ind);
				}
				// Passes size 0 and true as the last argument, where Share passes the file's size
				// and false.
				ShareAsyncTask ssT = new ShareAsyncTask(getMainApplication().getClient(), Path, 0, cb.isChecked(), d, true);
				ssT.execute(new String[]{txtEmail.getText().toString()});
			}
		}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		})
		.create();
		shareDlg.show();

	}
	
	/**
	 * Null or empty input does nothing. The cloud name is the part after the last '/', so
	 * "/sdcard/x/photo.jpg" gives "photo.jpg". That name is placed under the current cloud
	 * directory, giving "docs/photo.jpg", or just "photo.jpg" at the root.
	 */
	private void OnFileChosedAddFileToFolder(String chosenFile)
	{
		if (chosenFile == null)
			return;
		if (chosenFile.length() == 0)
			return;
		
		FileUploadTask ut = new FileUploadTask();
		ut.mActivity = this;
		ut.mToken = getMainApplication().getClient().x_glad_token;
		
		int index = chosenFile.lastIndexOf('/');
		String Name = null;
		if (index < 0)
			Name = chosenFile;
		else
			Name = chosenFile.substring(index + 1);
		
		String CloudPath = mSectionsPagerAdapter.getCurrentDir();
		if (CloudPath == null || CloudPath.equals(""))
		{
			CloudPath = Name;
		}
		else
		{
			CloudPath = CloudPath + "/" + Name;
		}
		ut.mAltPath = CloudPath;
		
		// The upload URL is the endpoint cut before "/namespace" plus "/storage/proxiedupload.up",
		// so "h/api/namespace/s" gives "h/api/storage/proxiedupload.up". The endpoint must contain
		// "/namespace"; otherwise indexOf gives -1 and substring throws.
		String Uri = getMainApplication().getClient().UserEndPoint;
		index = Uri.indexOf("/namespace");
		Uri = Uri.substring(0, index);
		Uri = Uri + "/storage/proxiedupload.up";
		ut.mUrl = Uri;
		ut.execute(new String[]{chosenFile});
	}
	
	/**
	 * The upload target is mCurrentFile from UploadToFile, so that call must come first. The
	 * chosen local file's own name is not used for the cloud path.
	 */
	private void OnFileChosedUpdateFile(String chosenFile)
	{
		FileUploadTask ut = new FileUploadTask();
		ut.mActivity = this;
		ut.mToken = getMainApplication().getClient().x_glad_token;
		ut.mAltPath = mCurrentFile;
		
		String Uri = getMainApplication().getClient().UserEndPoint;
		int index = Uri.indexOf("/namespace");
		Uri = Uri.substring(0, index);
		Uri = Uri + "/storage/proxiedupload.up";
		ut.mUrl = Uri;
		ut.execute(new String[]{chosenFile});
	}
	
	/**
	 * Dispatches by request code; unknown codes are ignored.
	 */
	@Override
	public void OnFileChosed(int RequestCode, String chosenFile)
	{
		switch (RequestCode)
		{
		case REQUEST_ADDFILE_TO_FOLDER:
			OnFileChosedAddFileToFolder(chosenFile);
			break;
		
		case REQUEST_UPDATE_FILE:
			OnFileChosedUpdateFile(chosenFile);
			break;
		
		default:
			break;
		}
	}
	
	/**
	 * Only REQUEST_ADDFILE_TO_FOLDER is handled. Each FileNode's OrigKey is the local path and
	 * gets the same name and cloud-path rule as a single upload. The whole list is passed to
	 * FileMultiUploadTask as one array element.
	 */
	@Override
	public void OnFilesChosed(int RequestCode, ArrayList<FileNode> files)
	{
		if (RequestCode == REQUEST_ADDFILE_TO_FOLDER)
		{
			ArrayList<UploadItem> list = new ArrayList<UploadItem>();
			for (int i=0; i<files.size(); i++)
			{
				UploadItem item = new UploadItem();
				String FilePath = files.get(i).OrigKey;
				
				int index = FilePath.lastIndexOf('/');
				String Name = null;
				if (index < 0)
					Name = FilePath;
				else
					Name = FilePath.substring(index + 1);
				
				String CloudPath = mSectionsPagerAdapter.getCurrentDir();
				if (CloudPath == null || CloudPath.equals(""))
				{
					CloudPath = Name;
				}
				else
				{
					CloudPath = CloudPath + "/" + Name;
				}
				
				item.CloudFilePath = CloudPath;
				item.LocalFilePath = FilePath;
				
				list.add(item);
			}
			
			FileMultiUploadTask ut = new FileMultiUploadTask();
			ut.mActivity = this;
			ut.mToken = getMainApplication().getClient().x_glad_token;
			
			
			String Uri = getMainApplication().getClient().UserEndPoint;
			int index = Uri.indexOf("/namespace");
			Uri = Uri.substring(0, index);
			Uri = Uri + "/storage/proxiedupload.up";
			ut.mUrl = Uri;
			ut.execute(new ArrayList[]{list});
		}
	}
	
	/**
	 * Passes this activity as the callback with REQUEST_ADDFILE_TO_FOLDER, the code that
	 * OnFileChosed and OnFilesChosed handle.
	 */
	@Override
	public void addFileToCurrentFolder()
	{		
		FragmentManager fm = getSupportFragmentManager();
		ChoseFileUploadDlg chose = new ChoseFileUploadDlg();
		chose.ChoseFile(this, fm, this, REQUEST_ADDFILE_TO_FOLDER, getString(R.string.mainactivity_select_file_to_upload));
	}
	
	@Override
	public void addFolder()
	{
		showCreateFolderDialog();
	}
	
	/**
	 * Known items return false after being handled, and menu_upload does nothing. Any other id is
	 * shown as a number in a toast and returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		String sid = "" + item.getItemId();
		if (item.getItemId() == R.id.menu_refresh)
		{
			refreshCurrentFragment();
		}
		else if (item.getItemId() == R.id.menu_upload)
		{
		}	
		else if (item.getItemId() == R.id.menu_signout)
		{
			signoutAndRestart();
		}
		else if (item.getItemId() == R.id.menu_settings)
		{
			showSettingsDialog();
		}	
		else if (item.getItemId() == R.id.menu_share)
		{
			showShareDialog();
		}	
		else if (item.getItemId() == R.id.menu_createfolder)
		{
			showCreateFolderDialog();
		}	
		else if (item.getItemId() == R.id.menu_attach)
		{
			FragmentManager fm = getSupportFragmentManager();
	      	AttachedFolders af = new AttachedFolders();
			af.manage(fm, this);
		}
		else if (item.getItemId() == R.id.menu_taskman)
		{
			FragmentManager fm = getSupportFragmentManager();
	      	TaskManagerUI taskManager = new TaskManagerUI();
			taskManager.manage(fm, this);
		}
		else if (item.getItemId() == R.id.menu_offline)
		{
			FragmentManager fm = getSupportFragmentManager();
	      	OfflineItemsDlgFragment offlineDlg = new OfflineItemsDlgFragment();
	      	offlineDlg.setCancelable(false);
			offlineDlg.manage(fm, this);
		}
		else
		{
			Toast toast = Toast.makeText(this, "id = " + sid, Toast.LENGTH_SHORT);
			toast.show();
			return true;
		}
		
		return false;
	}

	/**
	 * Logout runs asynchronously with the current client, but the token is removed at once so the
	 * next start shows login. The saved username is blanked and the activity finishes.
	 */
	private void signoutAndRestart()
	{
		GladSettings gs = new GladSettings();
		WcfClientLibStorage client = getMainApplication().getClient();
		if (client != null)
		{
			LogoutAsyncTask lt = new LogoutAsyncTask();
			lt.execute(new WcfClientLibStorage[]{client});	
		}
		gs.DelSettings("ltoken");
		gs.Close();
		
		try
		{
			SharedPreferences prefs = this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				{
					editor.putString("username", "");
					editor.commit();
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		
		finish();
	}

	/**
	 * Request codes given to the file choosers and matched again in OnFileChosed and
	 * OnFilesChosed.
	 */
	private static final int REQUEST_ADDFILE_TO_FOLDER = 1;
	private static final int REQUEST_UPDATE_FILE = 2;
	
	/**
	 * Anonymous HashMap subclass filled by an instance initializer. Its keys are lowercase
	 * extensions with the leading dot, which is the form GetMimeType extracts.
	 */
	public static final HashMap<String, String> MimeTypes = new HashMap<String, String>() {

		private static final long serialVersionUID = 1L;
	{
		put(".doc","application/msword");
		put(".docx","application/msword");
		put(".csv","text/csv");
		put(".tsv","text/tab-separated-values");
		put(".tab","text/tab-separated-values");
		put(".xls","application/vnd.ms-excel");
		put(".ppt","application/vnd.ms-powerpoint");
		put(".pps","application/vnd.ms-powerpoint");
		put(".ods#","application/x-vnd.oasis.opendocument.spreadsheet");
		put(".odt#","application/vnd.oasis.opendocument.text");
		put(".ods","application/x-vnd.oasis.opendocument.spreadsheet");
		put(".odt","application/vnd.oasis.opendocument.text");
		put(".rtf","application/rtf");
		put(".sxw","application/vnd.sun.xml.writer");
		put(".txt","text/plain");
		put(".log","text/plain");
		put(".pdf","application/pdf");
		put(".vsd","application/vnd.visio");
		put(".htm","text/html");
		put(".xml","text/xml");
		put(".h","text/plain");
		put(".m","text/plain");
		put(".c","text/plain");
		put(".cs","text/plain");
		put(".cpp","text/plain");		
		put(".js","text/javascript");
		put(".css","text/css");
		put(".html","text/html");
		put(".jpg","image/jpeg");
		put(".png","image/png");
		put(".tif","image/tiff");
		put(".bmp","image/bmp");
		put(".jpeg","image/jpeg");
		put(".gif","image/gif");
		put(".mpeg","video/mpeg");
		put(".mpg","video/mpeg");
		put(".mpe","video/mpeg");
		put(".avi","video/x-msvideo");
		put(".wmv","video/x-ms-wmv");
		put(".asf","video/x-ms-asf");
		put(".asx","video/x-ms-asx");
		put(".wm","video/x-ms-wm");
		put(".swf","application/x-shockwave-flash");
		}
	};

	/**
	 * Only the text from the last dot counts, lowercased. "Report.PDF" gives ".pdf" and
	 * application/pdf. "notes", which has no dot, and "a.tar.gz", whose ".gz" is not in the map,
	 * both give application/octet-stream.
	 */
	public static String GetMimeType(String name)
	{
		if (name == null)
			return "application/octet-stream";
		int i = name.lastIndexOf('.');
		if (i == -1)
			return "application/octet-stream";
		
		name = name.substring(i);
		name = name.toLowerCase();
		String m = null;
		try
		{
			m = MimeTypes.get(name);
		}
		catch (Exception ex)
		{	
		}
		
		if (m == null)
			m = "application/octet-stream";
		
		return m;
	}
	/**
	 * Uses the JDK's name-based content type table, which returns null for unknown extensions.
	 */
	public static String GetMimeTypeGuess(String name)
	{
		return URLConnection.guessContentTypeFromName(name);
	}
	
	/**
	 * Records the target before opening the chooser, because OnFileChosedUpdateFile reads
	 * mCurrentFile when the choice arrives.
	 */
	@Override
	public void UploadToFile(String file) 
	{
		FragmentManager fm = getSupportFragmentManager();
		ChoseFileDlg chose = new ChoseFileDlg();
		mCurrentFile = file;
		chose.ChoseFile(fm, this, REQUEST_UPDATE_FILE, getString(R.string.mainactivity_select_file_to_upload), false, false);
	}
	
	/**
	 * Until a ping has succeeded, this falls back to the Share dialog. Otherwise it opens a web
	 * page at a relative portal URL. Uri.encode keeps '/', so "a b/c&d" becomes "a%20b/c%26d".
	 */
	@Override
	public void ShareEx(String file, long Size, boolean isFolder) 
	{

		if (MobileJSExist == false)
		{
			Share(file, Size);
			return;
		}
		
		// The path is a query value, so '&', '#', '+' and spaces in it are escaped.
		String startURL = "/portal/AddSharePage.aspx?p=1&location=" +
				Uri.encode(file, "/") + "&folder=" + isFolder + "&FileSize=" + Size;
		FragmentManager fm = getSupportFragmentManager();
		WebPageUI webPage = new WebPageUI();
		webPage.manage(fm, this, "Sharing", startURL);
	}
	
	/**
	 * The target path and size are stored as extras on the activity's own intent and read back in
	 * the OK handler, so a Share or DeleteFile call made before OK replaces them.
	 */
	@Override
	public void Share(String file, long Size) 
	{
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.share, null);
		
		getIntent().putExtra("com.dalrenex.cloud.Dest", file);
		getIntent().putExtra("com.dalrenex.cloud.DestSize", Size);
		
		AlertDialog shareDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.share)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		
		EditText txtEmail = (EditText)textEntryView.findViewById(R.id.editTextAccessPoint);
		EditText Days = (EditText)textEntryView.findViewById(R.id.editText1);
		CheckBox cb = (CheckBox)textEntryView.findViewById(R.id.fullctrl);
		
		if (txtEmail.getText().toString().length() == 0)
		{
			msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_email_is_required));
		}
		else if (Days.getText().toString().length() == 0)
		{
			msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_expiration_days_is_required));
		}	
		else
		{
			// Expiration is passed in minutes
			long d = Long.parseLong(Days.getText().toString());
			d = d * 24 * 60;
			String Path = getIntent().getStringExtra("com.dalrenex.cloud.Dest");
			long fsize = getIntent().getLongExtra("com.dalrenex.cloud.DestSize", 0);
			ShareAsyncTask ssT = new ShareAsyncTask(getMainApplication().getClient(), Path, fsize, cb.isChecked(), d, false);
			ssT.execute(new String[]{txtEmail.getText().toString()});
		}
		}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		})
		.create();
		shareDlg.show();
	}
	
	/**
	 * Uses the same intent extras as Share; Yes starts DeleteAsyncTask with the stored size and
	 * path, and No only closes the dialog.
	 */
	@Override
	public void DeleteFile(String file, long Size) {
		getIntent().putExtra("com.dalrenex.cloud.Dest", file);
		getIntent().putExtra("com.dalrenex.cloud.DestSize", Size);
		
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert) 
        .setTitle(R.string.delete)
        .setMessage(R.string.confirm_deleting_this_file)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() { 
            @Override
            public void onClick(DialogInterface dialog, int whichButton) 
            { 
            	DeleteAsyncTask dat = new DeleteAsyncTask(getMainApplication().getClient(), getIntent().getLongExtra("com.dalrenex.cloud.DestSize", 0));
    			dat.execute(new String[]{getIntent().getStringExtra("com.dalrenex.cloud.Dest")});
            } 

        })
        .setNegativeButton(R.string.no, null)
        .show();
	}
	
	/**
	 * Leaves the current page through onBackPressed, then opens the parent and refreshes it:
	 * "docs/a.pdf" gives "docs" and "a.pdf" gives the root "".
	 */
	public void OnFileDeleted(String file, long Size)
	{
		int index = file.lastIndexOf('/');
		onBackPressed();
		String parentDir;
		if (index < 0)
			parentDir = "";
		else
			parentDir = file.substring(0, index);
		
		this.setCurrentDir(parentDir);
		mSectionsPagerAdapter.notifyDataSetChanged();
		refreshCurrentFragment();
	}
	
	/**
	 * A null or empty path is ignored. The field is prefilled with the last path segment, and the
	 * task receives the full original path plus the new bare name.
	 */
	@Override
	public void RenameFile(String file) {
		if (file == null)
			return;
		
		if (file.length() == 0)
			return;
		
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.rename, null);
		
		String LastPart = null;
		int lastIndex = file.lastIndexOf("/");
		if (lastIndex < 0)
		{
			LastPart = file;
		}
		else
		{
			LastPart = file.substring(lastIndex + 1);
		}
		
		EditText nameField = (EditText)textEntryView.findViewById(R.id.editNewFileName);
		if (nameField != null)
			nameField.setText(LastPart);
		
		AlertDialog renameDlg = new AlertDialog.Builder(this)
		.setTitle(R.string.rename_file)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		
			EditText newName = (EditText)textEntryView.findViewById(R.id.editNewFileName);
			if (newName != null)
			{	
				if (newName.getText().toString().length() == 0)
				{
					msbox("Rename", "Name is required");
				}	
				else
				{
					RenAsyncTask rst = new RenAsyncTask(getMainApplication().getClient());
					rst.execute(new String[]{file, newName.getText().toString()});
				}
			}
		}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		}
		})
		.create();
		renameDlg.show();
	}
	
	/**
	 * On success it follows the same steps as OnFileDeleted, using the destination path. On
	 * failure it shows the reason when one is present.
	 */
	public void onFileRenamed(com.dalrenex.cloud.Result r, String DstFile)
	{
		if (r != null && r.isSuccess())
		{
			int index = DstFile.lastIndexOf('/');
			onBackPressed();
			String parentDir;
			if (index < 0)
				parentDir = "";
			else
				parentDir = DstFile.substring(0, index);
			
			this.setCurrentDir(parentDir);
			mSectionsPagerAdapter.notifyDataSetChanged();
			refreshCurrentFragment();
		}
		else
		{
			if (r != null && r.getReason() != null)
				msbox("Rename", "Failed:" + r.getReason());
			else
				msbox("Rename", "Failed");
		}
	}
	
	/** Messenger for communicating with service. */
    Messenger mService = null;
    /** Handler of incoming messages from clients. */
    class IncomingHandler extends Handler 
    {
        /**
         * Passes each incoming message to the default Handler, so replies from the service cause
         * no action here.
         */
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
        }
    }
    
    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
        	mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
           mService = null;
        }
    };
    
    /**
     * startService before bindService keeps the service running after onDestroy unbinds, because
     * unbinding does not stop a started service.
     */
    void doBindService() {
    	startService(new Intent(this, DropFolderService.class));
        bindService(new Intent(this, DropFolderService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /** The binding of onCreate ends with this instance; the started service goes on. */
    @Override
    protected void onDestroy() {
    	unbindService(mConnection);
    	super.onDestroy();
    }
    
    /**
     * Does nothing before onServiceConnected or after a disconnect. replyTo lets the service
     * answer to mMessenger.
     */
    public void NotifyServiceAttachedFolderChanged()
    {
    	if (mService != null) 
        {
            try 
            {
                Message msg = Message.obtain(null, DropFolderService.MSG_FOLDERS_CHANGED);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } 
            catch (RemoteException e) 
            {
                // There is nothing special we need to do if the service
                // has crashed.
            }
		}
    }
    
    /**
     * Same send pattern as NotifyServiceAttachedFolderChanged, with MSG_SYNC_NOW instead.
     */
    public void NotifyServiceSyncAttachFolder()
    {
    	if (mService != null) 
        {
            try 
            {
                Message msg = Message.obtain(null, DropFolderService.MSG_SYNC_NOW);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
            catch (RemoteException e) 
            {
                // There is nothing special we need to do if the service
                // has crashed.
            }
		}
    }
	
	/**
	 * Keeps only trimmed lines longer than 80 characters, so blank and short lines are dropped. An
	 * empty result, or a null stream, leaves m_certpins null. A read error keeps the lines read
	 * before it.
	 */
	public void LoadCertPinning()
	{
        try
    	{
	        List<String> result = new ArrayList<String>();
	        BufferedReader br = null;
	        InputStream is = this.getResources().openRawResource(R.raw.certpin);
	        if (is == null)
	        {
	        	m_certpins = null;
	        	return;
	        }
	        br = new BufferedReader(new InputStreamReader(is));
	        try {
	        	String line = null;
	            while((line=br.readLine())!=null ){
	            	line = line.trim();
	            	if (line.length() > 80)
	            		result.add(line);
	            }
	            is.close();
	            br.close();
            } catch (IOException e) {
            }
            if (result.size() > 0)
            	m_certpins = result;
            else
            	m_certpins = null;
    	}
        catch (Exception ex)
        {
    		
        }
	}
	
	/**
	 * The thread and VM policies are installed only when the local DEVELOPER_MODE flag is true.
	 */
	private void SetStrictMode(){
        boolean DEVELOPER_MODE = false;
        if (DEVELOPER_MODE) {
             StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                     .detectDiskReads()
                     .detectDiskWrites()
                     .detectNetwork()   // or .detectAll() for all detectable problems
                     .penaltyLog()
                     .build());
             StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                     .detectLeakedSqlLiteObjects()
                     .penaltyDeath()
                     .build());
        }
   }
	
	/**
	 * Compares canonical paths, so ".." segments and links that resolve inside the data directory
	 * count as inside. Adding the separator stops a sibling such as "appX" from matching "app".
	 * Null counts as outside, while a path that cannot be canonicalized counts as inside, so its
	 * upload is refused.
	 */
	private boolean isInAppDataDir(String path)
	{
		if (path == null)
			return false;
		try
		{
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			return p.equals(dataDir) || p.startsWith(dataDir + File.separator);
		}
		catch (IOException e)
		{
			return true;
		}
	}
	
	/**
	 * Queries the media store DATA column for the URI and returns the value from its first row;
	 * the cursor is closed in finally.
	 */
	public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        try
        {
        	return cursor.getString(column_index);
        }
        finally
        {
        	cursor.close();
        }
	}
	
	public class PingAsyncTask extends AsyncTask<String, Integer, com.dalrenex.cloud.Result> 
	{
		@Override
	    protected void onPreExecute() 
		{
	    }

		@Override
	    protected com.dalrenex.cloud.Result doInBackground(String... creds)
		{
			com.dalrenex.cloud.Result r;
			try
	        {
				// Wait until the client has been set up
				boolean ready = false;
				// Polls every 1000 ms until the activity, its application and the client all
				// exist, with no time limit.
				while (ready == false)
				{
					if ( (mThisActivity != null) && 
							(mThisActivity.getMainApplication() != null) &&
							(mThisActivity.getMainApplication().getClient() != null))
						ready = true;
					else
						ready = false;
					
					if (ready == false)
						Thread.sleep(1000);
				}

				WcfClientLibStorage clientlib = mThisActivity.getMainApplication().getClient();
				r = clientlib.PingMobile();
	        }
	        catch (Exception e1)
	        {
	        	// Any failure, including an interrupted sleep, becomes a failed Result carrying
	        	// the exception message, so onPostExecute sets MobileJSExist to false.
	        	r = new com.dalrenex.cloud.Result();
	        	r.setSuccess(false);
	        	r.setReason(e1.getMessage());
	        }
			return r;
	    }
		
	    @Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
	    }

	    @Override
	    protected void onPostExecute(com.dalrenex.cloud.Result result) 
	    {		
			mThisActivity.MobileJSExist = result.isSuccess();
	    }
	}
	
	/**
	 * Each attached fragment becomes topMostFragment; the log shows its tag, or its toString when
	 * it has no tag.
	 */
	@Override
	public void onAttachFragment(Fragment fragment) 
	{
	       String msg = null;
	       if (fragment.getTag() != null)
	               msg = fragment.getTag();
	       if (msg == null)
	               msg = fragment.toString();
	       topMostFragment = fragment;

	       Log.d("FragmentMgr", msg);
	}
	private Fragment topMostFragment = null;
	/**
	 * An offline-items dialog that was the last attached fragment and has a tag receives the back
	 * press through goBack. Otherwise, at the root, page 0 finishes and any other page returns to
	 * page 0, and a null path also finishes. Any other path moves up one level, so "a/b/c" gives
	 * "a/b" and "a" gives "". Errors are shown as a toast.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			if (topMostFragment != null && 
					topMostFragment.getTag() != null &&
					topMostFragment instanceof OfflineItemsDlgFragment)
			{
				OfflineItemsDlgFragment offlineDlg = (OfflineItemsDlgFragment)topMostFragment;
				if (offlineDlg != null)
					offlineDlg.goBack();
			}
			else
			{
				int i = mViewPager.getCurrentItem();
				String s = mSectionsPagerAdapter.getCurrentDir();
				if (s == "")
				{
					if (i == 0)
						finish();
					else
						mViewPager.setCurrentItem(0);
				}
				else if (s == null)
				{
					finish();
				}
				else
				{
					int ind = s.lastIndexOf('/');
					if (ind == -1)
						setCurrentDirNoRefresh("");
					else
					{
						s = s.substring(0, ind);
						setCurrentDirNoRefresh(s);
					}
				}
			}
		}
		catch (Exception ex)
		{
			this.showAlert(ex.getLocalizedMessage() );
		}
	}
}
