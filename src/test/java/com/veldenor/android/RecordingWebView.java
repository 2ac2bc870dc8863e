package com.veldenor.android;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every javascript: call a WebView is given, where ShadowWebView keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	final List<String> calls = new ArrayList<String>();

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		calls.add(url);
	}
}
