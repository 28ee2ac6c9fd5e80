package com.dalrenex.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * Persistent queue of sync tasks in the SQLite file tasks.db beside the settings database. Task
 * names: SYNCPUT (cloud path, local path, "" or "delAfterSucceed", size), SYNCGET (cloud path,
 * local path) and DELETE (cloud path). Status: 0 waiting, 1 running, 3 failed.
 */
public class TaskManager
{
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_FAILED = 3;

	/** One process-wide lock, so the service, the watchers and the UI do not write at once. */
	static final Object sLock = new Object();

	SQLiteDatabase mDB = null;
	Context mContext;

	public TaskManager(Context context)
	{
		mContext = context;
	}

	public void Open()
	{
		synchronized (sLock)
		{
			try
			{
				String root = GladSettings.GetConfigRoot();
				new File(root).mkdirs();
				mDB = SQLiteDatabase.openOrCreateDatabase(root + "/tasks.db", null);
				mDB.execSQL("CREATE TABLE IF NOT EXISTS Tasks(Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, "
						+ "Para1 TEXT, Para2 TEXT, Para3 TEXT, Size INTEGER, Status INTEGER)");
			}
			catch (Exception ex)
			{
				mDB = null;
			}
		}
	}

	public void Close()
	{
		synchronized (sLock)
		{
			if (mDB != null)
				mDB.close();
			mDB = null;
		}
	}

	public boolean AddTask(String name, String p1, String p2, String p3, long size)
	{
		synchronized (sLock)
		{
			try
			{
				ContentValues cv = new ContentValues();
				cv.put("Name", name);
				cv.put("Para1", p1);
				cv.put("Para2", p2);
				cv.put("Para3", p3);
				cv.put("Size", size);
				cv.put("Status", STATUS_WAITING);
				return mDB.insert("Tasks", null, cv) != -1;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
	}

	/**
	 * The local path of a queued SYNCPUT for this cloud path (with or without a leading "/"), or
	 * null when none is queued.
	 */
	public String IsPendingUpload(String cloudPath)
	{
		String path = cloudPath.startsWith("/") ? cloudPath.substring(1) : cloudPath;
		synchronized (sLock)
		{
			try
			{
				Cursor c = mDB.rawQuery("SELECT Para2 FROM Tasks WHERE Name = 'SYNCPUT' AND (Para1 = ? OR Para1 = ?)",
						new String[] { path, "/" + path });
				String local = c.moveToFirst() ? c.getString(0) : null;
				c.close();
				return local;
			}
			catch (Exception ex)
			{
				return null;
			}
		}
	}

	private ArrayList<GladTask> Query(String where, String[] args)
	{
		ArrayList<GladTask> list = new ArrayList<GladTask>();
		synchronized (sLock)
		{
			try
			{
				Cursor c = mDB.rawQuery("SELECT Id, Name, Para1, Para2, Para3, Size, Status FROM Tasks " + where
						+ " ORDER BY Id", args);
				while (c.moveToNext())
				{
					GladTask t = new GladTask();
					t.mTaskIndex = c.getLong(0);
					t.mTaskName = c.getString(1);
					t.mTaskPara1 = c.getString(2);
					t.mTaskPara2 = c.getString(3);
					t.mTaskPara3 = c.getString(4);
					t.mTaskSize = c.getLong(5);
					t.mTaskStatus = c.getLong(6);
					list.add(t);
				}
				c.close();
			}
			catch (Exception ex)
			{
			}
		}
		return list;
	}

	public ArrayList<GladTask> GetTasks()
	{
		return Query("", null);
	}

	/**
	 * The oldest waiting task, now marked running, or null when nothing waits.
	 */
	public GladTask TakeNextTask()
	{
		synchronized (sLock)
		{
			ArrayList<GladTask> waiting = Query("WHERE Status = ?", new String[] { "" + STATUS_WAITING });
			if (waiting.isEmpty())
				return null;
			GladTask t = waiting.get(0);
			SetTaskStatus(t.mTaskIndex, STATUS_RUNNING);
			t.mTaskStatus = STATUS_RUNNING;
			return t;
		}
	}

	public void SetTaskStatus(long index, int status)
	{
		synchronized (sLock)
		{
			try
			{
				ContentValues cv = new ContentValues();
				cv.put("Status", status);
				mDB.update("Tasks", cv, "Id = ?", new String[] { "" + index });
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void DeleteTask(long index)
	{
		synchronized (sLock)
		{
			try
			{
				mDB.delete("Tasks", "Id = ?", new String[] { "" + index });
			}
			catch (Exception ex)
			{
			}
		}
	}
}
