package com.priterel;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the host starts PriteRelApplication, then the launcher activity, as a phone does,
 * and writes what the window shows to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Activity activity = Host.start();
		File out = new File("target/screenshot.png");
		Host.screenshot(activity, out);
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
