/*
 * Builds the launcher activity under Robolectric and checks that its content holds only the
 * full-size GL view. It then registers a WebView overlay with NativeApplication, loads a page,
 * waits for the engine's thread, and plays the page's callbacks by hand. Output is printed so a
 * run can be read, while the asserts cover the application class, the title and the layout.
 */
package com.bratera.dartmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.gui.WebView;
import com.elredor.core.util.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android does: the application from the manifest, which loads the engine, then
 * the launcher activity. Prints what came up, then plays the engine's part with a web overlay: the
 * engine stand-in's lines ("engine: ...") show what reached the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Dart_MasterStartTest {
	/**
	 * Walks the tree depth first, indenting each child two spaces further than its parent.
	 */
	private static void print(View view, String indent)
	{
		System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	/** Lets the engine's thread run what was queued, then the UI thread. */
	private static void runEngine() throws InterruptedException
	{
		// The runnable is queued behind every event already waiting for the GL thread, so it
		// counts down only after those have run. The await result is ignored, so a stuck thread
		// only costs five seconds. Idling the main looper then runs whatever is waiting on the UI
		// thread.
		CountDownLatch done = new CountDownLatch(1);
		NativeApplication.getInstance().processEvent(done::countDown);
		done.await(5, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchesTheGameOverItsGLView() throws InterruptedException
	{
		Dart_MasterActivity activity = Robolectric.buildActivity(Dart_MasterActivity.class).setup().get();
		// android.R.id.content is the frame that setContentView fills, so its first child is the
		// RelativeLayout from NativeApplicationActivity.
		RelativeLayout content = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Read from the singleton, which setActivity pointed at this activity's view.
		GLSurfaceView glSurfaceView = NativeApplication.getInstance().getGLSurfaceView();

		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		System.out.println("activity: " + activity.getClass().getName() + ", title '" + activity.getTitle() + "'");
		print(content, "  ");

		assertTrue(RuntimeEnvironment.getApplication() instanceof Dart_MasterApplication);
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		assertEquals(1, content.getChildCount());
		assertSame(glSurfaceView, content.getChildAt(0));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, glSurfaceView.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, glSurfaceView.getLayoutParams().height);
	
		// The engine's part: an overlay over the game.
		WebView webView = new WebView(activity, content, 1L);
		// Registered so the overlay hears the calls NativeApplication fans out; it is removed at
		// the end because the singleton keeps its listeners.
		NativeApplication.getInstance().addApplicationLifeCycleListener(webView);
		webView.init();
		webView.loadURL("file:///android_asset/index.html");
		// Loads go through the engine's thread, so they are drained before the overlay is shown.
		runEngine();
		webView.show();
		webView.setRectangle(new Rect(0, 0, 320, 240));
		webView.evaluateJSScript("document.title");
		// Index 1, because the GL view stays at 0 and init adds the overlay after it.
		WebView.IDTKWebView overlay = (WebView.IDTKWebView) content.getChildAt(1);
		System.out.println("overlay: " + webView.getURL() + ", visible " + webView.isVisible() + ", rectangle "
				+ webView.getRectangle() + ", last load " + shadowOf(overlay).getLastLoadedUrl());

		// The page's part, which Robolectric's WebView does not run.
		shadowOf(overlay).getWebViewClient().onPageFinished(overlay, webView.getURL());
		// The page's JavaScript interface is read back by name from Robolectric's shadow; calling
		// its methods plays what the page's script would do.
		WebView.JSCallbackObject page = (WebView.JSCallbackObject) shadowOf(overlay).getJavascriptInterface("CocoonJSWebViewCallbackObject");
		page.CocoonJSMessage("cocoonjs://ready");
		System.out.println("message for result: " + page.CocoonJSMessageForResult("cocoonjs://score"));
		// Drained again so the messages sent to the engine are printed before the listener is
		// removed.
		runEngine();
		NativeApplication.getInstance().removeApplicationLifeCycleListener(webView);
	}
}
