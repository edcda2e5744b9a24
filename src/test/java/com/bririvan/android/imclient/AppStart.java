/*
 * The order of steps matters. The chat server and the device account must exist before the
 * services started at application creation run. The screen after Splash is known only from the
 * intent Splash starts, so it is built from that intent rather than named. The printed texts and
 * the picture show that screen after its own started services have run and, for Settings, after
 * sign-in.
 */
package com.bririvan.android.imclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririvan.android.imclient.ui.Settings;
import com.bririvan.android.imclient.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The README's start, not a test: creates the app as Android does (IMClientEngine, then the
 * launcher Splash, running the services it starts), follows it to Settings, signs the device's
 * Gtalk account in to the stand-in chat server, prints the screen's texts and writes
 * target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = DeviceAccountManager.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Chat.server();
		Chat.deviceAccount(Chat.ME, "com.google", "token-me");
		AppDriver.runStartedServices();
		// setup drives create, start and resume, so Splash's own start-up logic runs here.
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		AtomicReference<Intent> next = new AtomicReference<Intent>();
		// The next activity may be started from a post or another thread, so its intent is polled
		// while the main looper idles.
		AppDriver.waitFor("the next screen", 15000, () -> {
			next.set(shadowOf(splash).getNextStartedActivity());
			return next.get() != null;
		});
		// Built with the intent Splash started, so the screen receives the same extras.
		Activity screen = Robolectric.buildActivity(Class.forName(next.get().getComponent().getClassName())
				.asSubclass(Activity.class), next.get()).setup().get();
		// Services the new screen started are run before the view is captured.
		AppDriver.runStartedServices();
		if (screen instanceof Settings)
			Chat.signIn((Settings) screen, 0);
		View root = screen.getWindow().getDecorView();
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		printTexts(root);
		// Sized to the decor view's laid-out size; NATIVE graphics mode makes draw render real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Named after the screen class in lower case, for example Settings gives
		// target/settings.png, relative to the working directory.
		File png = new File("target/" + screen.getClass().getSimpleName().toLowerCase() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order; a view that is not visible hides its whole
	 * subtree, and empty texts are skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
