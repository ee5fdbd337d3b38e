package com.elredor.core.gui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.bratera.dartmaster.Dart_MasterActivity;
import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.ApplicationLifeCycleListener;
import com.elredor.core.util.Recorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private Dart_MasterActivity activity;
	private RelativeLayout layout;
	private WebView webView;
	private List<String> calls = new ArrayList<String>();
	private ApplicationLifeCycleListener listener = Recorder.of(ApplicationLifeCycleListener.class, "", calls);

	@Before
	public void createOverGameView()
	{
		this.activity = Robolectric.buildActivity(Dart_MasterActivity.class).setup().get();
		this.layout = (RelativeLayout) NativeApplication.getInstance().getGLSurfaceView().getParent();
		this.webView = new WebView(this.activity, this.layout, 42L);
		this.webView.init();
		NativeApplication.getInstance().addApplicationLifeCycleListener(this.listener);
	}

	@After
	public void removeListener()
	{
		NativeApplication.getInstance().removeApplicationLifeCycleListener(this.listener);
	}

	private static MotionEvent touch(int action, float... idXYs)
	{
		int count = idXYs.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) idXYs[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXYs[3 * i + 1];
			coords[i].y = idXYs[3 * i + 2];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesOnTheOverlayReachTheGame()
	{
		WebView.IDTKWebView overlay = (WebView.IDTKWebView) this.layout.getChildAt(1);
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		// Pointer 1 goes down as the second pointer (index 1).
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40));
		overlay.setTouchEnabled(false);
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 31, 41));
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 1, 31, 41));
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 12, 22));

		assertEquals(List.of("applicationTouchBegins[0, 10.0, 20.0]", "applicationTouchBegins[1, 30.0, 40.0]",
				"applicationTouchesMoved[[0, 1], [11.0, 31.0], [21.0, 41.0]]", "applicationTouchEnds[1, 31.0, 41.0]",
				"applicationTouchEnds[0, 12.0, 22.0]", "applicationTouchesCancelled[[0], [12.0], [22.0]]"), this.calls);
	}
}
