/*
 * Robolectric tests of the floating bar's drag, tap and visibility, each run on a freshly launched
 * app. touch feeds events to the bar's root view the way its window would, turning screen
 * coordinates into window-local ones from the window's current x and y. Those values change as the
 * bar is dragged, so each event is converted afresh. barsInWindowManager counts how many times
 * that root view is registered with the window manager, which shows whether the bar was added
 * twice.
 */
package com.obnenor.inject.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.obnenor.inject.SdkMainActivity;
import com.obnenor.inject.StartTest;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarTest {
	private BarLayout bar;
	private View window;
	private long downTime;

	@Before
	public void start() throws Exception {
		Activity activity = StartTest.launch();
		bar = BarLayout.getInstance(activity);
		window = bar.getRootView();
	}

	/** Hands an event to the bar's window, at screen coordinates, as its view root does. */
	private void touch(int action, float x, float y) {
		// One downTime is kept for the whole gesture, because every event of a gesture carries the
		// time of its down.
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		WindowManager.LayoutParams at = params();
		// Uses the window's position at this moment, since a drag moves it between events;
		// converting against a stale position would compound the moves.
		event.offsetLocation(-at.x, -at.y);
		window.dispatchTouchEvent(event);
		// Lets posted work run, such as a started activity or a window layout update.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private WindowManager.LayoutParams params() {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	private int barsInWindowManager() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		// frequency counts duplicates, so a root view added twice gives 2.
		return Collections.frequency(views, window);
	}

	@Test
	public void dragOnHomeButtonMovesTheBarKeptOnScreen() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 40, 20);
		touch(MotionEvent.ACTION_MOVE, 80, 30);
		// The expected position is the offset from the first move, not from the down: (180 - 80,
		// 230 - 30) = (100, 200).
		touch(MotionEvent.ACTION_MOVE, 180, 230);
		assertEquals(100, params().x);
		assertEquals(200, params().y);
		// A point far off screen is expected to be clamped so the bar stays inside the display.
		touch(MotionEvent.ACTION_MOVE, 5000, 5000);
		DisplayMetrics screen = bar.getResources().getDisplayMetrics();
		assertTrue(params().x > 100 && params().x <= screen.widthPixels);
		assertTrue(params().y > 200 && params().y <= screen.heightPixels);
		// Negative positions are expected to clamp to 0.
		touch(MotionEvent.ACTION_MOVE, -5000, -5000);
		assertEquals(0, params().x);
		assertEquals(0, params().y);
		touch(MotionEvent.ACTION_UP, -5000, -5000);
		// An up that ends a drag must not count as a tap, so no activity starts.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void smallMoveLeavesTheBarInPlace() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 40, 20);
		// These moves are 20 and then 30 pixels from the down and 10 pixels apart, and the bar is
		// expected not to move.
		touch(MotionEvent.ACTION_MOVE, 60, 40);
		touch(MotionEvent.ACTION_MOVE, 70, 50);
		touch(MotionEvent.ACTION_UP, 70, 50);
		assertEquals(0, params().x);
		assertEquals(0, params().y);
	}

	@Test
	public void homeTapStartsTheActivityInANewTaskWithTheSameBar() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 40, 20);
		// A down and an up at the same point are a tap on the home button.
		touch(MotionEvent.ACTION_UP, 40, 20);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SdkMainActivity.class.getName(), started.getComponent().getClassName());
		// NEW_TASK is needed to start an activity from a context that is not an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Robolectric.buildActivity(SdkMainActivity.class, started).setup();
		// The second activity calls createBarView again, and the count of 1 shows the shared bar's
		// window is not added twice.
		assertEquals(1, barsInWindowManager());
	}

	@Test
	public void hideShowAndRemoveActOnTheBarWindow() throws Exception {
		// Both closeBarView and hiddenBarView are expected to leave the window INVISIBLE, and
		// openBarView brings it back.
		bar.closeBarView();
		assertEquals(View.INVISIBLE, bar.getBarVisibility());
		bar.openBarView();
		assertEquals(View.VISIBLE, window.getVisibility());
		bar.hiddenBarView();
		assertEquals(View.INVISIBLE, window.getVisibility());
		bar.openBarView();
		assertEquals(View.VISIBLE, bar.getBarVisibility());
		assertEquals(1, barsInWindowManager());
		bar.removeBarView();
		// removeBarView takes the window out of the window manager, not just out of view.
		assertEquals(0, barsInWindowManager());
	}
}
