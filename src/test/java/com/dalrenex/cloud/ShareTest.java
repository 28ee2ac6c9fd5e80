/*
 * Covers sharing from the app: the e-mail share dialog for folders and files, the web share page
 * used when MobileJSExist is set, and what a recipient can list, write and download. Tests mix the
 * UI, driven through share and message on the newest AlertDialog, with separate
 * WcfClientLibStorage sessions from client that act as owner or recipient against the stub server
 * at mUrl. GROUP is the key under which a recipient's listing holds everything shared with them.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing by e-mail and through the web share page, and what the recipient sees. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends CloudTestBase
{
	/**
	 * Key of the shared-with-me group node in a recipient's listing.
	 */
	static final String GROUP = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";

	WcfClientLibStorage client(String user, String password)
	{
		// A separate signed-in session, independent of the app's own client.
		WcfClientLibStorage c = new WcfClientLibStorage(RuntimeEnvironment.getApplication());
		c.updateUserEndPoint(mUrl);
		assertTrue(c.JsonLogin(user, password).isSuccess());
		return c;
	}

	/** Fills the newest share dialog and presses OK. */
	static void share(String email, String days, boolean full)
	{
		// The fields are the recipient address, the number of days until expiry, and the
		// full-control box.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editTextAccessPoint)).setText(email);
		((EditText) d.findViewById(R.id.editText1)).setText(days);
		((CheckBox) d.findViewById(R.id.fullctrl)).setChecked(full);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String message()
	{
		// Errors and results appear as a new alert, so the newest dialog's message is read.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aFolderIsSharedByEmailAndSharedAgainWithTheSameShare() throws Exception
	{
		cloudFile("demo", "Docs/a.txt", "hello");
		final MainActivity activity = signedIn();
		open(activity, "Docs", "Docs");
		page(activity).getView().findViewById(R.id.menu_share).performClick();
		idle();
		// An empty e-mail and then empty days are each refused with a message. The menu has to be
		// used again to get a fresh dialog.
		share("", "2", false);
		assertEquals("E-mail is required", message());
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_share));
		idle();
		share("bob@example.com", "", false);
		assertEquals("Expiration days is required", message());

		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_share));
		idle();
		// A read-only share: the recipient sees one item in the group, but creating a folder is
		// denied.
		share("bob@example.com", "2", false);
		final WcfClientLibStorage bob = client("bob@example.com", "builder");
		waitFor(() -> bob.JsonDir(GROUP).getContents().size() == 1);
		assertEquals("ACCESS_DENIED", bob.CreateDir(GROUP + "/Docs/new").getReason());

		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_share));
		idle();
		// Sharing again with full control updates the same share. Writing now works, and the
		// stub's share list still holds one line.
		share("bob@example.com", "2", true);
		waitFor(() -> bob.CreateDir(GROUP + "/Docs/new").isSuccess());
		assertTrue(new File(mData, "demo/Docs/new").isDirectory());
		assertEquals(1, Files.readAllLines(new File(mData, ".stub/.shares").toPath()).size());

		// The folder and the share list are removed on the server, so sharing the still-open
		// folder fails and the message relays the stub's reason.
		new File(mData, "demo/Docs/a.txt").delete();
		new File(mData, "demo/Docs/new").delete();
		new File(mData, "demo/Docs").delete();
		new File(mData, ".stub/.shares").delete();
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_share));
		idle();
		share("bob@example.com", "2", false);
		waitFor(() -> message().startsWith("Failed:"));
		assertEquals("Failed:Failed to create share:PATH_NOT_FOUND", message());

		back(activity, "");
		cloudFile("demo", "b.txt", "bb");
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> names(page(activity)).contains("b.txt"));
		open(activity, "b.txt", "b.txt_***2"); // a file page at the root: its folder is the root
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_share));
		idle();
		share("bob@example.com", "2", false);
		waitFor(() -> message().equals("Failed:Failed to create share:PATH_NOT_FOUND")); // the stub shares no root
	}

	@Test
	public void theRecipientBrowsesAndDownloadsTheShare() throws Exception
	{
		cloudFile("demo", "Docs/a.txt", "hello");
		WcfClientLibStorage demo = client("demo", "secret");
		// The share is set up through the owner's client. The last argument of the ACL call, 60
		// here and 0 in the next test, bounds how long the grant lasts.
		String id = demo.PeerAddShare("Docs", "Docs", true, "", "", true, 0, 0).getGuid();
		assertTrue(demo.PeerAddShareAcl("bob@example.com", id, true, false, false, "", 60).isSuccess());
		GladSettings gs = new GladSettings();
		gs.DelSettings("ltoken"); // the session that client() stored is not the app's
		gs.Close();

		final MainActivity activity = signIn("bob@example.com", "builder", mUrl, true);
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		FileNode group = page(activity).listAdapter.getItem(0);
		// The root shows the group as a single peer-share root node, and the group's page keeps
		// that label as its title.
		assertEquals("Files shared with me", group.toString());
		assertEquals(FileNode.ATTR_PEERSHAREROOT, group.getAttribute());
		open(activity, GROUP, GROUP);
		assertEquals("Files shared with me", activity.mSectionsPagerAdapter.getPageTitle(1));
		assertEquals(FileNode.ATTR_PEERSHARE, page(activity).listAdapter.getItem(0).getAttribute());
		open(activity, "Docs", GROUP + "/Docs");
		open(activity, "a.txt", GROUP + "/Docs/a.txt_***5");
		// Downloading a peer-shared file ends with a view intent on a local copy that holds the
		// content.
		activity.findViewById(R.id.btn_download).performClick();
		final Intent[] view = new Intent[1];
		waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals("hello", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void aGrantEndsAfterItsMinutes() throws Exception
	{
		cloudFile("demo", "Docs/a.txt", "hello");
		WcfClientLibStorage demo = client("demo", "secret");
		String id = demo.PeerAddShare("Docs", "Docs", true, "", "", true, 0, 0).getGuid();
		// A second share of the same path is refused rather than duplicated.
		assertEquals("SHARE_ALREADY_EXIST", demo.PeerAddShare("Docs", "Docs", true, "", "", true, 0, 0).getReason());
		// A grant of zero length has already ended, so the recipient sees an empty root and the
		// share path is not found.
		assertTrue(demo.PeerAddShareAcl("bob@example.com", id, true, false, false, "", 0).isSuccess());
		WcfClientLibStorage bob = client("bob@example.com", "builder");
		assertEquals(Arrays.asList(), names(bob.JsonDir("")));
		assertEquals("PATH_NOT_FOUND", bob.JsonDir(GROUP + "/Docs").getReason());
	}

	static java.util.List<String> names(DirResult r)
	{
		// Keys of the listed nodes in order, for comparing whole listings.
		java.util.List<String> n = new java.util.ArrayList<String>();
		for (FileNode f : r.getContents())
			n.add(f.getKey());
		return n;
	}

	@Test
	public void aFileIsSharedThroughTheWebSharePage() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		final MainActivity activity = signedIn();
		// The web share path depends on MobileJSExist, which becomes true some time after sign-in.
		waitFor(() -> activity.MobileJSExist);
		open(activity, "a.txt", "a.txt_***5");
		activity.findViewById(R.id.btn_share).performClick();
		idle();
		WebPageUI page = (WebPageUI) activity.getSupportFragmentManager().findFragmentByTag("webpageui");
		WebView web = (WebView) page.getView().findViewById(R.id.webView1);
		String token = activity.getMainApplication().getClient().x_glad_token;
		String address = mUrl + "/portal/AddSharePage.aspx?p=1&location=a.txt&folder=false&FileSize=5";
		// The page loads with the file's location, folder flag and size in the query. The session
		// token is sent as a header, not in the URL.
		assertEquals(address, shadowOf(web).getLastLoadedUrl());
		assertEquals(token, shadowOf(web).getLastAdditionalHttpHeaders().get("x-glad-token"));

		// The same page is then fetched and posted directly, as the WebView would, to confirm the
		// stub accepts the token and records the share.
		HttpURLConnection get = (HttpURLConnection) new URL(address).openConnection();
		get.setRequestProperty("x-glad-token", token);
		String form = new String(CloudTestBase.readAll(get.getInputStream()), "UTF-8");
		assertTrue(form.contains("name=\"email\""));
		HttpURLConnection post = (HttpURLConnection) new URL(mUrl + "/portal/AddSharePage.aspx").openConnection();
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write(("token=" + token + "&location=a.txt&email=" + URLEncoder.encode("bob@example.com", "UTF-8") + "&days=1")
				.getBytes("UTF-8"));
		out.close();
		assertTrue(new String(CloudTestBase.readAll(post.getInputStream()), "UTF-8").contains("Shared a.txt with bob@example.com."));
		assertEquals(Arrays.asList("a.txt"), names(client("bob@example.com", "builder").JsonDir(GROUP)));

		page.dismiss();
		waitFor(() -> !busyTasks()); // no ping left to answer again
		// With the flag cleared, the share button falls back to the e-mail dialog.
		activity.MobileJSExist = false;
		cloudFile("demo", "b.txt", "bb");
		activity.onBackPressed();
		activity.mSectionsPagerAdapter.notifyDataSetChanged();
		// Opens b.txt's page directly, with 2 as its size.
		activity.OpenFileFragment("b.txt", 2);
		idle();
		activity.findViewById(R.id.btn_share).performClick();
		idle();
		share("bob@example.com", "1", false);
		final WcfClientLibStorage bob = client("bob@example.com", "builder");
		waitFor(() -> names(bob.JsonDir(GROUP)).contains("b.txt"));

		// A name with an ampersand, spaces and a hash checks escaping: it is percent-encoded in
		// the query and HTML-escaped on the page.
		cloudFile("demo", "R&D #1.txt", "rd");
		activity.MobileJSExist = true;
		activity.ShareEx("R&D #1.txt", 2, false);
		idle();
		page = (WebPageUI) activity.getSupportFragmentManager().findFragmentByTag("webpageui");
		address = shadowOf((WebView) page.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
		assertEquals(mUrl + "/portal/AddSharePage.aspx?p=1&location=R%26D%20%231.txt&folder=false&FileSize=2", address);
		get = (HttpURLConnection) new URL(address).openConnection();
		get.setRequestProperty("x-glad-token", token);
		assertTrue(new String(CloudTestBase.readAll(get.getInputStream()), "UTF-8").contains("Share R&amp;D #1.txt (2 bytes)"));
	}
}
