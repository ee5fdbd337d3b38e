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
		super.onCreate(savedInstanceState);

		GLSurfaceView glSurfaceView = new GLSurfaceView(this);
		RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.addView(glSurfaceView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.setContentView(relativeLayout);

		NativeApplication.getInstance().setActivity(this, glSurfaceView);
	}
}
