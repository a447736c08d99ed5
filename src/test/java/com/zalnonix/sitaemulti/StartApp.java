/*
 * Launches whatever activity the manifest declares for MAIN and LAUNCHER, makes it visible and
 * renders its window into target/start/first-screen.png. Native graphics mode makes the draw call
 * produce real pixels, and the qualifiers fix a 360×640 dp xhdpi screen, so the PNG comes out
 * 720×1280 pixels.
 */
package com.zalnonix.sitaemulti;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do (`mvn test -Dtest=StartApp`): the launcher activity that the
 * manifest names, on a stand-in server, and a PNG of its first screen under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo;
		Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.name),
				main.setClassName(launcher.packageName, launcher.name)).setup().visible().get();

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start/first-screen.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("App started on the stand-in at " + System.getProperty("sitaemulti.host")
				+ "; first screen: " + png);
	}
}
