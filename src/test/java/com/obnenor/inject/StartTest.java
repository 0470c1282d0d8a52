/*
 * Robolectric tests of app start, plus helpers that the other test classes share. launch finds the
 * launcher activity through the manifest and runs it through its full lifecycle. screen draws the
 * activity window with the bar's separate window on top into one bitmap. field opens private
 * fields by reflection. The tests check the first board, the preview, the bar window and the
 * landscape fit.
 */
package com.obnenor.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obnenor.inject.view.BarLayout;
import com.taltero.R;
import com.taltero.TalteroView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does, from the manifest's launcher intent, and saves the screen to
 * target/screen.png. The other tests start the app through launch().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** The launcher activity, started and drawn once, as a device shows it. */
	public static Activity launch() throws Exception {
		// The bar is kept in a static field, which Robolectric keeps from an earlier test's app.
		field(BarLayout.class, "mBarLayout").set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Resolving the launcher intent, rather than naming the class, also checks that the
		// manifest declares the activity as the launcher.
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		// setup() runs create, start, resume and visible, so the views are attached before screen
		// measures them.
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
				.setup().get();
		screen(activity);
		return activity;
	}

	/** The activity's window with the bar's window drawn over it at its place. */
	public static Bitmap screen(Activity activity) {
		// Runs queued main-thread work such as layout first; with a decor still at width 0,
		// createBitmap would throw.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		// The bar sits in its own window, not in the decor view, so it is drawn separately and
		// shifted by its window's x and y.
		View bar = BarLayout.getInstance(activity).getRootView();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar.getLayoutParams();
		canvas.translate(params.x, params.y);
		bar.draw(canvas);
		return screen;
	}

	public static Field field(Class<?> type, String name) throws Exception {
		// getDeclaredField finds only fields declared in that exact class, not inherited ones, and
		// throws NoSuchFieldException for a wrong name.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void startShowsShuffledBoardPreviewAndBar() throws Exception {
		Activity activity = launch();
		TalteroView board = activity.findViewById(R.id.taltero_view);
		// Nine tiles means a 3x3 board, and step 0 means the start-up shuffle is not counted as a
		// move.
		assertEquals(9, ((List<?>) field(TalteroView.class, "splitBmpList").get(board)).size());
		assertEquals(0, field(TalteroView.class, "step").getInt(board));
		ImageView preview = activity.findViewById(R.id.taltero_preview);
		// assertSame requires the very same bitmap object, the one passed to OnChange at start.
		assertSame(board.getSourceBitmap(), ((BitmapDrawable) preview.getDrawable()).getBitmap());
		View bar = BarLayout.getInstance(activity).getRootView();
		assertTrue(bar.isAttachedToWindow());

		Bitmap screen = screen(activity);
		// The path is relative to the working directory, and it throws FileNotFoundException if
		// target does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void startInLandscapeFitsTheBoardInTheView() throws Exception {
		TalteroView board = launch().findViewById(R.id.taltero_view);
		assertTrue(board.getWidth() > board.getHeight());
		// In landscape the height is the short side, so three tiles must fit within it for the
		// board to stay on screen.
		assertTrue(field(TalteroView.class, "splitWidth").getInt(board) * 3 <= board.getHeight());
	}
}
