/*
 * Checks NativeApplication against a real activity under Robolectric: which life cycle calls each
 * activity step sends to a recording listener, and how loadFile reads assets.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bratera.dartmaster.Dart_MasterActivity;
import com.elredor.core.util.ApplicationLifeCycleListener;
import com.elredor.core.util.FileSystem;
import com.elredor.core.util.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeApplicationTest {
	@Test
	public void applicationLifeCycleFollowsTheActivity()
	{
		NativeApplication nativeApplication = NativeApplication.getInstance();
		List<String> calls = new ArrayList<String>();
		ApplicationLifeCycleListener listener = Recorder.of(ApplicationLifeCycleListener.class, "", calls);
		nativeApplication.addApplicationLifeCycleListener(listener);
		// Added twice on purpose; each call still appears only once in the expected list below.
		nativeApplication.addApplicationLifeCycleListener(listener);
		assertThrows(NullPointerException.class, () -> nativeApplication.addApplicationLifeCycleListener(null));
		try
		{
			// setup creates, starts and resumes the activity, and because nothing was paused yet,
			// nothing is recorded.
			ActivityController<Dart_MasterActivity> controller = Robolectric.buildActivity(Dart_MasterActivity.class).setup();
			// The first resume is no activation from a suspension.
			assertEquals(List.of(), calls);

			controller.pause().resume();
			Intent request = new Intent("pick");
			controller.get().startActivityForResult(request, 7);
			// Robolectric delivers the result to onActivityResult, which is recorded as [7, -1,
			// null] because RESULT_OK is -1.
			shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);
			// Stop sends nothing, so the second pause and the destroy add only suspending,
			// suspended and finished.
			controller.pause().stop().destroy();

			assertEquals(List.of("applicationSuspending", "applicationSuspended", "applicationActivatingFromSuspension",
					"applicationActivated", "applicationHandleContent[7, -1, null]", "applicationSuspending",
					"applicationSuspended", "applicationFinished"), calls);
		}
		finally
		{
			// The singleton keeps its listeners across activities, so the recorder is removed even
			// when an assertion fails.
			nativeApplication.removeApplicationLifeCycleListener(listener);
		}
	}

	@Test
	public void loadFileReadsAnAppAssetOrGivesNull() throws Exception
	{
		// The activity must exist, since loadFile opens assets through the activity that
		// setActivity stored.
		Robolectric.buildActivity(Dart_MasterActivity.class).setup();

		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/index.html")),
				NativeApplication.loadFile(FileSystem.StorageType.APP_STORAGE, "index.html"));
		// A missing asset makes the loader report an error, which leaves the result null.
		assertNull(NativeApplication.loadFile(FileSystem.StorageType.APP_STORAGE, "missing.html"));
	}
}
