package com.dalrenex.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash notice: tells the user the app stopped and offers to send the error's text by e-mail, then
 * ends the process. The dialog runs on a thread of its own, since the crashed thread may be the
 * UI thread.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler
{
	Context mContext;

	public UnCaughtException(Context context)
	{
		mContext = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		final String report = trace.toString();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				new AlertDialog.Builder(mContext)
					.setTitle(R.string.sorry_title)
					.setMessage(R.string.sorry_crashed)
					.setCancelable(false)
					.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SendReport(report);
							Process.killProcess(Process.myPid());
						}
					})
					.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Process.killProcess(Process.myPid());
						}
					})
					.show();
				Looper.loop();
			}
		}.start();
	}

	void SendReport(String report)
	{
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("message/rfc822");
		send.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.sorry_title));
		send.putExtra(Intent.EXTRA_TEXT, report);
		Intent chooser = Intent.createChooser(send, mContext.getString(R.string.report));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(chooser);
	}
}
