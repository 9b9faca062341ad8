/*
 * Opens the server's Twitter sign-in page in a WebView with JavaScript on and waits for the
 * redirect to the callback scheme. The WebViewClient catches that redirect instead of loading it,
 * copies its two query parameters into the result Intent and finishes. A back press ends with
 * RESULT_CANCELED and no data.
 */
package com.meldatia.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.meldatia.R;
import com.meldatia.http.HttpConnections;
import com.meldatia.log.MyLog;

/**
 * Shows the server's Twitter sign-in page. Once the user has signed in, the server redirects to
 * CALLBACK_URL with the access token pair, which is returned to the caller with RESULT_OK.
 */
public class TwitterLoginActivity extends Activity {

	private static final String TAG = "TwitterLoginActivity";

	public static final String CALLBACK_URL = "meldatia://twitter-callback";

	private ProgressBar mLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		mLoader = (ProgressBar) findViewById(R.id.loader);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL returns false so the WebView loads it itself; startsWith also
				// matches the callback with its query string attached.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				MyLog.d(TAG, "Twitter callback");
				// e.g. meldatia://twitter-callback?access_token=...&access_token_secret=...
				Uri uri = Uri.parse(url);
				Intent data = new Intent();
				// A parameter absent from the redirect gives a null extra.
				data.putExtra("twitter_access_token", uri.getQueryParameter("access_token"));
				data.putExtra("twitter_access_token_secret", uri.getQueryParameter("access_token_secret"));
				setResult(RESULT_OK, data);
				finish();
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every page of the sign-in flow, not just the first; nothing in this
				// class shows the loader again.
				mLoader.setVisibility(View.GONE);
			}
		});
		// The callback URL is percent-encoded so its ':' and '/' stay inside one query value.
		webView.loadUrl(HttpConnections.URL_SERVER + "twitter/signin?callback=" + Uri.encode(CALLBACK_URL));
	}

	@Override
	public void onBackPressed() {
		// Set before super.onBackPressed(), which finishes the activity, so this result is the one
		// delivered.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
