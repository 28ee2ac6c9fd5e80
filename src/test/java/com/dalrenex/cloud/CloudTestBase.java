package com.dalrenex.cloud;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the stub server of stubs/ on a free loopback port with a fresh data folder (users demo and
 * bob@example.com), and signs in through the app as a user would.
 */
public abstract class CloudTestBase extends AppTestBase
{
	Process mServer;
	File mData;
	String mUrl;

	@Before
	public void startServer() throws Exception
	{
		mData = Files.createTempDirectory("cloud").toFile();
		mUrl = startServer(0);
	}

	String startServer(int port) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("stubs/CloudServer.java");
		for (String a : new String[] { "--port", "" + port, "--data", mData.getPath(), "--user", "demo:secret",
				"--user", "bob@example.com:builder" })
			cmd.add(a);
		mServer = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine();
		assertTrue("server did not start: " + line, line != null && line.contains("listening on "));
		return line.substring(line.indexOf("http://"));
	}

	@After
	public void stopServer()
	{
		if (mServer != null)
			mServer.destroy();
	}

	static byte[] readAll(java.io.InputStream in) throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** A file in the user's cloud folder, with its parent folders. */
	File cloudFile(String user, String path, String content) throws Exception
	{
		File f = new File(mData, user + "/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** Idles the main looper while background tasks run, until done() holds; fails after 30 s. */
	static void waitFor(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; i < 600; i++)
		{
			idle();
			if (done.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Launches the app and fills and submits its login dialog. */
	MainActivity signIn(String user, String password, String accessPoint, boolean keep) throws Exception
	{
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		submitLogin(topDialog(), user, password, accessPoint, keep);
		return activity;
	}

	static void submitLogin(Dialog login, String user, String password, String accessPoint, boolean keep)
	{
		((EditText) login.findViewById(R.id.loginUser)).setText(user);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		((EditText) login.findViewById(R.id.loginAP)).setText(accessPoint);
		((CheckBox) login.findViewById(R.id.checkBoxKeepSignedIn)).setChecked(keep);
		login.findViewById(R.id.loginBtn).performClick();
	}

	/** Signs in as demo and waits for the root listing. */
	MainActivity signedIn() throws Exception
	{
		final MainActivity activity = signIn("demo", "secret", mUrl, true);
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		return activity;
	}

	/** As signedIn, with the controller that can make the activity again as a configuration change does. */
	ActivityController<MainActivity> signedInApp() throws Exception
	{
		final ActivityController<MainActivity> app = launch(new Intent(Intent.ACTION_MAIN));
		submitLogin(topDialog(), "demo", "secret", mUrl, true);
		waitFor(() -> page(app.get()) != null && page(app.get()).mListShown);
		return app;
	}

	/**
	 * Runs step while a task of the test's own holds AsyncTask's serial executor, standing in for a
	 * slow listing, so that the tasks that step starts wait in its queue.
	 */
	static void whileTheSerialExecutorIsBusy(Runnable step) throws Exception
	{
		final CountDownLatch running = new CountDownLatch(1), listed = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... none)
			{
				running.countDown();
				try { listed.await(); } catch (InterruptedException e) {}
				return null;
			}
		}.execute();
		running.await();
		try
		{
			step.run();
		}
		finally
		{
			listed.countDown();
		}
	}

	/** How long stop takes; release runs after 5 s on a thread of its own, so a stop that waits for it ends. */
	static long timeOf(Runnable stop, Runnable release)
	{
		new Thread(() -> { try { Thread.sleep(5000); } catch (InterruptedException e) {} release.run(); }).start();
		long start = System.currentTimeMillis();
		stop.run();
		return System.currentTimeMillis() - start;
	}

	/** The listing page the pager shows. */
	static DirListFragment page(MainActivity activity)
	{
		if (activity.mSectionsPagerAdapter == null)
			return null;
		return activity.mSectionsPagerAdapter.getFragment(activity.mViewPager.getCurrentItem());
	}

	/** The names the page lists, in order. */
	static List<String> names(DirListFragment page)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < page.listAdapter.getCount(); i++)
			names.add(page.listAdapter.getItem(i).getKey());
		return names;
	}

	/** Taps the row of that name and waits for the page of the path it opens. */
	static void open(final MainActivity activity, String name, final String path) throws Exception
	{
		DirListFragment page = page(activity);
		int row = names(page).indexOf(name);
		page.mList.performItemClick(null, row, row);
		waitFor(() -> shown(activity, path));
	}

	static void back(final MainActivity activity, final String path) throws Exception
	{
		activity.onBackPressed();
		waitFor(() -> shown(activity, path));
	}

	/** The pager is at that path and, for a folder, its listing has arrived. */
	static boolean shown(MainActivity activity, String path)
	{
		if (!path.equals(activity.mSectionsPagerAdapter.getCurrentDir()))
			return false;
		return path.contains("_***") || (page(activity) != null && page(activity).mListShown);
	}

	static String emptyText(DirListFragment page)
	{
		return ((TextView) page.getView().findViewById(0x00ff0001)).getText().toString();
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** A file in the device's external storage. */
	static File local(String name, String content) throws Exception
	{
		File f = new File(android.os.Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static String setting(String name)
	{
		GladSettings gs = new GladSettings();
		String v = gs.GetSetting(name);
		gs.Close();
		return v;
	}

	/** The listed node of that name. */
	static FileNode node(DirListFragment page, String name)
	{
		return page.listAdapter.getItem(names(page).indexOf(name));
	}
}
