/*
 * Drives the engine's WebView overlay inside the layout of a real launcher activity under
 * Robolectric. Each test gets a fresh activity, an overlay with id 42 and a recording listener on
 * NativeApplication. Standard output is wrapped so that lines printed with the "engine:" prefix
 * are collected together with their thread. The tests then check touch forwarding, how the
 * overlay's view is replaced, sized and shown, and the JavaScript bridge in both directions,
 * draining the GL thread wherever work passes through the engine.
 */
package com.elredor.core.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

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

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private Dart_MasterActivity activity;
	private RelativeLayout layout;
	private WebView webView;
	/**
	 * Filled by the recorder in call order; as the expected lists show, each entry is a method
	 * name followed by its arguments in brackets.
	 */
	private List<String> calls = new ArrayList<String>();
	private ApplicationLifeCycleListener listener = Recorder.of(ApplicationLifeCycleListener.class, "", calls);
	/**
	 * The real stream, kept so that removeListener can put it back.
	 */
	private PrintStream out = System.out;
	/** What reached the engine stand-in, each line prefixed with the thread it ran on. */
	private List<String> engine = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void createOverGameView()
	{
		// Wrapping the real stream with auto-flush keeps output visible while lines are collected;
		// only println(String) is intercepted.
		System.setOut(new PrintStream(this.out, true)
		{
			@Override
			public void println(String line)
			{
				if (line.startsWith("engine:"))
				{
					// Digits are dropped from the thread name and the seven-char "engine:" prefix
					// is cut off, so "engine: page loaded 42" printed on a thread named "GLThread
					// 12" becomes "GLThread  page loaded 42", with two spaces.
					engine.add(Thread.currentThread().getName().replaceAll("\\d+", "") + line.substring(7));
				}
				super.println(line);
			}
		});
		this.activity = Robolectric.buildActivity(Dart_MasterActivity.class).setup().get();
		// The GL view's parent is the RelativeLayout from NativeApplicationActivity, which the
		// overlay joins.
		this.layout = (RelativeLayout) NativeApplication.getInstance().getGLSurfaceView().getParent();
		this.webView = new WebView(this.activity, this.layout, 42L);
		this.webView.init();
		// Removed again in removeListener, since the singleton keeps its listeners.
		NativeApplication.getInstance().addApplicationLifeCycleListener(this.listener);
	}

	@After
	public void removeListener()
	{
		System.setOut(this.out);
		NativeApplication.getInstance().removeApplicationLifeCycleListener(this.listener);
	}

	/** Waits for the engine's thread to run what was queued, then for the UI thread. */
	private void drainEngine() throws InterruptedException
	{
		// Asserting on await makes a stuck GL thread fail the test instead of letting it carry on.
		CountDownLatch drained = new CountDownLatch(1);
		NativeApplication.getInstance().processEvent(drained::countDown);
		assertTrue(drained.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WebView.IDTKWebView overlay()
	{
		// The GL view is child 0; the overlay's current view, which some calls replace, is child
		// 1.
		return (WebView.IDTKWebView) this.layout.getChildAt(1);
	}

	private static MotionEvent touch(int action, float... idXYs)
	{
		// Arguments come in id, x, y triples, so (0, 10, 20, 1, 30, 40) makes two pointers;
		// integer division drops a trailing partial triple.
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
		// As the expected list shows, the events that follow still reach the listener after touch
		// is disabled on the overlay.
		overlay.setTouchEnabled(false);
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 31, 41));
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 1, 31, 41));
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
		// Moved and cancelled list every pointer, while begins and ends list only the one at the
		// action index; the pointer-up with index 1 reports pointer 1 at (31, 41).
		overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 12, 22));

		assertEquals(List.of("applicationTouchBegins[0, 10.0, 20.0]", "applicationTouchBegins[1, 30.0, 40.0]",
				"applicationTouchesMoved[[0, 1], [11.0, 31.0], [21.0, 41.0]]", "applicationTouchEnds[1, 31.0, 41.0]",
				"applicationTouchEnds[0, 12.0, 22.0]", "applicationTouchesCancelled[[0], [12.0], [22.0]]"), this.calls);
	}

	@Test
	public void overlayActsOnItsViewInTheLayout() throws Exception
	{
		WebView.IDTKWebView first = this.overlay();
		// A freshly initialised overlay starts hidden.
		assertEquals(View.GONE, first.getVisibility());
		assertFalse(first.getSettings().getAllowUniversalAccessFromFileURLs());
		assertTrue(first.getSettings().getAllowFileAccessFromFileURLs());
		this.webView.show();
		assertTrue(this.webView.isVisible());

		// A second load before the first has reached the engine.
		this.webView.loadURL("file:///android_asset/old.html");
		this.webView.loadURL("file:///android_asset/index.html");
		this.drainEngine();
		// Still two children: the second load replaced the overlay's view instead of adding one,
		// and the shown state carried over.
		assertEquals(2, this.layout.getChildCount());
		assertNotSame(first, this.overlay());
		assertEquals("file:///android_asset/index.html", shadowOf(this.overlay()).getLastLoadedUrl());
		assertEquals("file:///android_asset/index.html", this.webView.getURL());
		assertTrue(this.webView.isVisible());
		this.webView.hide();
		assertFalse(this.webView.isVisible());
		// Loading while hidden keeps the new view GONE.
		this.webView.loadFromPath("file:///android_asset/other.html");
		this.drainEngine();
		assertEquals("file:///android_asset/other.html", shadowOf(this.overlay()).getLastLoadedUrl());
		assertEquals(View.GONE, this.overlay().getVisibility());

		Rect rect = new Rect(10, 20, 110, 220);
		this.webView.setRectangle(rect);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.overlay().getLayoutParams();
		// Width and height come from the corners, 110 - 10 = 100 and 220 - 20 = 200, and the
		// margins come from the top-left corner.
		assertEquals(List.of(100, 200, 10, 20), List.of(params.width, params.height, params.leftMargin, params.topMargin));
		// The overlay keeps the very Rect object it was given.
		assertSame(rect, this.webView.getRectangle());
		this.webView.setFullScreen();
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, this.overlay().getLayoutParams().width);

		this.webView.setHwAccelerationEnabled(false);
		// Turning hardware acceleration off swaps in a SurfaceView-based view at the same index;
		// turning it back on restores a plain IDTKWebView.
		assertTrue(this.layout.getChildAt(1) instanceof SurfaceView);
		this.webView.setHwAccelerationEnabled(true);
		assertSame(WebView.IDTKWebView.class, this.layout.getChildAt(1).getClass());

		android.webkit.WebViewClient client = shadowOf(this.overlay()).getWebViewClient();
		client.onPageStarted(this.overlay(), "file:///android_asset/other.html", null);
		client.onPageFinished(this.overlay(), "file:///android_asset/other.html");
		// A second finish for the same page, with a fragment; the expected lines below show one
		// page loaded, not two.
		client.onPageFinished(this.overlay(), "file:///android_asset/other.html#top");
		client.onReceivedError(this.overlay(), -2, "down", "http://localhost/");
		this.drainEngine();
		// All engine lines run on the GL thread: three binding restores come first, then started,
		// loaded, and the error with its code, description and URL.
		assertEquals(List.of("GLThread  restore JS bindings 42", "GLThread  restore JS bindings 42", "GLThread  restore JS bindings 42",
				"GLThread  page started 42", "GLThread  page loaded 42", "GLThread  page failed 42 -2 'down' 'http://localhost/'"), this.engine);

		this.webView.end();
		// end removes the overlay and leaves only the GL view.
		assertEquals(1, this.layout.getChildCount());

		// The engine sets the rectangle of a new overlay before the UI thread has made its view.
		WebView second = new WebView(this.activity, this.layout, 7L);
		// init and setRectangle run on the GL thread before the UI thread has made the view; after
		// the drain, the view still gets the rectangle's size and margins.
		NativeApplication.getInstance().processEvent(() -> { second.init(); second.setRectangle(rect); });
		this.drainEngine();
		params = (RelativeLayout.LayoutParams) this.overlay().getLayoutParams();
		assertEquals(List.of(100, 200, 10, 20), List.of(params.width, params.height, params.leftMargin, params.topMargin));
	}

	@Test
	public void jsBridgeCarriesScriptsAndMessages() throws Exception
	{
		// The page's JavaScript interface, read back by name from the shadow; calling it plays the
		// page's side.
		WebView.JSCallbackObject page = (WebView.JSCallbackObject) shadowOf(this.overlay()).getJavascriptInterface("CocoonJSWebViewCallbackObject");
		this.webView.evaluateJSScript("start()");
		// Scripts run by loading a javascript: URL.
		assertEquals("javascript:start()", shadowOf(this.overlay()).getLastLoadedUrl());
		this.webView.evaluateJSScriptAsyncResult("score()", 99);
		String asked = shadowOf(this.overlay()).getLastLoadedUrl();
		assertTrue(asked, asked.startsWith("javascript:window.CocoonJSWebViewCallbackObject.CocoonJSResultAsync(__ret,'"));
		// The token sits between the first pair of single quotes in the loaded URL, and the page
		// must send it back for the result to reach the engine.
		String token = asked.split("'")[1];

		// The engine asks for a result on its thread; the page hands it back.
		FutureTask<String> result = new FutureTask<String>(() -> this.webView.evaluateJSScriptForResult("score()"));
		// Run on the GL thread, since evaluateJSScriptForResult waits for the page's answer; the
		// loop idles the UI thread until the script asking for the result has been loaded, or
		// until five seconds have passed.
		NativeApplication.getInstance().processEvent(result);
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
		while (!shadowOf(this.overlay()).getLastLoadedUrl().endsWith("CocoonJSResult(__ret);") && System.nanoTime() < deadline)
		{
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The page answers, and the waiting call on the GL thread returns that answer.
		page.CocoonJSResult("180");
		assertEquals("180", result.get(5, TimeUnit.SECONDS));
		// Without an answer from the page.
		assertEquals("", this.webView.evaluateJSScriptForResult("score()"));

		assertEquals("board", page.CocoonJSMessageForResult("cocoonjs://board"));
		// Only messages with the scheme used above are handled; others get null and never reach
		// the engine, as the expected engine lines show.
		assertNull(page.CocoonJSMessageForResult("http://board"));
		page.CocoonJSMessage("cocoonjs://throw");
		page.CocoonJSMessage("throw");
		page.CocoonJSMessageBinary("cocoonjb://scores", "A\u00e9");
		// Only the token handed to the page reaches the engine, once; a number the page makes up does not.
		page.CocoonJSResultAsync("180", "99");
		page.CocoonJSResultAsync("180", token);
		page.CocoonJSResultAsync("180", token);
		this.drainEngine();
		// The async result reaches the engine under 99, the id given to
		// evaluateJSScriptAsyncResult, and not under the token.
		assertEquals(List.of("GLThread  message for result 42 'cocoonjs://board'", "GLThread  message 42 'cocoonjs://throw'",
				"GLThread  message binary 42 'cocoonjb://scores' 4 bytes 004100e9", "GLThread  result async 99 '180'"), this.engine);
	}
}
