package com.elredor.core.framework;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elredor.core.util.AbstractActivity;
import com.elredor.core.util.GLSurfaceView;

/**
 * The game's activity: a RelativeLayout with the game's GL view filling it, over which the engine
 * lays its web overlays.
 */
public class NativeApplicationActivity extends AbstractActivity {
	// ----------------------------------------------------------------------------------------------------
	// Override Methods.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		NativeApplication nativeApplication = NativeApplication.getInstance();
		// Registered before super.onCreate, so the application gets onCreate too.
		this.addActivityListener(nativeApplication);

		// Activity listeners get onCreate here, while activity and GL view are still unset.
		super.onCreate(savedInstanceState);

		GLSurfaceView glSurfaceView = new GLSurfaceView(this, nativeApplication);
		RelativeLayout relativeLayout = new RelativeLayout(this);
		// Children added later, such as the overlays, are drawn above the GL view, which stays
		// child 0.
		relativeLayout.addView(glSurfaceView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setContentView(relativeLayout);

		// Set last, after the GL view exists; onResume, which comes after onCreate, relies on it.
		nativeApplication.setActivity(this, glSurfaceView);
	}
}
