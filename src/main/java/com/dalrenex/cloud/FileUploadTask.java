/*
 * Uploads one local file to mUrl with an HTTP PUT while a horizontal progress dialog shows the
 * share of bytes sent. Callers set mUrl, mToken, mAltPath and mActivity before execute and pass
 * the file path as the first argument. The body is streamed in 1024-byte chunks under a partial
 * wake lock, with progress held below 100 until the server answers, and failures surface as a
 * toast on the UI thread. onPostExecute closes the dialog, refreshes the current fragment and, in
 * upload-intent mode, also calls OnFinishUploadIntent.
 */
package com.dalrenex.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class FileUploadTask extends AsyncTask<String, Integer, Void> {

	public String mUrl;
	public String mToken;
	public String mAltPath;
	private ProgressDialog dialog;
	public MainActivity mActivity;

	@Override
	protected void onPreExecute() {
		// mActivity must be set before execute, because the dialog is built on it here on the UI
		// thread.
		this.dialog = new ProgressDialog(mActivity);
		this.dialog.setMessage("Uploading...");
		this.dialog.setIndeterminate(false); // Important to give a progress
												// percentage.
		this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.dialog.setProgress(0);
		this.dialog.show();
	}

	@Override
	protected Void doInBackground(String... files) {
		PowerManager.WakeLock wakeLock = null;
		try
		{
			// The wake lock keeps the CPU running with the screen off; if getting it fails, the
			// error is swallowed and the upload goes on without one, which is why release checks
			// for null.
			PowerManager pm = (PowerManager) MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadDownload");
			wakeLock.acquire();
		}
		catch (Exception ex)
		{
		}
		
		FileInputStream fileInputStream = null;
		try {

			File file = new File(files[0]);
			long len = file.length();
			fileInputStream = new FileInputStream(file);
			int bufLen = 1024;
			byte[] buf = new byte[bufLen];
			long givenamount = 0;

			URL url = new URL(mUrl);
			HttpURLConnection httpConn = WcfClientLibBase.getHttpConnection(url);
			httpConn.setRequestMethod("PUT");
			httpConn.setDoOutput(true);

			// Token and alternate path travel as custom headers, with the path URL-encoded as
			// UTF-8.
			httpConn.addRequestProperty("x-glad-token", mToken);
			httpConn.addRequestProperty("x-glad-altpath",
					URLEncoder.encode(mAltPath, "UTF-8"));

			// Fixed-length mode sends the file size as Content-Length and streams without
			// buffering the whole body; the stream must then carry exactly len bytes.
			httpConn.setFixedLengthStreamingMode(len);

			OutputStream out = httpConn.getOutputStream();
			while (givenamount < len) {
				long toGive = len - givenamount;
				if (toGive > bufLen)
					toGive = bufLen;
				// A short read sends only what was read; a file that shrank ends the upload.
				toGive = fileInputStream.read(buf, 0, (int) toGive);
				out.write(buf, 0, (int) toGive);
				out.flush();
				givenamount += toGive;
				// Scaled to 99 so the bar only reaches 100 after the response; e.g. 512 of 2048
				// bytes gives 24.75, published as 24.
				float perc = ((float) givenamount / (float) len) * 99.0f;
				int iperc = (int) perc;
				publishProgress(iperc);
			}
			fileInputStream.close();
			out.close();
			out.flush();

			// Read Response
			int responseCode = httpConn.getResponseCode();
			// Only a status below 300 reaches 100; any other status is reported as a failure.
			if (responseCode < 300)
				publishProgress(100);
			else
				throw new IOException("" + responseCode);
		} catch (MalformedURLException ex) {
			// MalformedURLException is a subclass of IOException, so it has to be caught first; a
			// bad mUrl is only logged and no toast is shown.
			ex.printStackTrace();
		} catch (final IOException ex) {
			// The status code thrown above becomes the message, so the toast reads e.g. "Failed to
			// upload, Response:500"; it is posted to the UI thread because this code runs on the
			// background thread.
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast toast = Toast.makeText(
								MainActivity.mThisActivity,
								"Failed to upload, Response:"
										+ ex.getMessage(), Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception ex) {

					}
				}
			});
		}
		catch (final Exception ex)
		{
			// Any other exception gets the same toast text with its own message.
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Toast toast = Toast.makeText(
								MainActivity.mThisActivity,
								"Failed to upload, Response:"
										+ ex.getMessage(), Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception ex) {

					}
				}
			});
		} 
		finally
		{
			// Closing here releases the stream on every exit path, and the wake lock is released
			// after failures too.
			WcfClientLibBase.closeQuietly(fileInputStream);
			if (wakeLock != null)
			wakeLock.release();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread with each value from publishProgress, in the range 0 to 100.
		this.dialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			this.dialog.dismiss();
			// Both branches refresh the fragment, and in upload-intent mode the activity is then
			// told the upload has finished; any exception here is swallowed.
			if (MainActivity.mThisActivity.mUploadAction == false) {
				mActivity.refreshCurrentFragment();
			} else {
				// Upload with an intent
				mActivity.refreshCurrentFragment();
				MainActivity.mThisActivity.OnFinishUploadIntent();
			}

		} catch (Exception ex) {

		}
	}
}
