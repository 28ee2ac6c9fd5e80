/*
 * Launching with no stored session shows the login dialog. The single test checks its user,
 * password and access point fields, the keep-signed-in check box, the sign-in button text and the
 * version label. It also checks that the activity keeps running.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase
{
	@Test
	public void startShowsTheLoginDialog()
	{
		// The activity is launched straight from a main intent, and the dialog checked is the one
		// on top afterwards.
		MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		Dialog login = topDialog();
		assertNotNull(login);
		assertTrue(login.findViewById(R.id.loginUser) instanceof EditText);
		assertTrue(login.findViewById(R.id.loginPassword) instanceof EditText);
		assertTrue(login.findViewById(R.id.loginAP) instanceof EditText);
		assertTrue(login.findViewById(R.id.checkBoxKeepSignedIn) instanceof CheckBox);
		assertEquals("Sign in", ((Button) login.findViewById(R.id.loginBtn)).getText().toString());
		assertEquals("Version 1.0", ((TextView) login.findViewById(R.id.textViewVersion)).getText().toString());
		// The dialog shows over a running activity rather than ending it.
		assertTrue(!activity.isFinishing());
	}
}
