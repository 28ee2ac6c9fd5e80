package com.dalrenex.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.dalrenex.client.WcfClientLibBase;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Keeps the locally synchronized folders (GladSettings "LocalFolders") in step with the cloud: a
 * LocalFolder watches each one, and the queued TaskManager tasks are carried out against the
 * server with the stored "ltoken" / "lendpoint". Messages: 1 the attached folders changed, 2 sync
 * now. It also syncs by itself every SYNC_INTERVAL_MS. All work runs on one worker thread.
 */
public class DropFolderService extends Service
{
	public static final int MSG_FOLDERS_CHANGED = 1;
	public static final int MSG_SYNC_NOW = 2;
	static final long SYNC_INTERVAL_MS = 5 * 60 * 1000;

	/** FileObserver stops delivering events once it is collected, so each watcher is kept here. */
	static final ArrayList<FileOpenInManager> sMonitors = new ArrayList<FileOpenInManager>();

	public static void addFileUnderMonitor(FileOpenInManager monitor)
	{
		synchronized (sMonitors)
		{
			sMonitors.add(monitor);
		}
	}

	final ArrayList<LocalFolder> mFolders = new ArrayList<LocalFolder>();
	/** This device's LocalHostId, sent with uploads so the server logs no change for its own folders. */
	String mHostId;
	HandlerThread mThread;
	Handler mWorker;
	Messenger mMessenger;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mThread = new HandlerThread("DropFolderService");
		mThread.start();
		mWorker = new Handler(mThread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == MSG_FOLDERS_CHANGED)
					LoadFolders();
				else if (msg.what == MSG_SYNC_NOW)
					SyncNow();
			}
		};
		mMessenger = new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				mWorker.sendEmptyMessage(msg.what);
			}
		});
		mWorker.sendEmptyMessage(MSG_FOLDERS_CHANGED);
		mWorker.sendEmptyMessage(MSG_SYNC_NOW);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy()
	{
		// Only the worker touches mFolders: the watchers are stopped there, after its current work.
		mWorker.removeCallbacksAndMessages(null);
		mWorker.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (LocalFolder lf : mFolders)
					lf.Stop();
				mFolders.clear();
			}
		});
		mThread.quitSafely();
		super.onDestroy();
	}

	/** Stops the current watchers and starts one for each attached folder. */
	void LoadFolders()
	{
		for (LocalFolder lf : mFolders)
			lf.Stop();
		mFolders.clear();
		GladSettings gs = new GladSettings();
		String fs = gs.GetSetting("LocalFolders");
		gs.Close();
		if (fs == null)
			return;
		for (String entry : fs.split(";"))
		{
			String[] para = entry.split(",");
			if (para.length < 2)
				continue;
			LocalFolder lf = new LocalFolder(this, AttachedFolders.DecodeEntryField(para[0]), AttachedFolders.DecodeEntryField(para[1]), 0);
			lf.Start();
			mFolders.add(lf);
		}
	}

	/** Reads cloud changes for every folder, runs the queue, and schedules the next round. */
	void SyncNow()
	{
		mWorker.removeMessages(MSG_SYNC_NOW);
		try
		{
			for (LocalFolder lf : mFolders)
				lf.ScanForCloudChanges();
			RunTasks();
		}
		catch (Exception ex)
		{
			Log.d("TaskManager", "sync failed:" + ex.getMessage());
		}
		mWorker.sendEmptyMessageDelayed(MSG_SYNC_NOW, SYNC_INTERVAL_MS);
	}

	WcfClientLibStorage SignedInClient()
	{
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
		String endpoint = gs.GetSetting("lendpoint");
		mHostId = gs.GetSetting("LocalHostId");
		gs.Close();
		if (token == null || endpoint == null)
			return null;
		WcfClientLibStorage client = new WcfClientLibStorage(this, token, null);
		client.updateUserEndPoint(endpoint);
		return client;
	}

	/** Carries out the waiting tasks in order; a task that fails is marked failed and kept. */
	void RunTasks()
	{
		WcfClientLibStorage client = SignedInClient();
		if (client == null)
			return;
		TaskManager tm = new TaskManager(this);
		tm.Open();
		GladTask task;
		while ((task = tm.TakeNextTask()) != null)
		{
			boolean done = false;
			try
			{
				if (task.mTaskName.equalsIgnoreCase("SYNCPUT"))
					done = Upload(client, task);
				else if (task.mTaskName.equalsIgnoreCase("SYNCGET"))
					done = Download(client, task);
				else if (task.mTaskName.equalsIgnoreCase("DELETE"))
					done = client.JsonDeleteFile(task.mTaskPara1).isSuccess();
			}
			catch (Exception ex)
			{
				Log.d("TaskManager", "task failed:" + task.mTaskName + "," + task.mTaskPara1 + "," + ex.getMessage());
			}
			if (done)
				tm.DeleteTask(task.mTaskIndex);
			else
				tm.SetTaskStatus(task.mTaskIndex, TaskManager.STATUS_FAILED);
		}
		tm.Close();
	}

	static String StorageBase(WcfClientLibStorage client)
	{
		String ep = client.UserEndPoint;
		return ep.substring(0, ep.indexOf("/namespace")) + "/storage";
	}

	/** PUTs the local file to proxiedupload.up under its cloud path, as FileUploadTask does. */
	boolean Upload(WcfClientLibStorage client, GladTask task) throws Exception
	{
		File file = new File(task.mTaskPara2);
		HttpURLConnection req = WcfClientLibBase.getHttpConnection(new URL(StorageBase(client) + "/proxiedupload.up"));
		req.setRequestMethod("PUT");
		req.setDoOutput(true);
		req.addRequestProperty("x-glad-token", client.x_glad_token);
		req.addRequestProperty("x-glad-altpath", URLEncoder.encode(task.mTaskPara1, "UTF-8"));
		if (mHostId != null)
			req.addRequestProperty("x-glad-hostid", mHostId);
		req.setFixedLengthStreamingMode((int) file.length());
		InputStream in = new FileInputStream(file);
		OutputStream out = req.getOutputStream();
		Copy(in, out);
		in.close();
		out.close();
		if (req.getResponseCode() >= 300)
			return false;
		if ("delAfterSucceed".equals(task.mTaskPara3))
			file.delete();
		return true;
	}

	/**
	 * GETs the cloud file into a ".gcd" name beside the target and then renames it, so the folder's
	 * watcher does not send it back up.
	 */
	boolean Download(WcfClientLibStorage client, GladTask task) throws Exception
	{
		String f = URLEncoder.encode(task.mTaskPara1.replace('+', ':').replace('#', '|'), "UTF-8");
		HttpURLConnection req = WcfClientLibBase.getHttpConnection(new URL(StorageBase(client) + "/u.svc/download.dn?f=" + f));
		req.setRequestMethod("GET");
		req.setRequestProperty("x-glad-token", client.x_glad_token);
		InputStream in = req.getInputStream();
		File target = new File(task.mTaskPara2);
		target.getParentFile().mkdirs();
		File temp = new File(task.mTaskPara2 + ".gcd");
		OutputStream out = new FileOutputStream(temp);
		Copy(in, out);
		out.close();
		in.close();
		return temp.renameTo(target);
	}

	static void Copy(InputStream in, OutputStream out) throws Exception
	{
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
