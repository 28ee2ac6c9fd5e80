/*
 * Tests sign-in against the stub server: the listing and title afterwards, which saved values the
 * keep-signed-in choice leaves or clears, the server's refusal message, the default endpoint, and
 * a stored session that skips the dialog. It also covers settings carried to the next login and
 * signing out from the menu or the root exit button. Each test drives the activity through the
 * base class's helpers and polls background work with waitFor before asserting. The last tests
 * call lower-level pieces directly: the settings store after a wipe, login-result parsing and
 * endpoint normalization.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in, the session kept between starts, settings and signing out, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends CloudTestBase
{
	/**
	 * The preferences file where sign-in saves the user and access point; tests read it directly
	 * to see what was written or cleared.
	 */
	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("dalrenex", 0);
	}

	@Test
	public void signInListsTheRootTitledWithProductAndUser() throws Exception
	{
		// One file plus one folder, so the expected listing puts the folder "Docs" before "a.txt".
		cloudFile("demo", "a.txt", "hello");
		new File(mData, "demo/Docs").mkdirs();
		MainActivity activity = signedIn();
		assertEquals(Arrays.asList("Docs", "a.txt"), names(page(activity)));
		// When the user is kept, the title is the product name with the user in parentheses;
		// without keep it is the bare name.
		assertEquals("Dalrenex Cloud Drive (demo)", activity.mSectionsPagerAdapter.getPageTitle(0));
		assertEquals("demo", prefs().getString("username", null));
		assertEquals(mUrl, prefs().getString("customurl", null));
		assertNotNull(setting("ltoken"));
	}

	@Test
	public void signInWithoutKeepClearsTheSavedUser() throws Exception
	{
		// Stale values are seeded first, so the test shows that signing in without keep overwrites
		// them with empty strings instead of leaving them.
		prefs().edit().putString("username", "old").putString("customurl", "http://old").commit();
		final MainActivity activity = signIn("demo", "secret", mUrl, false);
		// The list being shown means the whole login round trip has finished.
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		assertEquals("", prefs().getString("username", null));
		assertEquals("", prefs().getString("customurl", null));
		assertEquals("Dalrenex Cloud Drive", activity.mSectionsPagerAdapter.getPageTitle(0));
	}

	@Test
	public void wrongPasswordShowsTheServersReason() throws Exception
	{
		MainActivity activity = signIn("demo", "nope", mUrl, false);
		final Dialog login = topDialog();
		// The error alert opens on top of the login dialog, so the top dialog changing marks the
		// server's answer.
		waitFor(() -> topDialog() != login);
		assertEquals("Invalid user name or password",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The login dialog stays open under the alert and the activity keeps running, so the user
		// can try again.
		assertTrue(login.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emptyAccessPointUsesTheDefaultAddress() throws Exception
	{
		// Restarts the stub on port 8080, where the default endpoint points; waiting for the old
		// process frees its port first.
		stopServer();
		mServer.waitFor();
		startServer(8080);
		final MainActivity activity = signIn("demo", "secret", "", false);
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		assertEquals("http://localhost:8080/namespace/ns.svc", setting("lendpoint"));
	}

	@Test
	public void closingTheLoginDialogEndsTheApp()
	{
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		topDialog().cancel();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aStoredSessionSkipsTheLoginDialog() throws Exception
	{
		cloudFile("demo", "a.txt", "hello");
		// A separate client signs in before launch, so the session is already stored when the
		// activity starts.
		WcfClientLibStorage client = new WcfClientLibStorage(RuntimeEnvironment.getApplication());
		client.updateUserEndPoint(mUrl);
		assertTrue(client.JsonLogin("demo", "secret").isSuccess());
		final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		// No dialog shows that the stored session was used.
		assertEquals(null, topDialog());
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		assertTrue(names(page(activity)).contains("a.txt"));
	}

	@Test
	public void settingsKeepTheCustomAccessPointForTheNextLogin() throws Exception
	{
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		// Opens settings from the menu, turns the custom access point on, types an address and
		// confirms.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		idle();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		((ToggleButton) settings.findViewById(R.id.toggleButtonCustom)).setChecked(true);
		((EditText) settings.findViewById(R.id.editTextAccessPoint)).setText("http://cloud.example:9000");
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("iscustom", false));
		// The next start fills the login dialog's access point field with the saved custom
		// address.
		launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("http://cloud.example:9000",
				((EditText) topDialog().findViewById(R.id.loginAP)).getText().toString());
	}

	@Test
	public void signOutEndsTheSessionEverywhere() throws Exception
	{
		MainActivity activity = signedIn();
		// The old client is kept so its token can be tried after sign-out.
		final WcfClientLibStorage old = activity.getMainApplication().getClient();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_signout));
		// Sign-out finishes the activity and clears the token and user during the menu call
		// itself.
		assertTrue(activity.isFinishing());
		assertEquals(null, setting("ltoken"));
		assertEquals("", prefs().getString("username", null));
		// A fresh client with the old token must be refused as expired; polling allows for the
		// server side ending the session later.
		final WcfClientLibStorage again = new WcfClientLibStorage(RuntimeEnvironment.getApplication(), old.x_glad_token, null);
		again.updateUserEndPoint(mUrl);
		waitFor(() -> "SESSION_TOKEN_EXPIRED".equals(again.JsonDir("").getReason()));
		launch(new Intent(Intent.ACTION_MAIN));
		assertNotNull(topDialog().findViewById(R.id.loginUser));
	}

	@Test
	public void theRootExitButtonSignsOutAfterConfirming() throws Exception
	{
		MainActivity activity = signedIn();
		// The root exit button only asks first; the activity finishes and the token goes only
		// after the positive button.
		page(activity).getView().findViewById(R.id.menu_exitt).performClick();
		idle();
		assertFalse(activity.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(null, setting("ltoken"));
	}

	@Test
	public void aWipedDeviceKeepsSettingsAgain()
	{
		assertEquals(null, setting("ltoken")); // the settings have been opened once
		// After a wipe, a new settings object can still write a value and read it back once
		// closed.
		GladSettings.WipeDevice();
		GladSettings gs = new GladSettings();
		assertTrue(gs.SetSettings("ProductName", "Dalrenex Cloud"));
		gs.Close();
		assertEquals("Dalrenex Cloud", setting("ProductName"));
	}

	@Test
	public void aUserWhoseGuidsDoNotParseStillLoads() throws Exception
	{
		// An empty UserGuid and a DomainId that is no GUID must not stop the rest of the user,
		// here the email, from loading.
		LoginResult r = new LoginResult(new org.json.JSONObject(
				"{\"Success\":true,\"User\":{\"UserGuid\":\"\",\"DomainId\":\"none\",\"Email\":\"demo@example.com\"}}"));
		assertEquals("demo@example.com", r.getUser().getEmail());
	}

	@Test
	public void endpointsGainSchemeAndServicePath()
	{
		WcfClientLibStorage client = new WcfClientLibStorage(null);
		client.updateUserEndPoint(" localhost:8080/ ");
		assertEquals("http://localhost:8080/namespace/ns.svc", client.UserEndPoint);
		// An address that already has a scheme and service path is kept as it is.
		client.updateUserEndPoint("https://cloud.example/namespace/n.svc");
		assertEquals("https://cloud.example/namespace/n.svc", client.UserEndPoint);
	}

	/**
	 * Returns the shadow typed as ShadowAlertDialog, so getMessage can be read.
	 */
	static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d)
	{
		return org.robolectric.Shadows.shadowOf(d);
	}
}
