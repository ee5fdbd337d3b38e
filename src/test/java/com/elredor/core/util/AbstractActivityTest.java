/*
 * Drives a Robolectric-built activity through its lifecycle and input callbacks and checks how it
 * forwards each one to registered listeners. Lifecycle events go to ActivityListener proxies from
 * Recorder, which log into one shared list. Key-down and generic-motion events go to lambdas that
 * log a word and return whether they consumed the event. Each test builds its own activity, so no
 * listener state carries over between tests.
 */
package com.elredor.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bratera.dartmaster.Dart_MasterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractActivityTest {
	@Test
	public void lifeCycleReachesEachListenerOnceInOrder()
	{
		ActivityController<Dart_MasterActivity> controller = Robolectric.buildActivity(Dart_MasterActivity.class);
		Dart_MasterActivity activity = controller.get();
		List<String> calls = new ArrayList<String>();
		ActivityListener first = Recorder.of(ActivityListener.class, "1.", calls);
		ActivityListener removed = Recorder.of(ActivityListener.class, "removed.", calls);
		activity.addActivityListener(first);
		activity.addActivityListener(removed);
		activity.addActivityListener(Recorder.of(ActivityListener.class, "2.", calls));
		// The expected list has a single "1." entry per event. So adding the same listener again
		// gives no second delivery, and it keeps its place ahead of "2.".
		activity.addActivityListener(first);
		// Removal happens before setup, so no "removed." entry may appear in calls.
		activity.removeActivityListener(removed);
		assertThrows(NullPointerException.class, () -> activity.addActivityListener(null));

		// Setup produces onCreate, onStart and onResume, the first three expected names.
		controller.setup();
		Configuration configuration = new Configuration(activity.getResources().getConfiguration());
		configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(configuration);
		// Called on the activity itself rather than through the controller; the arguments show up
		// in the recorded call as "[7, 8, null]".
		activity.onActivityResult(7, 8, null);
		controller.newIntent(new Intent());
		controller.windowFocusChanged(false);
		activity.onLowMemory();
		// Restart yields onRestart followed by a second onStart, which is why onStart appears
		// twice in the expected list.
		controller.pause().stop().restart().destroy();

		List<String> names = new ArrayList<String>();
		for (String call : calls)
		{
			// Recorder appends arguments in brackets, so splitting on "[" keeps only prefix and
			// method name. For example, "1.onActivityResult[7, 8, null]" becomes
			// "1.onActivityResult". Calls without arguments have no bracket and stay whole.
			names.add(call.split("\\[")[0]);
		}
		List<String> expected = new ArrayList<String>();
		// Each name adds "1." then "2.", so every event must reach both listeners, in registration
		// order, before the next event starts.
		for (String name : new String[] { "onCreate", "onStart", "onResume", "onConfigurationChanged", "onActivityResult",
				"onNewIntent", "onWindowFocusChanged", "onLowMemory", "onPause", "onStop", "onRestart", "onStart", "onDestroy" })
		{
			expected.add("1." + name);
			expected.add("2." + name);
		}
		assertEquals(expected, names);
	}

	@Test
	public void firstConsumingKeyListenerWinsAndSkipsTheDefault()
	{
		Dart_MasterActivity activity = Robolectric.buildActivity(Dart_MasterActivity.class).setup().get();
		List<String> calls = new ArrayList<String>();
		// List.add returns true, so "&& false" records the call but declines; the next lambda
		// returns add's true and consumes.
		activity.addOnKeyListener((view, keyCode, event) -> calls.add("declines") && false);
		activity.addOnKeyListener((view, keyCode, event) -> calls.add("consumes"));
		activity.addOnKeyListener((view, keyCode, event) -> calls.add("never"));

		// The default handling of a back key down starts tracking the event.
		KeyEvent consumed = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The third listener never runs, so the chain stops at the first consumer.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, consumed));
		assertEquals(List.of("declines", "consumes"), calls);
		// No tracking flag means the default back handling was skipped once a listener consumed
		// the key.
		assertEquals(0, consumed.getFlags() & KeyEvent.FLAG_START_TRACKING);

		activity.removeAllOnKeyListeners();
		KeyEvent unconsumed = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, unconsumed);
		// With no listeners left, the default handling runs and sets FLAG_START_TRACKING on the
		// event.
		assertEquals(KeyEvent.FLAG_START_TRACKING, unconsumed.getFlags() & KeyEvent.FLAG_START_TRACKING);
	}

	@Test
	public void genericMotionIsHandledWhenAnyListenerConsumesIt()
	{
		Dart_MasterActivity activity = Robolectric.buildActivity(Dart_MasterActivity.class).setup().get();
		List<String> calls = new ArrayList<String>();
		// A hover-move at x 1, y 2, reused for both dispatches below.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 2, 0);
		activity.addOnGenericMotionListener((view, motionEvent) -> calls.add("declines") && false);
		// A lone declining listener leaves the event unhandled.
		assertFalse(activity.onGenericMotionEvent(event));

		activity.addOnGenericMotionListener((view, motionEvent) -> calls.add("consumes"));
		activity.addOnGenericMotionListener((view, motionEvent) -> calls.add("declines too") && false);
		assertTrue(activity.onGenericMotionEvent(event));
		// The first "declines" comes from the earlier dispatch. "declines too" still runs after
		// "consumes", so every motion listener is asked and any single true makes the result true.
		assertEquals(List.of("declines", "declines", "consumes", "declines too"), calls);
	}
}
