package com.prinotra.android.YubiDict;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test run): launches AppMain in Robolectric as the launcher
 * would and writes the main screen it shows to target/app_main.png, or to -Dscreen=FILE.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestBase {

	@Test
	public void start() throws Exception {
		AppMain main = launchMain();
		// Idle again so anything loaded after launch is drawn.
		idle();
		View root = main.getWindow().getDecorView();
		// After setup the decor view has its laid-out size, so the bitmap matches the screen.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		String path = System.getProperty("screen", "target/app_main.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless; the quality 100 has no effect on it.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen written to " + path);
	}
}
