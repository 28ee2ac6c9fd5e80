/*
 * manage stores a title and a relative address and shows the dialog. onCreateView then loads the
 * service's base address plus that address in a WebView, using the signed-in client kept by the
 * application.
 */
package com.dalrenex.cloud;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog showing a page of the service (its base address + mUrl) in a WebView, sent with the
 * session token.
 */
public class WebPageUI extends DialogFragment
{
	FragmentActivity mMainActivity = null;
	String mTitle = "";
	String mUrl = "";

	public void manage(FragmentManager fm, FragmentActivity act, String title, String url)
	{
		mMainActivity = act;
		mTitle = title;
		mUrl = url;
		show(fm, "webpageui");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.webpage, container, false);
		getDialog().setTitle(mTitle);
		WebView web = (WebView) view.findViewById(R.id.webView1);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
				// Any load error only shows a toast; the WebView keeps whatever it displays.
				Toast.makeText(mMainActivity, R.string.webpage_error_message, Toast.LENGTH_LONG).show();
			}
		});
		WcfClientLibStorage client = ((MainActivity) mMainActivity).getMainApplication().getClient();
		String base = client.UserEndPoint.substring(0, client.UserEndPoint.indexOf("/namespace"));
		Map<String, String> headers = new HashMap<String, String>();
		// The token goes only with this first request, as an extra header of loadUrl.
		headers.put("x-glad-token", client.x_glad_token);
		web.loadUrl(base + mUrl, headers);
		return view;
	}
}
