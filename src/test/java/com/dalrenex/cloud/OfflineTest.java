/*
 * Exercises keeping cloud files and folders available offline: the keep-offline toggle on a file
 * page, the Offline Favorites dialog that syncs and lists marked items, the badges and icons the
 * listing shows for local copies, and opening cached copies with no network. The helpers chain in
 * order. keep marks an item from its page, favorites opens the dialog and waits for its first
 * sync, sync runs it again, and cached maps a cloud path to its local copy through OfflineManager.
 * The last tests check the fallback roots when external storage is unmounted, and how offline
 * status compares ETag and size.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrenex.client.OfflineManager;
import com.dalrenex.client.OfflineStatus;
import com.dalrenex.client.WcfClientLibStorage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Keeping files and folders offline, the Offline Favorites dialog, and using them disconnected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTest extends CloudTestBase
{
	static File cached(String cloudPath)
	{
		// The local path the cache uses for a cloud path, whether or not that file exists yet.
		return new File(OfflineManager.getLocalFilePathByCloudFullPath(cloudPath));
	}

	/** Opens the page of a listed file or (through its row's open button) folder and toggles "keep offline". */
	static void keep(MainActivity activity, String name) throws Exception
	{
		DirListFragment page = page(activity);
		// A file's page is opened by name and is expected to carry the title
		// cloudFullPath_***size. A folder's page is reached through the disclose button on its
		// row.
		int row = names(page).indexOf(name);
		FileNode fn = page.listAdapter.getItem(row);
		// Remembered so that back() returns to and checks the same folder. A null current dir is
		// the root and is compared as an empty string.
		String current = activity.mSectionsPagerAdapter.getCurrentDir() == null ? "" : activity.mSectionsPagerAdapter.getCurrentDir();
		if (fn.isIsFolder())
		{
			page.listAdapter.getView(row, null, page.mList).findViewById(R.id.imageButtonRowDisclose).performClick();
			idle();
		}
		else
			open(activity, name, fn.cloudFullPath + "_***" + fn.getSize());
		// The toggle is on the page just opened. back then returns to the listing at current.
		activity.findViewById(R.id.toggleButtonOffline).performClick();
		back(activity, current);
	}

	static OfflineItemsDlgFragment favorites(MainActivity activity) throws Exception
	{
		// Opens the dialog through the options menu and waits for the sync it starts when shown,
		// which ends with the Sync done status.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_offline));
		idle();
		final OfflineItemsDlgFragment dlg = (OfflineItemsDlgFragment) activity.getSupportFragmentManager().findFragmentByTag("offlinefavorite");
		waitFor(() -> !dlg.SyncInProgress && "Sync done".equals(dlg.mStatus.getText().toString()));
		return dlg;
	}

	static void sync(final OfflineItemsDlgFragment dlg) throws Exception
	{
		// The status is cleared first, so the wait below sees a fresh Sync done and not the text
		// left from the previous run.
		dlg.mStatus.setText("");
		dlg.getView().findViewById(R.id.sync).performClick();
		waitFor(() -> !dlg.SyncInProgress && "Sync done".equals(dlg.mStatus.getText().toString()));
	}

	static void tap(ListView list, int row)
	{
		// performItemClick needs a row view, so one is built from the adapter for that position.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
	}

	@Test
	public void theToggleMarksAndUnmarksAFile() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		MainActivity activity = signedIn();
		keep(activity, "a.txt");
		WcfClientLibStorage client = activity.getMainApplication().getClient();
		FileNode a = page(activity).listAdapter.getItem(0);
		// a.txt is the only file, so it is the first listed item.
		assertTrue(client.isPathMarkedOffline("a.txt", a));
		open(activity, "a.txt", "a.txt_***5");
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggleButtonOffline)).isChecked());
		activity.findViewById(R.id.toggleButtonOffline).performClick();
		assertFalse(client.isPathMarkedOffline("a.txt", a));

		OfflineManager.clearEverything(); // the whole cache, its folder included
		// Toggling on still marks the file after the whole cache is gone.
		activity.findViewById(R.id.toggleButtonOffline).performClick();
		assertTrue(client.isPathMarkedOffline("a.txt", a));
	}

	@Test
	public void syncDownloadsWhatIsOutOfDate() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		cloudFile("demo", "Docs/b.txt", "bb");
		cloudFile("demo", "Docs/Sub/c.txt", "ccc");
		MainActivity activity = signedIn();
		keep(activity, "a.txt");
		keep(activity, "Docs");
		// Two marked items, the file and the folder. The first sync downloads both, including the
		// nested Sub folder.
		OfflineItemsDlgFragment dlg = favorites(activity);
		assertEquals(2, dlg.m_listAdapter.getCount());
		assertEquals("hello", read(cached("a.txt")));
		assertEquals("ccc", read(cached("Docs/Sub/c.txt")));

		// The server copies of a.txt and b.txt change, while c.txt is changed only locally.
		cloudFile("demo", "a.txt", "HELLO!");
		cloudFile("demo", "Docs/b.txt", "BB");
		Files.write(cached("Docs/Sub/c.txt").toPath(), "xyz".getBytes("UTF-8"));
		// Out-of-date files are downloaded again. The locally edited c.txt, whose server copy did
		// not change, is kept and not overwritten.
		sync(dlg);
		assertEquals("HELLO!", read(cached("a.txt")));
		assertEquals("BB", read(cached("Docs/b.txt")));
		assertEquals("xyz", read(cached("Docs/Sub/c.txt")));

		// A local edit to a.txt, made after its last download, also survives a sync.
		Files.write(cached("a.txt").toPath(), "unsent".getBytes("UTF-8"));
		sync(dlg);
		assertEquals("unsent", read(cached("a.txt")));
	}

	@Test
	public void theDialogBrowsesOpensAndRemovesMarkedItems() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		cloudFile("demo", "Docs/b.txt", "bb");
		cloudFile("demo", "Docs/d.txt", "dd");
		final MainActivity activity = signedIn();
		keep(activity, "Docs");
		keep(activity, "a.txt");
		final OfflineItemsDlgFragment dlg = favorites(activity);
		// The order of the two marked items is not fixed, so the folder's row is found by its
		// folder flag.
		int docs = dlg.m_listAdapter.getItem(0).isIsFolder() ? 0 : 1;
		tap(dlg.mList, docs);
		// Tapping a folder opens it inside the dialog, with its path bar shown and its two files
		// listed.
		waitFor(() -> dlg.showedCurrentNodeContent != null);
		assertEquals(View.VISIBLE, dlg.pathContainer.getVisibility());
		assertEquals("Docs", dlg.pathTextView.getText().toString());
		assertEquals(2, dlg.m_listAdapter.getCount());
		// Tapping a cached file starts a VIEW intent on the local copy.
		tap(dlg.mList, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(cached("Docs/b.txt").getPath(), view.getData().getPath());
		// Once the local copy is removed, tapping the file shows a toast instead of starting an
		// intent.
		cached("Docs/d.txt").delete();
		tap(dlg.mList, 1);
		assertEquals("File doesn't exist locally.", ShadowToast.getTextOfLatestToast());

		dlg.m_listAdapter.getItem(0).currentSize = 1; // a row that showed a download in progress
		View syncing = dlg.m_listAdapter.getView(0, null, dlg.mList);
		assertEquals(View.VISIBLE, syncing.findViewById(R.id.progressBarSync).getVisibility());
		// An up-to-date row that reuses the syncing row's view must hide the progress bar again,
		// so reused views are reset.
		dlg.m_listAdapter.getItem(1).offlineStatus = OfflineStatus.OfflineUptoDate;
		View upToDate = dlg.m_listAdapter.getView(1, syncing, dlg.mList);
		assertEquals(View.INVISIBLE, upToDate.findViewById(R.id.progressBarSync).getVisibility());

		// Back is sent to the dialog itself as a down and up pair.
		dlg.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dlg.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(dlg.isAdded()); // one press goes up one level
		assertEquals(2, dlg.m_listAdapter.getCount());
		// Removing a mark is refused with a toast while a sync runs. The flag is set by hand to
		// reach that branch.
		dlg.SyncInProgress = true;
		dlg.m_listAdapter.getView(docs, null, dlg.mList).findViewById(R.id.delete).performClick();
		assertEquals(activity.getString(R.string.sync_in_progress_please_try_again_later), ShadowToast.getTextOfLatestToast());
		dlg.SyncInProgress = false;
		dlg.m_listAdapter.getView(docs, null, dlg.mList).findViewById(R.id.delete).performClick();
		// After the removal, one item is left both in the dialog and in the client's stored marks.
		assertEquals(1, dlg.m_listAdapter.getCount());
		assertEquals(1, activity.getMainApplication().getClient().newArray_GetAllOfflineMarker().size());
		// At the top level, going back closes the dialog.
		dlg.goBack();
		idle();
		assertFalse(dlg.isAdded());
	}

	static BadgeView badge(DirListFragment page, String name)
	{
		View row = page.listAdapter.getView(names(page).indexOf(name), null, page.mList);
		// The icon view carries its badge as its tag, and the badge text is compared with the
		// symbols the listing uses.
		return (BadgeView) row.findViewById(R.id.fileIcon).getTag();
	}

	@Test
	public void theListingShowsLocalCopiesAndKeptItems() throws Exception
	{
		// Image files rather than text, so the listing treats these two entries as pictures.
		ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", cloudFile("demo", "pic.png", ""));
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", cloudFile("demo", "kept.png", ""));
		cloudFile("demo", "a.txt", "hello");
		cloudFile("demo", "Docs/b.txt", "bb");
		final MainActivity activity = signedIn();
		keep(activity, "Docs");
		keep(activity, "a.txt");
		// The favorites dialog runs the first sync, which caches a.txt and Docs, and is then
		// closed.
		favorites(activity).dismiss();
		keep(activity, "kept.png");
		open(activity, "pic.png", "pic.png_***" + new File(mData, "demo/pic.png").length());
		// Downloading pic.png leaves a local copy without marking it offline. The wait ends when
		// the viewer intent starts.
		activity.findViewById(R.id.btn_download).performClick();
		waitFor(() -> shadowOf(activity).getNextStartedActivity() != null);
		back(activity, "");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> page(activity).mListShown && node(page(activity), "pic.png").mTB != null
				&& node(page(activity), "kept.png").mTB != null);
		DirListFragment page = page(activity);
		// The downloaded copy gets a check mark, the kept picture a star, and the kept folder the
		// text 1.
		assertEquals("\u2713", badge(page, "pic.png").getText().toString());
		assertEquals(View.VISIBLE, badge(page, "pic.png").getVisibility());
		assertEquals("\u2605", badge(page, "kept.png").getText().toString());
		assertEquals("1", badge(page, "Docs").getText().toString());
		View a = page.listAdapter.getView(names(page).indexOf("a.txt"), null, page.mList);
		// The cached text file also switches its icon to the check_bm variant.
		assertEquals(R.drawable.filetxt_check_bm, shadowOf(((ImageView) a.findViewById(R.id.fileIcon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void disconnectedOnlyCachedFilesOpen() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		cloudFile("demo", "b.txt", "bb");
		final MainActivity activity = signedIn();
		keep(activity, "a.txt");
		favorites(activity).dismiss();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is made disconnected before the refresh, so the listing comes from the
		// cache, as isCacheItem on the first node shows.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> page(activity).mListShown && page(activity).listAdapter.getCount() > 0 && page(activity).listAdapter.getItem(0).isCacheItem);
		// The click is routed by position with a null view. An uncached file cannot open while
		// disconnected, and the cached one opens from its local path.
		page(activity).mList.performItemClick(null, names(page(activity)).indexOf("b.txt"), 0);
		assertEquals(activity.getString(R.string.disconnected_mode_and_file_does_not_exist_locally), ShadowToast.getTextOfLatestToast());
		page(activity).mList.performItemClick(null, names(page(activity)).indexOf("a.txt"), 0);
		assertEquals(cached("a.txt").getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void anUnmountedCardHoldsNeitherCacheNorSettings() throws Exception
	{
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		// Both cached roots are reset, so the next calls work them out again under the unmounted
		// state.
		setStatic(OfflineManager.class, "m_DalrenexRootCacheFolder", null);
		setStatic(GladSettings.class, "m_ConfigRoot", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With no mounted card, the cache and settings roots both fall under the app's own cache
		// directory.
		assertTrue(OfflineManager.getDalrenexRootCacheFolder().startsWith(activity.getCacheDir().getPath()));
		assertTrue(GladSettings.GetConfigRoot().startsWith(activity.getCacheDir().getPath()));
	}

	@Test
	public void offlineStatusComparesETagAndSize() throws Exception
	{
		WcfClientLibStorage client = new WcfClientLibStorage(RuntimeEnvironment.getApplication());
		FileNode saved = new FileNode();
		saved.setKey("a.txt");
		saved.cloudFullPath = "a.txt";
		saved.setETag("e1");
		saved.setSize(5);
		// There is no local copy yet, so the status is out of date.
		assertEquals(OfflineStatus.OfflineOutofDate, client.checkOfflineStatus(saved));
		cached("a.txt").getParentFile().mkdirs();
		Files.write(cached("a.txt").toPath(), "hello".getBytes("UTF-8"));
		// Once a copy and its metadata are saved, the same node is up to date.
		OfflineManager.SaveOnDeviceMetaFileAfterSuccessDownload("a.txt", saved);
		assertEquals(OfflineStatus.OfflineUptoDate, client.checkOfflineStatus(saved));
		FileNode listed = new FileNode(saved);
		// A different ETag alone, and a different size alone, each make the status out of date
		// again.
		listed.setETag("e2");
		assertEquals(OfflineStatus.OfflineOutofDate, client.checkOfflineStatus(listed));
		listed.setETag("e1");
		listed.setSize(6);
		assertEquals(OfflineStatus.OfflineOutofDate, client.checkOfflineStatus(listed));
	}
}
