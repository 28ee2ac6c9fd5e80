/*
 * Uploads a batch of local files, one HTTP PUT per file to mUrl, while a horizontal progress
 * dialog shows overall percent and which file is being sent. The caller sets mUrl, mToken and
 * mActivity before execute, because onPreExecute already builds the dialog on mActivity.
 * doInBackground first sums every file's length, then streams each file in 1 KB chunks, adding the
 * bytes to a batch-wide counter and publishing a percent that onProgressUpdate applies on the UI
 * thread. A partial wake lock is held for the whole batch. The first failure stops the batch and
 * shows a toast, and onPostExecute dismisses the dialog and refreshes the screen.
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
import java.util.ArrayList;

public class FileMultiUploadTask extends AsyncTask<ArrayList<UploadItem>, Integer, Void> {

	/**
	 * Server endpoint and token; every file is PUT to the same URL, and the token goes out as the
	 * x-glad-token header.
	 */
	public String mUrl;
	public String mToken;
	private ProgressDialog dialog;
	public MainActivity mActivity;
	/**
	 * Batch-wide byte counters: totalSize is fixed after the first pass, and totalTransfer grows
	 * across all files so the percent never resets between files.
	 */
	long totalSize = 0;
	long totalTransfer = 0;
	@Override
	protected void onPreExecute() {
		
		dialog = new ProgressDialog(mActivity);
		dialog.setMessage("Uploading...");
		dialog.setIndeterminate(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setProgress(0);
		dialog.show();
	}
	@Override
	protected Void doInBackground(ArrayList<UploadItem>... param) {
		PowerManager pm = null;
		PowerManager.WakeLock mWakeLock = null;
		try {
			// Any failure getting or acquiring the lock is swallowed, so the upload still runs
			// without it.
			pm = (PowerManager) MainActivity.mThisActivity.getSystemService(Context.POWER_SERVICE);
		    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadDownload");
		    mWakeLock.acquire();
		}
		catch(Exception ex)
		{
			
		}	
		FileInputStream inputStream = null;
		try
		{
			ArrayList<UploadItem> uploadItemList = param[0];
			int i = 0;
			
			// First pass sums all lengths. For example, files of 3000 and 1000 bytes give
			// totalSize 4000, and after 2000 bytes the percent is (int)(2000/4000*99) = 49.
			for(i = 0; i < uploadItemList.size(); i++)
			{
				File lf = new File(uploadItemList.get(i).LocalFilePath);
				long estimatedLength = lf.length();
				totalSize += estimatedLength;
			}
			
			int upPercent = 0;
			
			for(i = 0; i < uploadItemList.size(); i++)
			{
				File lf = new File(uploadItemList.get(i).LocalFilePath);
				long estimatedLength = lf.length();
				inputStream = new FileInputStream(lf);
				int buf_size = 1024;
				byte[] buf = new byte[buf_size]; 
				long sent = 0;
				// A fresh connection per file; the cloud path is URL-encoded into x-glad-altpath
				// because the raw path may hold non-ASCII characters.
				HttpURLConnection urlConnection = WcfClientLibBase.getHttpConnection(new URL(this.mUrl));
				urlConnection.setRequestMethod("PUT");
				urlConnection.setDoOutput(true);
				urlConnection.addRequestProperty("x-glad-token", this.mToken);
				String CloudPath = uploadItemList.get(i).CloudFilePath;
				urlConnection.addRequestProperty("x-glad-altpath", URLEncoder.encode(CloudPath, "UTF-8")); //header values cannot be UTF
				// Fixed-length streaming sends the body without buffering, so exactly
				// estimatedLength bytes must be written.
				urlConnection.setFixedLengthStreamingMode(estimatedLength);
				OutputStream out = urlConnection.getOutputStream();
				// The three-value form also tells onProgressUpdate to show "Uploading i of n
				// files"; the percent carries over from the previous file.
				publishProgress(upPercent, i+1, uploadItemList.size());
				while(sent < estimatedLength)
				{
					long left = estimatedLength - sent;
					if(left > buf_size)
						left = buf_size;
					// A short read sends only what was read; a file that shrank ends the upload.
					left = inputStream.read(buf, 0, (int)left);
					out.write(buf, 0, (int)left);
					out.flush();
					sent += left;
					totalTransfer += left;
					// Scaled to 99 rather than 100, so the bar tops out at 99 when the last byte
					// is written.
					upPercent = (int) ((float) totalTransfer / (float) totalSize * 99);
					publishProgress(upPercent);
				}
				inputStream.close();
				out.close();
				out.flush();
				// A refused file ends the batch and is reported like any other failure.
				int responseCode = urlConnection.getResponseCode();
				// Any status of 300 or above becomes an IOException whose message is the code, so
				// the toast reads "Failed to upload, Response:<code>".
				if (responseCode >= 300)
					throw new IOException("" + responseCode);
			}			
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			// Toasts must be made on the UI thread, hence runOnUiThread from this worker.
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = Toast.makeText(MainActivity.mThisActivity,
								"Failed to upload, Response:" + e.getMessage(),
								Toast.LENGTH_SHORT);
						toast.show();	
					} catch (Exception e) {
					}		
				}
			});
		}
		catch (final Exception exception) {
			MainActivity.mThisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = Toast.makeText(MainActivity.mThisActivity,
								"Failed to upload, Response:" + exception.getMessage(),
								Toast.LENGTH_SHORT);
						toast.show();
					} catch (Exception e) {
					}					
				}
			});
		}	
		finally
		{
			// Closes the stream of whichever file was in progress when an exception left the loop.
			WcfClientLibBase.closeQuietly(inputStream);
			if(mWakeLock != null)
			{
				mWakeLock.release();
			}
		}
		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		int percent = values[0];
		dialog.setProgress(percent);
		// Only the per-file call passes three values; chunk updates change the bar alone.
		if(values.length > 2)
		{
			int i = values[1];
			int j = values[2];
			String message = String.format("Uploading %d of %d files", i, j);
			dialog.setMessage(message);
		}
	}
	@Override
	protected void onPostExecute(Void result) {
		try {
			dialog.dismiss();
			// Both branches refresh the current fragment; only when mUploadAction is true does
			// OnFinishUploadIntent also run. Any exception here is ignored.
			if(MainActivity.mThisActivity.mUploadAction == false)
			{
				mActivity.refreshCurrentFragment();
			}
			else
			{
				mActivity.refreshCurrentFragment();
				MainActivity.mThisActivity.OnFinishUploadIntent();
			}			
		} catch (Exception e) {
		}
	}
}
