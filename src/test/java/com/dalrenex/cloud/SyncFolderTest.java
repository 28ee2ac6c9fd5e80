/*
 * Tests locally synchronized folders end to end against the stub server and the running
 * DropFolderService held in sService. It covers attaching and detaching through the dialog, My
 * Files at first sign-in, uploads, deletions and downloads, the task manager screen, sending back
 * an edited download, and a start from boot. Local folders live on emulated external storage, and
 * the cloud side is checked as files under mData. The service works on its own worker thread, so
 * helpers post a marker to that worker or poll with waitFor before asserting. Task state is read
 * from the task database through a new TaskManager on each call.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Locally synchronized folders: attach and detach, DropFolderService both ways, the task manager. */
@RunWith(RobolectricTestRunner.class)
public class SyncFolderTest extends CloudTestBase
{
	/**
	 * The cloud name of the local folder "Sync": an attached folder's name gains " (robolectric)",
	 * as the Photos folder does in the tests below.
	 */
	static final String NAME = "Sync (robolectric)";

	static File ext(String path)
	{
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/**
	 * Parent folders are made first, so nested paths such as "Sync/sub/b.txt" can be written.
	 */
	static File write(File f, String content) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static List<GladTask> tasks()
	{
		// Opens, reads and closes its own TaskManager, so each call sees the database as it is
		// now, including tasks the service added.
		TaskManager tm = new TaskManager(null);
		tm.Open();
		List<GladTask> t = tm.GetTasks();
		tm.Close();
		return t;
	}

	/**
	 * Collects the first parameter, the cloud path, of each task with the given name, such as
	 * "DELETE".
	 */
	static List<String> taskPaths(String name)
	{
		List<String> p = new ArrayList<String>();
		for (GladTask t : tasks())
			if (t.mTaskName.equals(name))
				p.add(t.mTaskPara1);
		return p;
	}

	/** Signs in with the product folder already there, so no folder is attached silently. */
	MainActivity signedInWithoutMyFiles() throws Exception
	{
		// The first sign-in attaches the product folder as My Files only when it has to create it,
		// as theFirstSignInAttachesMyFilesAndSyncsIt shows.
		ext("Dalrenex Cloud").mkdirs();
		return signedIn();
	}

	static AttachedFolders folders(MainActivity activity)
	{
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_attach));
		idle();
		// The attach dialog is found by the tag it is shown under.
		return (AttachedFolders) activity.getSupportFragmentManager().findFragmentByTag("attachfolderui");
	}

	/** Attaches a local folder as the folder chooser of the attach dialog does, and waits for the service. */
	static void attach(MainActivity activity, File folder) throws Exception
	{
		final AttachedFolders af = folders(activity);
		// Passes index 0 and the path as the chooser would.
		af.OnFileChosed(0, folder.getPath());
		// Waits until the service holds exactly this one folder.
		waitFor(() -> sService.mFolders.size() == 1 && sService.mFolders.get(0).mPath.equals(folder.getPath()));
		af.dismiss();
		idle();
	}

	/** Asks the service to sync (message 2) and waits until its worker has done so. */
	static void syncNow(MainActivity activity) throws Exception
	{
		activity.NotifyServiceSyncAttachFolder();
		workerDone();
	}

	static void workerDone() throws Exception
	{
		// Runs queued main-thread work first, so the message to the service is sent before the
		// marker is posted.
		idle();
		final boolean[] done = new boolean[1];
		// The worker runs posts in order, so the marker running means everything queued before it
		// has finished.
		sService.mWorker.post(() -> done[0] = true);
		waitFor(() -> done[0]);
	}

	/** A watcher of an opened file is still checking what an event reported. */
	static boolean watching()
	{
		// A thread whose stack lies in an inner class of FileOpenInManager means a check started
		// by a file event is still running.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement s : stack)
				if (s.getClassName().startsWith(FileOpenInManager.class.getName() + "$"))
					return true;
		return false;
	}

	/** Another client's upload into the user's cloud folder. */
	void uploadElsewhere(String path, String content) throws Exception
	{
		// Signs in with a raw POST to get its own token, so the upload comes from a session other
		// than the app's.
		String token = new com.dalrenex.cloud.LoginResult(new org.json.JSONObject(
				post("/namespace/ns.svc/JsonLogin", "<JsonLogin><UserName>demo</UserName><Password>secret</Password></JsonLogin>")))
				.getCookie();
		HttpURLConnection put = (HttpURLConnection) new URL(mUrl + "/storage/proxiedupload.up").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		// The token and the URL-encoded cloud path go in headers, and the body is the file
		// content.
		put.setRequestProperty("x-glad-token", token);
		put.setRequestProperty("x-glad-altpath", URLEncoder.encode(path, "UTF-8"));
		OutputStream out = put.getOutputStream();
		out.write(content.getBytes("UTF-8"));
		out.close();
		assertEquals(200, put.getResponseCode());
	}

	String post(String call, String xml) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(mUrl + call).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return new String(readAll(c.getInputStream()), "UTF-8");
	}

	@Test
	public void foldersAreAttachedAndDetachedThroughTheDialog() throws Exception
	{
		ext("Photos").mkdirs();
		final MainActivity activity = signedInWithoutMyFiles();
		final AttachedFolders af = folders(activity);
		// With nothing attached, the list holds a single placeholder row.
		assertEquals("Locally Synchronized Folders", shadowOf(af.getDialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.please_select_a_local_folder), af.listAdapter.getItem(0).getKey());
		af.getView().findViewById(R.id.attach_new).performClick();
		idle();
		ChoseFileDlg chose = (ChoseFileDlg) activity.getSupportFragmentManager().findFragmentByTag("chosefile");
		// Walks the chooser into External Storage/Photos, where its button offers to attach that
		// folder.
		FileOpsTest.tap(chose.mList, "External Storage");
		FileOpsTest.tap(chose.mList, "Photos");
		TextView attachButton = (TextView) chose.getView().findViewById(R.id.downloadto);
		assertEquals("Attach this folder", attachButton.getText().toString());
		attachButton.performClick();
		// The attached name is the folder name plus " (robolectric)", and LocalFolders holds the
		// name and path joined by a comma.
		waitFor(() -> af.listAdapter.getCount() == 1 && "Photos (robolectric)".equals(af.listAdapter.getItem(0).getKey()));
		assertEquals("Photos (robolectric)," + ext("Photos").getPath(), setting("LocalFolders"));
		waitFor(() -> sService.mFolders.size() == 1);
		// The server's root listing shows the attached folder as its first entry, marked local.
		FileNode pc = activity.getMainApplication().getClient().JsonDir("").getContents().get(0);
		assertEquals("Photos (robolectric)", pc.getKey());
		assertEquals(FileNode.ATTR_LOCAL, pc.getAttribute());

		// The row's delete button asks first; only confirming removes the setting and the
		// service's folder.
		af.listAdapter.getView(0, null, af.mList).findViewById(R.id.delete).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> setting("LocalFolders") == null && sService.mFolders.isEmpty());
		assertEquals(activity.getString(R.string.please_select_a_local_folder), af.listAdapter.getItem(0).getKey());

		// Attaches again, then deletes the stub's file for this user's attached folders, so the
		// server answers the detach with FOLDER_NOT_ATTACHED and a toast shows the reason after
		// its prefix.
		af.OnFileChosed(0, ext("Photos").getPath());
		waitFor(() -> af.listAdapter.getCount() == 1 && "Photos (robolectric)".equals(af.listAdapter.getItem(0).getKey()));
		new File(mData, ".stub/demo.attached").delete();
		af.DetachLocalFolder(af.listAdapter.getItem(0));
		waitFor(() -> "Failed to stop synchronization:FOLDER_NOT_ATTACHED".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commasAndSemicolonsStayInTheNameAndPath() throws Exception
	{
		// The comma and semicolon in the name test that the comma-joined LocalFolders value still
		// yields the whole name and path.
		File folder = ext("Q1, Q2; 2026");
		folder.mkdirs();
		final MainActivity activity = signedInWithoutMyFiles();
		final AttachedFolders af = folders(activity);
		af.OnFileChosed(0, folder.getPath());
		waitFor(() -> setting("LocalFolders") != null);
		// Lets the service finish taking up the folder before its list is read.
		workerDone();
		assertEquals(1, af.listAdapter.getCount());
		assertEquals("Q1, Q2; 2026 (robolectric)", af.listAdapter.getItem(0).getKey());
		assertEquals(folder.getPath(), af.listAdapter.getItem(0).getOrigKey());
		assertEquals(folder.getPath(), sService.mFolders.get(0).mPath);
		af.DetachLocalFolder(af.listAdapter.getItem(0)); // the server knows the folder by its whole name
		waitFor(() -> setting("LocalFolders") == null && sService.mFolders.isEmpty());
	}

	@Test
	public void theDialogsStillAttachAndSyncWhenTheActivityIsMadeAgain() throws Exception
	{
		write(ext("Photos/a.txt"), "aa");
		ext("Dalrenex Cloud").mkdirs();
		ActivityController<MainActivity> app = signedInApp();
		// The chooser is opened before the recreate, so both dialogs must survive it and work with
		// the new activity.
		folders(app.get()).getView().findViewById(R.id.attach_new).performClick();
		idle();
		app.recreate(); // as a rotation does
		idle();
		// Looked up again through the new activity, since recreate replaces the old one.
		ChoseFileDlg chose = (ChoseFileDlg) app.get().getSupportFragmentManager().findFragmentByTag("chosefile");
		FileOpsTest.tap(chose.mList, "External Storage");
		FileOpsTest.tap(chose.mList, "Photos");
		chose.getView().findViewById(R.id.downloadto).performClick();
		waitFor(() -> sService.mFolders.size() == 1);
		AttachedFolders af = (AttachedFolders) app.get().getSupportFragmentManager().findFragmentByTag("attachfolderui");
		// The restored dialog's sync button still reaches the service, and a.txt arrives under the
		// attached name.
		af.getView().findViewById(R.id.sync).performClick();
		workerDone();
		assertEquals("aa", read(new File(mData, "demo/Photos (robolectric)/a.txt")));
	}

	@Test
	public void theFirstSignInAttachesMyFilesAndSyncsIt() throws Exception
	{
		MainActivity activity = signedIn();
		waitFor(() -> setting("LocalFolders") != null);
		// With no product folder on external storage, sign-in attaches it as "My Files
		// (robolectric)" and makes the matching cloud folder.
		assertEquals("My Files (robolectric)," + ext("Dalrenex Cloud").getPath(), setting("LocalFolders"));
		assertTrue(new File(mData, "demo/My Files (robolectric)").isDirectory());

		// Lets the worker finish the attach work before the new file is written.
		workerDone();
		write(ext("Dalrenex Cloud/new.txt"), "new");
		assertEquals(1, sService.mFolders.size());
		sService.mFolders.get(0).onEvent(FileObserver.CLOSE_WRITE, "new.txt"); // the host reports no close-write
		syncNow(activity);
		assertEquals("new", read(new File(mData, "demo/My Files (robolectric)/new.txt")));
	}

	@Test
	public void localFilesGoUpOnceAndDeletionsFollow() throws Exception
	{
		write(ext("Sync/a.txt"), "aa");
		write(ext("Sync/sub/b.txt"), "bbb");
		// A name containing ".gcd." is not uploaded, as the check below shows.
		write(ext("Sync/skip.gcd.txt"), "no");
		MainActivity activity = signedInWithoutMyFiles();
		attach(activity, ext("Sync"));
		syncNow(activity);
		assertEquals("aa", read(new File(mData, "demo/" + NAME + "/a.txt")));
		assertEquals("bbb", read(new File(mData, "demo/" + NAME + "/sub/b.txt")));
		assertFalse(new File(mData, "demo/" + NAME + "/skip.gcd.txt").exists());
		// After the first sync no tasks remain, so each file went up.
		assertTrue(tasks().isEmpty());

		// Reporting a change while LocalFolders is unchanged keeps one folder and queues nothing,
		// so no file is uploaded twice.
		activity.NotifyServiceAttachedFolderChanged();
		workerDone();
		assertEquals(1, sService.mFolders.size());
		assertTrue(tasks().isEmpty());

		write(ext("Sync/c.txt"), "cc");
		sService.mFolders.get(0).onEvent(FileObserver.CLOSE_WRITE, "c.txt"); // the host reports no close-write
		// Deleting a.txt queues a DELETE for its cloud path, and the test waits for that task
		// before syncing.
		ext("Sync/a.txt").delete();
		waitFor(() -> taskPaths("DELETE").contains("/" + NAME + "/a.txt"));
		syncNow(activity);
		assertEquals("cc", read(new File(mData, "demo/" + NAME + "/c.txt")));
		assertFalse(new File(mData, "demo/" + NAME + "/a.txt").exists());
	}

	@Test
	public void cloudChangesComeDownThroughAGcdName() throws Exception
	{
		MainActivity activity = signedInWithoutMyFiles();
		ext("Sync").mkdirs();
		attach(activity, ext("Sync"));
		// A file put by another session comes down on sync under its final name, and no ".gcd"
		// file is left beside it.
		uploadElsewhere(NAME + "/news/today.txt", "fresh");
		syncNow(activity);
		assertEquals("fresh", read(ext("Sync/news/today.txt")));
		assertFalse(ext("Sync/news/today.txt.gcd").exists());
		// A downloaded file is not queued to go back up.
		assertTrue(taskPaths("SYNCPUT").isEmpty());

		write(ext("Sync/mine.txt"), "mine");
		sService.mFolders.get(0).onEvent(FileObserver.CLOSE_WRITE, "mine.txt");
		syncNow(activity);
		assertTrue(new File(mData, "demo/" + NAME + "/mine.txt").exists());
		// One local upload adds exactly one entry, counted across all slot folders of this
		// folder's change log on the server.
		File[] slots = new File(mData, "demo/43811DCD-8C5A-4EF9-B903-2EEA9CE88487/gsync_" + NAME + "/ChangeLog").listFiles();
		int entries = 0;
		for (File slot : slots)
			entries += slot.list().length;
		assertEquals(1, entries);
	}

	@Test
	public void theTaskManagerShowsRunsAndDeletesTasks() throws Exception
	{
		final MainActivity activity = signedInWithoutMyFiles();
		TaskManager tm = new TaskManager(activity);
		tm.Open();
		// The task names a file that does not exist yet, with size 4, so the sync fails it and it
		// stays as failed.
		tm.AddTask("SYNCPUT", "late.txt", ext("late.txt").getPath(), "", 4);
		tm.Close();
		syncNow(activity);
		assertEquals(TaskManager.STATUS_FAILED, tasks().get(0).mTaskStatus);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_taskman));
		idle();
		final TaskManagerUI ui = (TaskManagerUI) activity.getSupportFragmentManager().findFragmentByTag("taskmanagerui");
		GladTask failed = ui.mAdapter.getItem(0);
		// A waiting task's row hides the run button.
		failed.mTaskStatus = TaskManager.STATUS_WAITING;
		View waiting = ui.mAdapter.getView(0, null, null);
		assertEquals(View.INVISIBLE, waiting.findViewById(R.id.run).getVisibility());
		failed.mTaskStatus = TaskManager.STATUS_FAILED;
		View row = ui.mAdapter.getView(0, waiting, null); // the list hands back a row it showed before
		// The reused row must show the failed task again: second line is the path with its size,
		// the icon is the error image, the run button is visible.
		assertEquals("SYNCPUT", ((TextView) row.findViewById(R.id.task_name)).getText().toString());
		assertEquals("late.txt, 4 Bytes", ((TextView) row.findViewById(R.id.Taskpara1)).getText().toString());
		assertEquals(R.drawable.error, shadowOf(((ImageView) row.findViewById(R.id.fileIcon)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, row.findViewById(R.id.run).getVisibility());

		// Once the file exists, run retries the task; success removes it and the file is on the
		// server.
		write(ext("late.txt"), "late");
		row.findViewById(R.id.run).performClick();
		waitFor(() -> tasks().isEmpty());
		assertEquals("late", read(new File(mData, "demo/late.txt")));

		tm.Open();
		tm.AddTask("DELETE", "nothing.txt", "", "", 0);
		tm.Close();
		// The task was added outside the screen, so the list is reloaded before its row is used.
		ui.LoadTasks();
		// Deleting a row asks first; confirming removes the task from the database and from the
		// list.
		ui.mAdapter.getView(0, null, null).findViewById(R.id.delete).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(tasks().isEmpty());
		assertEquals(0, ui.mAdapter.getCount());
	}

	@Test
	public void anEditedDownloadIsSentBack() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		final MainActivity activity = signedInWithoutMyFiles();
		open(activity, "a.txt", "a.txt_***5");
		// The download button hands the cached file to another app, seen as a started activity.
		activity.findViewById(R.id.btn_download).performClick();
		waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
		final File cached = new File(OfflineManager.getLocalFilePathByCloudFullPath("a.txt"));
		write(cached, "hello, edited");
		// The newest watcher is the one set up for the file just opened.
		FileOpenInManager watcher = DropFolderService.sMonitors.get(DropFolderService.sMonitors.size() - 1);
		for (int i = 0; i < 4; i++)
			watcher.onEvent(FileObserver.MODIFY, null); // one save, several events
		// Several events from one save give a single SYNCPUT; waiting also until no check is still
		// running ensures no later one adds another.
		waitFor(() -> taskPaths("SYNCPUT").contains("a.txt") && !watching());
		assertEquals(1, tasks().size());
		// The second parameter is a snapshot copy of the edit, the third "delAfterSucceed", and
		// the snapshot is gone after the upload.
		final File snapshot = new File(tasks().get(0).mTaskPara2);
		assertEquals("delAfterSucceed", tasks().get(0).mTaskPara3);
		syncNow(activity);
		assertEquals("hello, edited", read(new File(mData, "demo/a.txt")));
		assertFalse(snapshot.exists());
	}

	@Test
	public void theServiceStartedAtBootSyncsWithTheStoredSession() throws Exception
	{
		// Signs in, attaches the folder on the server and stores LocalFolders before any activity
		// exists.
		WcfClientLibStorage client = new WcfClientLibStorage(RuntimeEnvironment.getApplication());
		client.updateUserEndPoint(mUrl);
		assertTrue(client.JsonLogin("demo", "secret").isSuccess());
		ext("Sync").mkdirs();
		assertTrue(client.AttachLocalFolder(NAME, ext("Sync").getPath(), "host-1").isSuccess());
		GladSettings gs = new GladSettings();
		gs.SetSettings("LocalFolders", NAME + "," + ext("Sync").getPath());
		gs.Close();
		uploadElsewhere(NAME + "/boot.txt", "at boot");

		// The boot receiver starts DropFolderService while no MainActivity is alive.
		new BootCompleteReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DropFolderService.class.getName(), started.getComponent().getClassName());
		assertNull(MainActivity.mThisActivity);
		sService = Robolectric.buildService(DropFolderService.class, started).create().startCommand(0, 1).get();
		// The service alone, using the stored session, downloads the file the other session put.
		waitFor(() -> ext("Sync/boot.txt").exists());
		assertEquals("at boot", read(ext("Sync/boot.txt")));
	}
}
