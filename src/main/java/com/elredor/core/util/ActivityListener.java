/*
 * Mirrors the Activity callbacks of the same names; NativeApplication implements all of them but
 * acts only on onResume, onPause, onDestroy and onActivityResult.
 */
package com.elredor.core.util;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Called by AbstractActivity after each of its life cycle callbacks.
 */
public interface ActivityListener {
	// ----------------------------------------------------------------------------------------------------
	// Methods.
	public void onCreate(Bundle savedInstanceState);
	public void onStart();
	public void onRestart();
	public void onResume();
	public void onPause();
	public void onStop();
	public void onDestroy();
	public void onConfigurationChanged(Configuration configuration);
	/**
	 * Carries the request code, result code and result intent as the activity received them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	public void onWindowFocusChanged(boolean hasFocus);
	public void onNewIntent(Intent intent);
	public void onLowMemory();
}
