package com.dalrenex.cloud;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host: MainActivity launched as Android would, with
 * DropFolderService created and bound. Prints the visible texts of the screen and of the dialog on
 * top, and saves them as PNGs under target/. With -Duser, -Dpassword and -Daccesspoint it signs in
 * through the login dialog and shows the screen again.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase
{
	@Test
	public void run() throws Exception
	{
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		show(activity, "start");
		String user = System.getProperty("user");
		if (user == null)
			return;
		Dialog login = topDialog();
		((EditText) login.findViewById(R.id.loginUser)).setText(user);
		((EditText) login.findViewById(R.id.loginPassword)).setText(System.getProperty("password", ""));
		((EditText) login.findViewById(R.id.loginAP)).setText(System.getProperty("accesspoint", ""));
		login.findViewById(R.id.loginBtn).performClick();
		for (int i = 0; i < 300 && !settled(activity, login); i++)
		{
			idle();
			Thread.sleep(100);
		}
		idle();
		show(activity, "signed-in");
	}

	/** Signed in and the current page listed, or a message box opened on top. */
	static boolean settled(MainActivity activity, Dialog login)
	{
		Dialog top = topDialog();
		if (top != null && top != login)
			return true;
		if (login.isShowing() || activity.mSectionsPagerAdapter == null)
			return false;
		DirListFragment page = activity.mSectionsPagerAdapter.getFragment(activity.mViewPager.getCurrentItem());
		return page != null && page.mListShown;
	}

	static void show(MainActivity activity, String step) throws Exception
	{
		View screen = activity.getWindow().getDecorView();
		System.out.println("== " + step + ": " + activity.getTitle() + " ==");
		for (String t : visibleTexts(screen))
			System.out.println("  " + t);
		save(screen, step + "-activity");
		Dialog top = topDialog();
		if (top != null)
		{
			System.out.println("== " + step + ": dialog on top ==");
			for (String t : visibleTexts(top.getWindow().getDecorView()))
				System.out.println("  " + t);
			save(top.getWindow().getDecorView(), step + "-dialog");
		}
	}

	static void save(View view, String name) throws Exception
	{
		if (view.getWidth() == 0 || view.getHeight() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target", "screen-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  (saved " + file.getPath() + ")");
	}
}
