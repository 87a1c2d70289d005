package com.priterel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.priterel.libs.R;
import com.priterel.tools.GoogleSyncHelper;
import com.priterel.tools.MainActivitiesHelper;
import com.priterel.tools.ObjectsFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The host's part in tests: starts the app as a phone does, lets background work and the main
 * looper run, and takes screenshots.
 */
public class Host {

	/**
	 * The launcher activity, built from the launch intent after PriteRelApplication started, in
	 * a new process.
	 */
	public static Activity start() throws Exception {
		newProcess();
		return open(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.priterel"));
	}

	/** Builds the activity an intent of the app's starts, and lets it settle. */
	public static Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	/** Taps the drawer entry with the title and opens the screen the drawer starts. */
	public static <T extends Activity> T openFromDrawer(Activity from, int title, Class<T> cls) throws Exception {
		ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
		String text = from.getString(title);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (text.equals(drawer.getAdapter().getItem(i))) {
				shadowOf(drawer).performItemClick(i);
			}
		}
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return cls.cast(open(intent));
	}

	/** Puts the app's static state back as a new process has it: Robolectric keeps it between tests. */
	public static void newProcess() throws Exception {
		ObjectsFactory.close();
		setStatic(ObjectsFactory.class, "profilesHelper", null);
		setStatic(ObjectsFactory.class, "starDictToParse", true);
		setStatic(MainActivitiesHelper.class, "titles", null);
		setStatic(GoogleSyncHelper.class, "mGoogleApiClient", null);
		setStatic(GoogleSyncHelper.class, "hasLoggedIn", false);
		setStatic(GoogleSyncHelper.class, "synching", false);
		ReaderActivity.splitPages = true;
		setStatic(ReaderActivity.class, "currentSection", 0);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Gives AsyncTasks on their real threads time to end, and runs what they post. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	public static void screenshot(Activity activity, File out) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
	}
}
