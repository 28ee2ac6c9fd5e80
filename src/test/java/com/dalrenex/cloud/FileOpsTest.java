/*
 * Checks the file operations against the stub server: new folder, rename, delete, upload, update,
 * download, and the file page's icon, size, lock and preview. The static helpers type into the
 * newest alert, tap rows of the picker dialogs (which are fragments found by the tag "chosefile"),
 * and wait for failure alerts or view intents. Several tests hold AsyncTask's serial executor with
 * whileTheSerialExecutorIsBusy and use timeOf to check that closing a dialog or stopping the
 * activity returns within 2 s instead of waiting for a queued thumbnail task. Failures are
 * provoked by changing mData behind the app, for example by putting a folder where the app expects
 * a file.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrenex.client.OfflineManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** New folder, rename, delete, upload, update, download and the file page, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileOpsTest extends CloudTestBase
{
	/** Types into the newest alert dialog's field and presses its OK button. */
	static void answer(int field, String text)
	{
		// The field id depends on the dialog: editTextAccessPoint in the new folder dialog,
		// editNewFileName in the rename dialog.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(field)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the OK button posts to the main looper before the caller checks the
		// result.
		idle();
	}

	static String alertMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static View button(MainActivity activity, int id)
	{
		return activity.findViewById(id);
	}

	/** Taps a row of a list in a dialog, with the row's view as a user's tap gives it. */
	static void tap(ListView list, String name)
	{
		// A name that is not listed fails here instead of clicking row -1.
		int i = row(list, name);
		if (i < 0)
			throw new AssertionError("no row " + name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	static int row(ListView list, String name)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// The adapter's items are FileNode, matched by key, the name as listed; the first
			// match wins and -1 means no row.
			if (((FileNode) list.getAdapter().getItem(i)).getKey().equals(name))
				return i;
		}
		return -1;
	}

	@Test
	public void newFoldersGoIntoTheCurrentFolder() throws Exception
	{
		new File(mData, "demo/Docs").mkdirs();
		final MainActivity activity = signedIn();
		// The first folder is made through the page's own button at the root, the second through
		// the menu item inside Docs, so both paths must create in the current folder.
		page(activity).getView().findViewById(R.id.menu_createfolder).performClick();
		idle();
		answer(R.id.editTextAccessPoint, "Plans");
		waitFor(() -> names(page(activity)).contains("Plans"));
		open(activity, "Docs", "Docs");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_createfolder));
		idle();
		answer(R.id.editTextAccessPoint, "Sub");
		waitFor(() -> names(page(activity)).contains("Sub"));
		assertTrue(new File(mData, "demo/Docs/Sub").isDirectory());
	}

	@Test
	public void renameAndDeleteFromTheFilePage() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		cloudFile("demo", "z.txt", "zz");
		final MainActivity activity = signedIn();
		open(activity, "a.txt", "a.txt_***5");
		button(activity, R.id.btn_rename).performClick();
		idle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("a.txt", ((EditText) rename.findViewById(R.id.editNewFileName)).getText().toString());
		// An empty name is refused with an alert and no request, so the rename dialog has to be
		// opened again for the next try.
		answer(R.id.editNewFileName, "");
		assertEquals("Name is required", alertMessage());
		button(activity, R.id.btn_rename).performClick();
		idle();
		answer(R.id.editNewFileName, "b.txt");
		// The condition needs the root page, b.txt and no a.txt at once, so a listing from before
		// the rename cannot pass it.
		waitFor(() -> shown(activity, "") && names(page(activity)).contains("b.txt") && !names(page(activity)).contains("a.txt"));
		assertEquals("hello", read(new File(mData, "demo/b.txt")));

		open(activity, "z.txt", "z.txt_***2");
		button(activity, R.id.btn_delete).performClick();
		idle();
		// Delete asks first; the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shown(activity, "") && !names(page(activity)).contains("z.txt"));
		assertFalse(new File(mData, "demo/z.txt").exists());
	}

	@Test
	public void failuresShowTheServersReason() throws Exception
	{
		new File(mData, "demo/Plans").mkdirs();
		cloudFile("demo", "a.txt", "hello");
		// Plans and b.txt already exist, so creating Plans and renaming a.txt to b.txt both
		// collide on the server.
		cloudFile("demo", "b.txt", "bb");
		final MainActivity activity = signedIn();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_createfolder));
		idle();
		answer(R.id.editTextAccessPoint, "Plans");
		waitForFailure("Create Folder", "Failed:ALREADY_EXISTS");

		open(activity, "a.txt", "a.txt_***5");
		button(activity, R.id.btn_rename).performClick();
		idle();
		answer(R.id.editNewFileName, "b.txt");
		waitForFailure("Rename", "Failed:ALREADY_EXISTS");

		// The app still shows a.txt's page after the failed rename; removing the file on disk
		// makes the delete fail with PATH_NOT_FOUND.
		new File(mData, "demo/a.txt").delete();
		button(activity, R.id.btn_delete).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForFailure("Delete", "Failed:PATH_NOT_FOUND");
	}

	static void waitForFailure(final String title, String message) throws Exception
	{
		// Matching the title keeps the alert of an earlier step from ending the wait; there may be
		// no alert at all yet.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertEquals(message, alertMessage());
	}

	/** Ticks files of the external storage in the page's upload dialog and uploads them. */
	static void upload(MainActivity activity, String... files) throws Exception
	{
		page(activity).getView().findViewById(R.id.menu_upload).performClick();
		idle();
		final ChoseFileUploadDlg dlg = (ChoseFileUploadDlg) activity.getSupportFragmentManager().findFragmentByTag("chosefile");
		// Tapping External Storage lists it in the background, and the wait lets that listing
		// arrive before the files are ticked.
		tap(dlg.mList, "External Storage");
		waitFor(() -> dlg.mList.getAdapter().getCount() >= 2);
		for (String f : files)
			tap(dlg.mList, f);
		dlg.getView().findViewById(R.id.uploadfiles).performClick();
	}

	@Test
	public void uploadSendsTheTickedFilesIntoTheCurrentFolder() throws Exception
	{
		new File(mData, "demo/Docs").mkdirs();
		local("one.txt", "first");
		local("two.txt", "second!");
		final MainActivity activity = signedIn();
		open(activity, "Docs", "Docs");
		upload(activity, "one.txt", "two.txt");
		waitFor(() -> names(page(activity)).containsAll(Arrays.asList("one.txt", "two.txt")));
		assertEquals("second!", read(new File(mData, "demo/Docs/two.txt")));

		new File(mData, "demo/Docs/one.txt").delete();
		// The server now refuses the upload, and the app reports its response code in a toast.
		new File(mData, "demo/Docs/one.txt").mkdir(); // the server refuses a file where a folder is
		upload(activity, "one.txt");
		waitFor(() -> "Failed to upload, Response:404".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theUploadDialogFollowsTheActivityAndClosesAtOnce() throws Exception
	{
		local("one.txt", "first");
		ActivityController<MainActivity> app = signedInApp();
		page(app.get()).getView().findViewById(R.id.menu_upload).performClick();
		idle();
		app.recreate(); // as a rotation does
		idle();
		// After recreation the dialog is found again through the new activity's fragment manager,
		// and listing and uploading still work from it.
		final ChoseFileUploadDlg dlg = (ChoseFileUploadDlg) app.get().getSupportFragmentManager().findFragmentByTag("chosefile");
		tap(dlg.mList, "External Storage");
		waitFor(() -> row(dlg.mList, "one.txt") >= 0);
		tap(dlg.mList, "one.txt");
		dlg.getView().findViewById(R.id.uploadfiles).performClick();
		waitFor(() -> new File(mData, "demo/one.txt").exists());

		// The same dialog can also be opened from the activity itself.
		app.get().addFileToCurrentFolder();
		idle();
		final ChoseFileUploadDlg again = (ChoseFileUploadDlg) app.get().getSupportFragmentManager().findFragmentByTag("chosefile");
		int storage = row(again.mList, "External Storage");
		// The storage listing starts here; it arrives inside the block below and queues its
		// thumbnail task behind the test's task.
		again.mList.performItemClick(again.mList.getAdapter().getView(storage, null, again.mList), storage, storage);
		whileTheSerialExecutorIsBusy(() -> {
			idle(); // the listing arrives and queues its thumbnail task
			final ChoseFileUploadDlg.ThumbAsyncTask queued = again.mThumTask;
			// Cancel must close the dialog at once instead of waiting the 5 s until the queued
			// task is released.
			long took = timeOf(() -> again.getView().findViewById(R.id.cancel).performClick(), () -> queued.mDone = true);
			assertTrue("closing took " + took + " ms", took < 2000);
		});
	}

	@Test
	public void theFilePageUpdatesAndDownloads() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		local("new.txt", "new content");
		final MainActivity activity = signedIn();
		open(activity, "a.txt", "a.txt_***5");

		// Upload on a file page replaces that cloud file's content with a chosen local file,
		// picked through a ChoseFileDlg.
		button(activity, R.id.btn_upload).performClick();
		idle();
		final ChoseFileDlg picker = (ChoseFileDlg) activity.getSupportFragmentManager().findFragmentByTag("chosefile");
		whileTheSerialExecutorIsBusy(() -> {
			tap(picker.mList, "External Storage"); // its thumbnail task waits in the queue
			final ChoseFileDlg.ThumbAsyncTask queued = picker.mThumTask;
			// Tapping a file chooses it and closes the picker; this must not wait for the
			// thumbnail task still queued.
			long took = timeOf(() -> tap(picker.mList, "new.txt"), () -> queued.mDone = true);
			assertTrue("choosing took " + took + " ms", took < 2000);
		});
		// The cloud a.txt now holds new.txt's content, so the upload keeps the cloud file's name.
		waitFor(() -> read(new File(mData, "demo/a.txt")).equals("new content"));

		// The original content is written back, so the download below can be told apart from the
		// uploaded file.
		cloudFile("demo", "a.txt", "hello");
		button(activity, R.id.btn_downloadtof).performClick();
		idle();
		ChoseFileDlg chose = (ChoseFileDlg) activity.getSupportFragmentManager().findFragmentByTag("chosefile");
		tap(chose.mList, "External Storage");
		// The file is saved under its cloud name into the storage folder the picker shows.
		chose.getView().findViewById(R.id.downloadto).performClick();
		final File saved = new File(Environment.getExternalStorageDirectory(), "a.txt");
		waitFor(() -> saved.exists() && read(saved).equals("hello"));

		new File(mData, "demo/a.txt").delete();
		new File(mData, "demo/a.txt").mkdir(); // the server refuses a file where a folder is
		button(activity, R.id.btn_upload).performClick();
		idle();
		chose = (ChoseFileDlg) activity.getSupportFragmentManager().findFragmentByTag("chosefile");
		tap(chose.mList, "External Storage");
		tap(chose.mList, "new.txt");
		waitFor(() -> "Failed to upload, Response:404".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadOpensTheCachedCopyAndSkipsUnchangedFiles() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		final MainActivity activity = signedIn();
		open(activity, "a.txt", "a.txt_***5");
		// Download fetches into the offline cache and starts a view intent on the cached copy,
		// with a MIME type that matches the .txt extension.
		button(activity, R.id.btn_download).performClick();
		Intent view = waitForViewIntent(activity);
		File cached = new File(OfflineManager.getLocalFilePathByCloudFullPath("a.txt"));
		assertEquals(android.net.Uri.fromFile(cached), view.getData());
		assertEquals("text/plain", view.getType());
		assertEquals("hello", read(cached));

		// "HELLO" has the same 5 bytes as "hello", so the cached copy is kept; "changed size" has
		// 12 bytes, so the file is fetched again.
		Files.write(cached.toPath(), "HELLO".getBytes("UTF-8"));
		button(activity, R.id.btn_download).performClick();
		waitForViewIntent(activity);
		assertEquals("HELLO", read(cached));
		Files.write(cached.toPath(), "changed size".getBytes("UTF-8"));
		button(activity, R.id.btn_download).performClick();
		waitForViewIntent(activity);
		assertEquals("hello", read(cached));

		TaskManager tm = new TaskManager(activity);
		tm.Open();
		// A pending SYNCPUT task for a.txt makes the download refuse with a toast instead of
		// overwriting the copy that is being uploaded.
		tm.AddTask("SYNCPUT", "a.txt", cached.getPath(), "", 5);
		tm.Close();
		button(activity, R.id.btn_download).performClick();
		waitFor(() -> "File uploading, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
	}

	static Intent waitForViewIntent(final MainActivity activity) throws Exception
	{
		final Intent[] found = new Intent[1];
		// The one-element array lets the lambda keep the intent; getNextStartedActivity consumes
		// the intents, so each call waits for a new one.
		waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, found[0].getAction());
		return found[0];
	}

	@Test
	public void theFilePageShowsIconSizeLockAndPreview() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		BufferedImage img = new BufferedImage(512, 256, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", new File(mData, "demo/pic.png"));
		new File(mData, ".stub").mkdirs();
		// A lock line in the stub's .stub/demo.locks, tab separated, marks a.txt as locked by
		// another user and device.
		Files.write(new File(mData, ".stub/demo.locks").toPath(), "a.txt\tbob\tlaptop\n".getBytes("UTF-8"));
		final MainActivity activity = signedIn();
		open(activity, "a.txt", "a.txt_***5");
		final ImageView icon = (ImageView) activity.findViewById(R.id.imageView1);
		// The icon is chosen by the .txt extension.
		assertEquals(R.drawable.txt_128, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals("5 Bytes", ((TextView) activity.findViewById(R.id.textViewFileSize)).getText().toString());
		final TextView lock = (TextView) activity.findViewById(R.id.textViewClickToOpen);
		// The lock text is filled in later, so it is waited for.
		waitFor(() -> lock.getText().toString().equals("File Locked By :bob - laptop"));

		back(activity, "");
		// The path suffix is pic.png's byte count on disk, as for every file page.
		open(activity, "pic.png", "pic.png_***" + new File(mData, "demo/pic.png").length());
		waitFor(() -> {
			ImageView pic = (ImageView) activity.findViewById(R.id.imageView1);
			// The preview of the 512 by 256 image is shown with a width of 256.
			return pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 256;
		});
	}

	@Test
	public void listingThumbnailsAreKeptInTheIconCache() throws Exception
	{
		BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", new File(mData, "demo/pic.png"));
		MainActivity activity = signedIn();
		final FileNode pic = node(page(activity), "pic.png");
		// A thumbnail is cached under the config root's iconcache folder, named by the file name,
		// its ETag and ".png".
		final File cached = new File(GladSettings.GetConfigRoot() + "/iconcache/pic.png" + pic.getETag() + ".png");
		waitFor(() -> pic.mTB != null && cached.exists());
		activity.mlock.lock(); // CachedBitmap writes the file while it holds the lock
		activity.mlock.unlock();
		// The 200 by 100 image gives a thumbnail 64 pixels wide.
		assertEquals(64, pic.mTB.getWidth());

		// The cached file is replaced by a 10 by 10 image, so a width of 10 after a new launch
		// proves the thumbnail is read from the cache instead of being fetched again.
		ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", cached);
		final MainActivity again = launch(new Intent(Intent.ACTION_MAIN)).get();
		waitFor(() -> page(again) != null && page(again).mListShown && node(page(again), "pic.png").mTB != null);
		assertEquals(10, node(page(again), "pic.png").mTB.getWidth());
	}
}
