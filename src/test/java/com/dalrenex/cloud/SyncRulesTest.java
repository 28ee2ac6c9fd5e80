/*
 * Tests the rules under the folder sync directly on a LocalFolder and a TaskManager, with no
 * activity. One test covers which change-log entries on the server become download tasks and how
 * far the scan has read. Another covers which local file events become upload or delete tasks. The
 * last covers the order and status of queued tasks. Change-log entries are files under named slot
 * folders in the user's stub storage, written by entry.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.FileObserver;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the folder sync rests on: change-log slots and entries, ".gcd" names, task status. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends CloudTestBase
{
	/**
	 * Formats each task of that name as "para1 -> para2", so one string shows source and target.
	 */
	static List<String> tasks(String name)
	{
		List<String> p = new ArrayList<String>();
		for (GladTask t : SyncFolderTest.tasks())
			if (t.mTaskName.equals(name))
				p.add(t.mTaskPara1 + " -> " + t.mTaskPara2);
		return p;
	}

	void entry(String slot, String name, String lines) throws Exception
	{
		cloudFile("demo", "43811DCD-8C5A-4EF9-B903-2EEA9CE88487/gsync_N/ChangeLog/" + slot + "/" + name, lines);
	}

	@Test
	public void changeLogSlotsAndEntriesAreReadOnce() throws Exception
	{
		WcfClientLibStorage client = new WcfClientLibStorage(RuntimeEnvironment.getApplication());
		client.updateUserEndPoint(mUrl);
		assertTrue(client.JsonLogin("demo", "secret").isSuccess());
		String local = new File(Environment.getExternalStorageDirectory(), "N").getPath();
		// Entries are tab-separated lines of operation, number and path@version; the two-field
		// line and the path climbing with ".." give no task, leaving only a.txt.
		entry("7", "e1", "PUT\t1\t/a.txt@1\nshort\tline\nPUT\t2\t/../escape.txt@2\n");
		// The slot named "old" is not read.
		entry("old", "e2", "PUT\t3\t/b.txt@3\n");
		LocalFolder folder = new LocalFolder(RuntimeEnvironment.getApplication(), "N", local, 0);
		folder.ScanForCloudChanges();
		assertEquals(Arrays.asList("/43811DCD-8C5A-4EF9-B903-2EEA9CE88487/gsync_N/a.txt@1 -> " + local + "/a.txt"), tasks("SYNCGET"));

		// A scan reads e3, added to slot 7, and slot 12, giving 1 + 2 = 3 tasks.
		entry("7", "e3", "PUT\t4\t/c.txt@4\n");
		entry("12", "e4", "PUT\t5\t/d.txt@5\n");
		folder.ScanForCloudChanges();
		assertEquals(3, tasks("SYNCGET").size());
		// Of slots 9 and 10, added after slot 12 was read, only f.txt from slot 10 becomes a task,
		// and the stored last slot stays 12.
		entry("9", "e5", "PUT\t6\t/e.txt@6\n");
		entry("10", "e6", "PUT\t7\t/f.txt@7\n");
		folder.ScanForCloudChanges();
		assertEquals(4, tasks("SYNCGET").size());
		assertTrue(tasks("SYNCGET").get(3).endsWith(local + "/f.txt"));
		GladSettings gs = new GladSettings("N_scan");
		assertEquals("12", gs.GetSetting("LastChangeSlot"));
		gs.Close();

		// The stream gives one whole line, then fails.
		InputStream cut = new SequenceInputStream(new ByteArrayInputStream("PUT\t8\t/g.txt@8\n".getBytes("UTF-8")),
				new InputStream() { public int read() throws IOException { throw new IOException("connection reset"); } });
		assertNull(folder.convertStreamToString(cut)); // a log cut short is not taken as read
	}

	@Test
	public void gcdNamesAndMovesFromThemAreNeverSent() throws Exception
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "W");
		dir.mkdirs();
		// An existing ".gcd." name, a written ".gcd" file and a move out of a ".gcd" name queue no
		// upload.
		Files.write(new File(dir, "keep.gcd.txt").toPath(), "x".getBytes());
		LocalFolder folder = new LocalFolder(RuntimeEnvironment.getApplication(), "W", dir.getPath(), 0);
		folder.InitialScan();
		folder.onEvent(FileObserver.CLOSE_WRITE, "part.gcd");
		folder.onEvent(FileObserver.MOVED_FROM, "a.txt.gcd");
		folder.onEvent(FileObserver.MOVED_TO, "a.txt");
		assertTrue(tasks("SYNCPUT").isEmpty());
		// A move from b.txt to c.txt uploads c.txt, and a deletion queues a DELETE with an empty
		// local path.
		folder.onEvent(FileObserver.MOVED_FROM, "b.txt");
		folder.onEvent(FileObserver.MOVED_TO, "c.txt");
		folder.onEvent(FileObserver.DELETE, "d.txt");
		assertEquals(Arrays.asList("/W/c.txt -> " + dir.getPath() + "/c.txt"), tasks("SYNCPUT"));
		assertEquals(Arrays.asList("/W/d.txt -> "), tasks("DELETE"));
	}

	@Test
	public void tasksRunInOrderAndFailedOnesStay()
	{
		TaskManager tm = new TaskManager(null);
		tm.Open();
		tm.AddTask("SYNCPUT", "/N/a.txt", "/local/a.txt", "", 1);
		tm.AddTask("DELETE", "N/b.txt", "", "", 0);
		// The oldest waiting task is handed out and marked running.
		GladTask first = tm.TakeNextTask();
		assertEquals("/N/a.txt", first.mTaskPara1);
		assertEquals(TaskManager.STATUS_RUNNING, tm.GetTasks().get(0).mTaskStatus);
		// A failed task is skipped, so the DELETE comes next, then nothing.
		tm.SetTaskStatus(first.mTaskIndex, TaskManager.STATUS_FAILED);
		assertEquals("N/b.txt", tm.TakeNextTask().mTaskPara1);
		assertNull(tm.TakeNextTask());
		// A pending upload matches its cloud path with or without the leading slash, even when
		// failed; a DELETE is no upload.
		assertEquals("/local/a.txt", tm.IsPendingUpload("N/a.txt"));
		assertEquals("/local/a.txt", tm.IsPendingUpload("/N/a.txt"));
		assertNull(tm.IsPendingUpload("N/b.txt"));
		// Failed tasks stay in the database.
		assertEquals(2, tm.GetTasks().size());
		tm.Close();
	}
}
