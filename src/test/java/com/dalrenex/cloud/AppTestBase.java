package com.dalrenex.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrenex.client.OfflineManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the host would, and resets the statics that a new process would clear.
 */
public abstract class AppTestBase
{
	/** The service that the last launch created and bound. */
	static DropFolderService sService;

	Thread.UncaughtExceptionHandler mHandler;

	@Before
	public void resetStatics() throws Exception
	{
		mHandler = Thread.getDefaultUncaughtExceptionHandler();
		setStatic(GladSettings.class, "m_ConfigRoot", null);
		((Map<?, ?>) getStatic(GladSettings.class, "mTableCreated")).clear();
		setStatic(OfflineManager.class, "m_DalrenexRootCacheFolder", null);
		MainActivity.mThisActivity = null;
		MainActivity.m_certpins = null;
		MainActivity.configStore = RuntimeEnvironment.getApplication().getString(R.string.configstore);
	}

	/**
	 * Background tasks of the app report to the main looper when they end; one still running would
	 * report into the next test. The ping task, which waits for a signed-in client, is ended; the
	 * others are waited for, and their answers delivered while their activity lives.
	 */
	@After
	public void endBackgroundTasks() throws Exception
	{
		if (sService != null)
			sService.onDestroy();
		sService = null;
		Thread.setDefaultUncaughtExceptionHandler(mHandler); // MainActivity installs the crash notice
		for (int i = 0; i < 600 && busyTasks(); i++)
		{
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	static boolean busyTasks()
	{
		boolean found = false;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
		{
			for (StackTraceElement s : e.getValue())
			{
				if (s.getClassName().startsWith("com.dalrenex.") && s.getMethodName().equals("doInBackground"))
				{
					if (s.getClassName().endsWith("$PingAsyncTask"))
						e.getKey().interrupt();
					found = true;
				}
			}
		}
		return found;
	}

	static Object getStatic(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Creates DropFolderService and registers it for binding, then launches MainActivity. */
	static ActivityController<MainActivity> launch(Intent intent)
	{
		Application app = RuntimeEnvironment.getApplication();
		DropFolderService service = Robolectric.buildService(DropFolderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DropFolderService.class),
				service.onBind(new Intent(app, DropFolderService.class)));
		sService = service;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest dialog still showing, or null. */
	static Dialog topDialog()
	{
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
		{
			if (dialogs.get(i).isShowing())
				return dialogs.get(i);
		}
		return null;
	}

	/** The texts (or hints of empty fields) of the shown text views under root, in order. */
	static List<String> visibleTexts(View root)
	{
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
		{
			CharSequence t = ((TextView) v).getText();
			if ((t == null || t.length() == 0) && v instanceof EditText && ((EditText) v).getHint() != null)
				t = "[" + ((EditText) v).getHint() + "]";
			if (t != null && t.length() > 0)
				texts.add(t.toString());
		}
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), texts);
		}
	}
}
