/*
 * Checks browsing the demo user's cloud folders against the stub server, which lists whatever the
 * test writes under mData. Each test seeds files, signs in, then drives the pager with open, back,
 * refresh and row taps, and uses waitFor to idle the main looper until the listing arrives. The
 * later tests cover the edge cases: a folder deleted after it was listed, a session ended by a
 * second client, an activity stopped while thumbnail tasks are queued, and a lost network, where
 * listings come from the device cache.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Browsing the cloud folders through the pager, online and from the on-device cache. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends CloudTestBase
{
	@Test
	public void foldersOpenAsPagesAndBackGoesUp() throws Exception
	{
		// Docs gets two files and a subfolder, and Empty stays empty; the server serves these
		// folders as they are on disk.
		cloudFile("demo", "Docs/b.txt", "bb");
		cloudFile("demo", "Docs/A", "a");
		new File(mData, "demo/Docs/Zed").mkdirs();
		new File(mData, "demo/Empty").mkdirs();
		MainActivity activity = signedIn();
		open(activity, "Docs", "Docs");
		assertEquals("Docs", activity.mSectionsPagerAdapter.getPageTitle(1));
		// The folder Zed is listed before the files, so b.txt is row 2, the row whose attribute
		// line is read below.
		assertEquals(Arrays.asList("Zed", "A", "b.txt"), names(page(activity)));
		TextView attr = (TextView) page(activity).listAdapter.getView(2, null, page(activity).mList).findViewById(R.id.fileattr);
		// Only the start is fixed: "2 Bytes" is the size of the two-byte content "bb".
		assertTrue(attr.getText().toString().startsWith("2 Bytes , 20"));

		// A file opens as a page whose path is the name, "_***" and its byte count, here 2;
		// shown() does not wait for a listing on such a path.
		open(activity, "b.txt", "Docs/b.txt_***2");
		assertEquals("b.txt", activity.mSectionsPagerAdapter.getPageTitle(2));
		// The extra idle lets the file page fill its views before the size is read.
		idle();
		TextView size = (TextView) activity.findViewById(R.id.textViewFileSize);
		assertEquals("2 Bytes", size.getText().toString());

		// Each back pops one page: first from the file page to Docs, then to the root, whose path
		// is the empty string.
		back(activity, "Docs");
		back(activity, "");
		assertNull(activity.mSectionsPagerAdapter.getFragment(1)); // the page left is gone
		open(activity, "Empty", "Empty");
		// The empty folder's page shows this text in the view that emptyText looks up.
		assertEquals("(Empty Folder)", emptyText(page(activity)));
		back(activity, "");
		// On the root page there is nothing to pop, so back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshShowsNewCloudFiles() throws Exception
	{
		final MainActivity activity = signedIn();
		// The file is written after the first listing, so only a new request can show it; both the
		// menu item and RefreshCurrentFrame must fetch again.
		cloudFile("demo", "new.txt", "n");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> names(page(activity)).contains("new.txt"));
		cloudFile("demo", "newer.txt", "n");
		activity.mSectionsPagerAdapter.RefreshCurrentFrame();
		waitFor(() -> names(page(activity)).contains("newer.txt"));
	}

	@Test
	public void aFolderWhosePathHoldsAnOpenPagesNameGetsItsOwnPage() throws Exception
	{
		cloudFile("demo", "Docs/Sub/s.txt", "s");
		// MyDocs holds "Docs" in its name while pages for Docs and Docs/Sub are still open.
		cloudFile("demo", "MyDocs/x.txt", "x");
		final MainActivity activity = signedIn();
		open(activity, "Docs", "Docs");
		open(activity, "Sub", "Docs/Sub");
		activity.mViewPager.setCurrentItem(0);
		// Waiting for MyDocs in the list makes sure the root page shows its own listing before the
		// row is looked up.
		waitFor(() -> page(activity).mListShown && names(page(activity)).contains("MyDocs"));
		open(activity, "MyDocs", "MyDocs");
		// The page must show MyDocs' content, x.txt alone, and not a page already open for Docs.
		assertEquals(Arrays.asList("x.txt"), names(page(activity)));
	}

	@Test
	public void aFailedListingShowsItsReason() throws Exception
	{
		new File(mData, "demo/Gone").mkdirs();
		final MainActivity activity = signedIn();
		// Gone is the only entry when the root is listed, so row 0 asks the server for a folder
		// that no longer exists.
		new File(mData, "demo/Gone").delete();
		DirListFragment root = page(activity);
		root.mList.performItemClick(null, 0, 0);
		// The server's reason reaches the user as a toast, and the page then shows a retry text in
		// place of a listing.
		waitFor(() -> "PATH_NOT_FOUND".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("(Please Try Again)", emptyText(page(activity)));
	}

	@Test
	public void leavingWhileAListingLoadsReturnsAtOnce() throws Exception
	{
		final ActivityController<MainActivity> app = signedInApp();
		// The root listing's own thumbnail task must end first, so that the queued task below is
		// the only one left.
		waitFor(() -> page(app.get()).mThumTask != null && page(app.get()).mThumTask.mDone);
		whileTheSerialExecutorIsBusy(() -> {
			page(app.get()).StartAsyncTask(); // as a listing that arrives queues its thumbnails
			final DirListFragment.ThumbAsyncTask queued = page(app.get()).mThumTask;
			// The queued task is released only after 5 s, so a stop that waited for it would take
			// about 5000 ms and fail the 2000 ms limit.
			long took = timeOf(() -> app.pause().stop(), () -> queued.mDone = true);
			assertTrue("stopping took " + took + " ms", took < 2000);
		});
	}

	@Test
	public void anExpiredSessionReopensTheLoginDialog() throws Exception
	{
		final MainActivity activity = signedIn();
		WcfClientLibStorage client = activity.getMainApplication().getClient();
		// A second client with the same token logs out, which ends on the server the session the
		// app still holds.
		WcfClientLibStorage other = new WcfClientLibStorage(activity, client.x_glad_token, null);
		other.updateUserEndPoint(mUrl);
		assertTrue(other.JsonLogout().isSuccess());
		// The refresh is refused, and the app reopens the login dialog with the reason shown in
		// it.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> topDialog() != null);
		assertEquals("Session Expired, Please Login Again.",
				((TextView) topDialog().findViewById(R.id.textViewReasonHint)).getText().toString());
	}

	@Test
	public void disconnectedFoldersComeFromTheDeviceCache() throws Exception
	{
		cloudFile("demo", "Docs/b.txt", "bb");
		MainActivity activity = signedIn();
		// Docs is listed once while online, which fills the device cache.
		open(activity, "Docs", "Docs");
		back(activity, "");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With the network reported as disconnected and the server stopped, Docs can only come
		// from the cache, and the root page title names the user and the disconnected state.
		mServer.destroy();
		open(activity, "Docs", "Docs");
		assertEquals(Arrays.asList("b.txt"), names(page(activity)));
		assertEquals("Dalrenex Cloud Drive (demo, disconnected)", activity.mSectionsPagerAdapter.getPageTitle(0));
	}
}
