package com.bratera.dartmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the application from the manifest, which loads the engine, then
 * the launcher activity. Prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Dart_MasterStartTest {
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

	@Test
	public void launchesTheGameOverItsGLView()
	{
		Dart_MasterActivity activity = Robolectric.buildActivity(Dart_MasterActivity.class).setup().get();
		RelativeLayout content = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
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
	}
}
