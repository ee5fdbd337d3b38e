package com.elredor.core.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.bratera.dartmaster.Dart_MasterActivity;
import com.elredor.core.util.FileSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class NativeApplicationTest {
	@Before
	public void launch()
	{
		Robolectric.buildActivity(Dart_MasterActivity.class).setup();
	}

	@Test
	public void loadFileReadsAnAppAssetOrGivesNull() throws Exception
	{
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/index.html")),
				NativeApplication.loadFile(FileSystem.StorageType.APP_STORAGE, "index.html"));
		assertNull(NativeApplication.loadFile(FileSystem.StorageType.APP_STORAGE, "missing.html"));
	}
}
