/*
 * Launches the Activity named by the screen system property (Audio305585 if unset) and prints its
 * toolbar title, each track row and the player controls' texts. It then draws the window into a
 * bitmap and writes it as a PNG. The class is loaded by name and launched through AndroidSystem.
 * It is cast to AndromoActivity to read the action bar title.
 */
package com.telbevik.gururandhawasongs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the screen named by -Dscreen (Audio305585, Audio305611 or Audio305948) as its launcher
 * entry does, prints what it shows and saves a screenshot to target/&lt;screen&gt;.png.
 * Run it with: mvn -q test -Dtest=StartScreen -Dscreen=Audio305948
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio305585");
		// Class.forName yields Class<?>, so the cast to an Activity subclass is unchecked.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(
				"com.telbevik.gururandhawasongs." + name);
		Activity screen = new AndroidSystem().launch(screenClass);
		System.out.println("Screen:  " + name);
		System.out.println("Toolbar: " + ((AndromoActivity) screen).getSupportActionBar().getTitle());
		for (String title : AndroidSystem.rowTitles(screen)) {
			System.out.println("Track:   " + title);
		}
		System.out.println("Controls: " + AndroidSystem.text(screen, R.id.track_title) + "  "
				+ AndroidSystem.text(screen, R.id.time_current) + " / " + AndroidSystem.text(screen, R.id.time_total)
				+ (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "  [play]" : "  [pause]"));
		// The fixed 480x800 size is the picture's size, and NATIVE graphics mode lets drawing
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.getWindow().getDecorView().draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		String file = "target/" + name + ".png";
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file);
	}
}
