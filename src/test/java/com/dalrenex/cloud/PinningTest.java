/*
 * Checks certificate pinning by putting a loopback HTTPS server with a freshly generated key in
 * front of the stub server. startHttps must run first: it creates the key pair with the JDK
 * keytool, takes the pin from the certificate's public key, and starts the server. forward relays
 * each request to the stub at mUrl and returns the answer. The test signs in through the HTTPS
 * address with the real pin, then launches again with an altered pin and expects the pin-mismatch
 * toast and an empty list.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Certificate pinning: a loopback https server with its own key, passing requests on to the stub
 * server. With its key pinned the app lists; with another pin every request fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PinningTest extends CloudTestBase
{
	HttpsServer mHttps;
	String mHttpsUrl;
	/**
	 * Hex string of the certificate's encoded public key, in the same form that
	 * MainActivity.m_certpins holds.
	 */
	String mPin;

	@After
	public void stopHttps()
	{
		// The server is stopped after each test so its port and thread do not outlive the test. It
		// is null when startHttps never ran.
		if (mHttps != null)
			mHttps.stop(0);
	}

	void startHttps() throws Exception
	{
		File store = new File(mData, "tls.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tls",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).start();
		// keytool must exit with 0, otherwise the keystore read below does not exist.
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), "changeit".toCharArray());
		// The pin is taken from the public key's encoded bytes, not from the whole certificate.
		mPin = FileOpenInManager.byteArrayToHexString(ks.getCertificate("tls").getPublicKey().getEncoded());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents its certificate and does not ask the
		// client for one.
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back for mHttpsUrl.
		mHttps = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(tls));
		mHttps.createContext("/", this::forward);
		mHttps.start();
		mHttpsUrl = "https://localhost:" + mHttps.getAddress().getPort();
	}

	/** Passes the request on to the stub server and its answer back. */
	void forward(HttpExchange ex) throws java.io.IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(mUrl + ex.getRequestURI()).openConnection();
		c.setRequestMethod(ex.getRequestMethod());
		// Only headers whose names start with x-glad, in any case, are passed on, each with its
		// first value.
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
			if (h.getKey().toLowerCase().startsWith("x-glad"))
				c.setRequestProperty(h.getKey(), h.getValue().get(0));
		try
		{
			byte[] body = readAll(ex.getRequestBody());
			// The output stream is opened only when there is a body, so bodyless requests go out
			// as they came.
			if (body.length > 0)
			{
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			byte[] answer = readAll(c.getInputStream());
			ex.sendResponseHeaders(c.getResponseCode(), answer.length);
			OutputStream out = ex.getResponseBody();
			out.write(answer);
			out.close();
		}
		catch (Exception e)
		{
			// Any failure reaching the stub, including an error status that makes getInputStream
			// throw, becomes a 502 with no body.
			ex.sendResponseHeaders(502, -1);
			ex.close();
		}
	}

	@Test
	public void onlyThePinnedServerIsTrusted() throws Exception
	{
		startHttps();
		cloudFile("demo", "a.txt", "hello");
		final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
		// Set after launch so it replaces the pins the activity loaded. The login then goes to the
		// HTTPS address.
		MainActivity.m_certpins = Arrays.asList(mPin);
		submitLogin(topDialog(), "demo", "secret", mHttpsUrl, false);
		waitFor(() -> page(activity) != null && page(activity).mListShown);
		assertTrue(names(page(activity)).contains("a.txt"));

		final MainActivity pinnedElsewhere = launch(new Intent(Intent.ACTION_MAIN)).get();
		// Two hex digits of the real pin are replaced, giving a pin list the server's key is
		// expected not to match.
		MainActivity.m_certpins = Arrays.asList(mPin.substring(0, 90) + "00" + mPin.substring(92)); // after onCreate loads res/raw/certpin
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("pinned"));
		assertEquals("Server public key does not match a pinned key", ShadowToast.getTextOfLatestToast());
		// Every request fails, so the list stays empty.
		assertEquals(0, page(pinnedElsewhere).listAdapter.getCount());
	}
}
