/*
 * Drives MainActivity through what reaches it from outside: SEND and VIEW intents carrying files
 * from other apps, an exception escaping a background thread, and connectivity and power
 * broadcasts. Each test builds its state through the CloudTestBase helpers (the stub server at
 * mUrl, cloudFile, launch, page, waitFor) and then checks what the activity shows or does.
 * MediaProvider stands in for another app's content provider. storedSession signs in and stores
 * settings before launch, so the activity starts with a session.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What arrives from the host: files shared from other apps, crashes and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class HostTest extends CloudTestBase
{
	/** The media store of another app: answers the DATA column of the one file it shares, or no row without one. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Set by each test before the provider is queried. It is static because Robolectric
		 * creates the provider instance itself.
		 */
		static String sPath;
		/**
		 * Every cursor handed out is kept, so a test can count the queries and check that each
		 * cursor was closed.
		 */
		static java.util.List<Cursor> sAnswers = new java.util.ArrayList<Cursor>();

		@Override public boolean onCreate() { return true; }
		/**
		 * The cursor always has the single DATA column. It holds one row with sPath when that is
		 * set, and no row otherwise, which is what a file unknown to the store looks like.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (sPath != null)
				c.addRow(new Object[] { sPath });
			sAnswers.add(c);
			return c;
		}
		@Override public String getType(Uri uri) { return "text/plain"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Signs in through a separate client so the launched activity finds a stored session. It also
	 * stores the ProductName that the upload title is built from.
	 */
	void storedSession()
	{
		WcfClientLibStorage client = new WcfClientLibStorage(RuntimeEnvironment.getApplication());
		client.updateUserEndPoint(mUrl);
		assertTrue(client.JsonLogin("demo", "secret").isSuccess());
		GladSettings gs = new GladSettings();
		gs.SetSettings("ProductName", "Dalrenex Cloud");
		gs.Close();
	}

	@Test
	public void aFileSentFromAnotherAppIsUploadedHere() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		// Creates an empty folder. The upload target list shows folders only, as the later checks
		// on Docs and a.txt confirm.
		new File(mData, "demo/Docs").mkdirs();
		storedSession();
		// The provider answers the content URI with this real file path, and that file is what
		// ends up uploaded.
		MediaProvider.sPath = local("shared.txt", "from elsewhere").getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media.test");
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.test/1"));
		final MainActivity activity = launch(send).get();
		// mUploadAction puts the activity into pick-a-folder mode: the upload and exit menus are
		// hidden, and upload-here and cancel are shown.
		assertTrue(activity.mUploadAction);
		assertEquals("Upload to Dalrenex Cloud", activity.getTitle().toString());
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		assertTrue(names(page(activity)).contains("Docs"));
		assertFalse(names(page(activity)).contains("a.txt"));
		View root = page(activity).getView();
		assertEquals(View.GONE, root.findViewById(R.id.menu_upload).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.menu_exitt).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.menu_uploadtot).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.menu_cancel).getVisibility());
		// Uploading into the opened folder finishes the activity with RESULT_OK once the file is
		// on the stub server's disk.
		open(activity, "Docs", "Docs");
		page(activity).getView().findViewById(R.id.menu_uploadtot).performClick();
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("from elsewhere", new String(Files.readAllBytes(new File(mData, "demo/Docs/shared.txt").toPath()), "UTF-8"));
	}

	@Test
	public void aViewedFileCanBeCancelledAndAppDataIsRefused() throws Exception
	{
		storedSession();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(local("v.txt", "v")));
		final MainActivity activity = launch(view).get();
		assertTrue(activity.mUploadAction);
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		page(activity).getView().findViewById(R.id.menu_cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		// A file inside the app's own data directory is not offered for upload, so the activity
		// starts normally with its plain title.
		File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/secret.txt");
		MainActivity plain = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own))).get();
		assertFalse(plain.mUploadAction);
		assertEquals("Dalrenex Cloud", plain.getTitle().toString());
	}

	@Test
	public void aPictureTheMediaStoreLacksGetsNoThumbnailAndLeavesNoCursorOpen() throws Exception
	{
		MediaProvider.sPath = null;
		MediaProvider.sAnswers.clear();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Only getBitmap is used, so an inner task on a fresh dialog with a null argument is
		// enough.
		ChoseFileDlg.ThumbAsyncTask lookup = new ChoseFileDlg().new ThumbAsyncTask(null);
		// The store has no row for the path, so no bitmap comes back, and every cursor must still
		// be closed even though it was empty.
		assertEquals(null, lookup.getBitmap(RuntimeEnvironment.getApplication().getContentResolver(), "/sdcard/DCIM/a.jpg"));
		assertEquals(2, MediaProvider.sAnswers.size()); // the path, then its other mount point
		for (Cursor c : MediaProvider.sAnswers)
			assertTrue(c.isClosed());
	}

	@Test
	public void aCrashOffersToReportTheError() throws Exception
	{
		final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		// An exception escaping a non-UI thread should reach the app's uncaught-exception handler
		// and bring up the Sorry notice.
		Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
		crashing.start();
		crashing.join();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Sorry".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.sorry_crashed), shadowOf(notice).getMessage().toString());
		// Accepting starts an intent that wraps the actual mail intent in EXTRA_INTENT. The mail's
		// text carries the exception and its message.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null); // clicks run on the notice's thread
		Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
	}

	@Test
	public void connectivityAndPowerBroadcastsReachTheApp() throws Exception
	{
		final MainActivity activity = signedIn();
		cloudFile("demo", "late.txt", "l");
		// A connectivity-restored broadcast should reload the list and pick up the file created
		// after sign-in.
		Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		RuntimeEnvironment.getApplication().sendBroadcast(net);
		waitFor(() -> page(activity).mListShown && names(page(activity)).contains("late.txt"));

		// The receiver copies status, plug type and level into the static MainActivity fields
		// checked below.
		Intent power = new Intent(Intent.ACTION_POWER_CONNECTED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC).putExtra(BatteryManager.EXTRA_LEVEL, 80);
		RuntimeEnvironment.getApplication().sendBroadcast(power);
		idle();
		assertTrue(MainActivity.androidIsCharging);
		assertTrue(MainActivity.androidAcCharging);
		assertEquals(80, MainActivity.androidBatteryLevel);
	}
}
