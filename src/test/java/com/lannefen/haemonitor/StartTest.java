/*
 * Launches the app's first screen and walks the window's view tree to collect the text of every
 * visible view, printing that list. It draws the window into a PNG, then checks that the
 * register-now text appears and the login button is visible. Native graphics mode makes the
 * drawing produce real pixels rather than an empty image.
 */
package com.lannefen.haemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): the launcher as a device runs it, against the replacement server; prints what
 * HAEMonitor shows and writes its picture to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void theLauncherLeadsAnUnregisteredUserToRegisterOrLogIn() throws Exception {
		HAEMonitor main = TestApp.launch();
		View screen = main.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		visibleTexts(screen, texts);
		System.out.println("HAEMonitor shows: " + texts);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
		// zero, so the window must already be measured.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		// PNG is lossless, so the quality argument of 100 has no effect on it.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertTrue(texts.contains(main.getString(R.string.register_now)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_log_in).getVisibility());
	}

	/**
	 * Depth-first walk. A view that is not VISIBLE (invisible or gone) is skipped with its whole
	 * subtree. Only non-empty texts are kept, in tree order.
	 */
	private static void visibleTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
