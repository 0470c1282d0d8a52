/*
 * Robolectric tests of play on the puzzle board: swapping tiles by dragging, the step count, and
 * the solved dialog with its three buttons. Tiles are read through the private splitBmpList and
 * each tile's currentIndex. dragTile turns slot numbers into tile centres using splitWidth and
 * splitNum. drag sends down, move and up through the activity, as a real touch would. solve sets
 * up a board one swap from solved, so a single dragTile finishes it and opens the dialog.
 */
package com.taltero;

import static com.obnenor.inject.StartTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obnenor.inject.StartTest;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest {
	private Activity activity;
	private TalteroView board;

	@Before
	public void start() throws Exception {
		activity = StartTest.launch();
		board = activity.findViewById(R.id.taltero_view);
	}

	private int get(String name) throws Exception {
		return field(TalteroView.class, name).getInt(board);
	}

	private List<?> tiles() throws Exception {
		return (List<?>) field(TalteroView.class, "splitBmpList").get(board);
	}

	/** The tile at each slot: places()[slot] is the tile's home slot. */
	private int[] places() throws Exception {
		List<?> tiles = tiles();
		int[] places = new int[tiles.size()];
		for (int i = 0; i < tiles.size(); i++) {
			// Tile i sits at slot currentIndex; for example tile 5 with currentIndex 2 sets
			// places[2] = 5.
			places[slot(tiles.get(i)).getInt(tiles.get(i))] = i;
		}
		return places;
	}

	private static Field slot(Object tile) throws Exception {
		return field(tile.getClass(), "currentIndex");
	}

	/**
	 * A finger put on one point of the board and lifted on another, as the window hands it on. A
	 * finger lifted where it was put is a tap, with no move.
	 */
	private void drag(float x0, float y0, float x1, float y1) {
		int[] at = new int[2];
		// activity.dispatchTouchEvent takes window coordinates, so board-relative points are
		// shifted by the board's position in the window.
		board.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
		// A tap sends no move, so the view never sees movement.
		if (x1 != x0 || y1 != y0)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, at[0] + x1, at[1] + y1, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void dragTile(int from, int to) throws Exception {
		int side = get("splitWidth"), n = get("splitNum");
		// Slot s is at column s % n and row s / n; with n = 3 and side 200, slot 4 is centred at
		// (300, 300).
		drag(side * (from % n) + side / 2, side * (from / n) + side / 2,
				side * (to % n) + side / 2, side * (to / n) + side / 2);
	}

	/** Puts every tile home but those of slots 0 and 1, sets the step count, and swaps the two back. */
	private AlertDialog solve(int stepsBefore) throws Exception {
		List<?> tiles = tiles();
		for (int i = 0; i < tiles.size(); i++) {
			// Tiles 0 and 1 are crossed: tile 0 goes to slot 1 and tile 1 to slot 0, and every
			// other tile stays home.
			slot(tiles.get(i)).setInt(tiles.get(i), i < 2 ? 1 - i : i);
		}
		// The drag adds one step, so the dialog reports stepsBefore + 1.
		field(TalteroView.class, "step").setInt(board, stepsBefore);
		dragTile(0, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragSwapsTwoTilesAndCountsAStep() throws Exception {
		int[] before = places();
		dragTile(2, 4);
		int[] after = places();
		// Slots 2 and 4 trade tiles, and slot 0, which the drag did not touch, keeps its tile.
		assertEquals(before[2], after[4]);
		assertEquals(before[4], after[2]);
		assertEquals(before[0], after[0]);
		assertEquals(1, get("step"));
	}

	@Test
	public void tapAfterADragSwapsNothing() throws Exception {
		dragTile(2, 4);
		int[] before = places();
		int side = get("splitWidth");
		// A tap at slot 0's centre right after a drag must not reuse the earlier drag's tiles.
		drag(side / 2, side / 2, side / 2, side / 2);
		assertEquals(before[0], places()[0]);
		assertEquals(1, get("step"));
	}

	@Test
	public void dragEndingBelowTheBoardSwapsNothing() throws Exception {
		int[] before = places();
		int side = get("splitWidth");
		// Precondition: the end point lies on the view but below the third row of tiles.
		assertTrue(board.getHeight() > side * 3 + side / 2);
		drag(side / 2, side / 2, side / 2, side * 3 + side / 2);
		assertEquals(before[0], places()[0]);
		assertEquals(0, get("step"));
	}

	@Test
	public void solvedBoardOpensDialogWithMessageForTheSteps() throws Exception {
		// solve(0), solve(19) and solve(39) finish in 1, 20 and 40 steps, and each count is
		// expected to give a different message.
		AlertDialog dialog = solve(0);
		assertEquals("成功", shadowOf(dialog).getTitle());
		assertEquals("你是大神", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		dialog = solve(19);
		assertEquals("3X3的拼图用了20步，勉强过关", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("你用了40步才完成这么简单的拼图,找块豆腐撞死算球", shadowOf(solve(39)).getMessage());
	}

	@Test
	public void changeImageCyclesTheTenImagesOnANewBoard() throws Exception {
		ImageView preview = activity.findViewById(R.id.taltero_preview);
		Set<Integer> colours = new HashSet<>();
		for (int i = 1; i <= 10; i++) {
			click(solve(5), AlertDialog.BUTTON_POSITIVE);
			// After i clicks the image id is i % 10, so the tenth click wraps to 0 with a 3x3
			// board and a reset count.
			assertEquals(i % 10, get("sourceBmpId"));
			assertEquals(3, get("splitNum"));
			assertEquals(9, tiles().size());
			assertEquals(0, get("step"));
			Bitmap image = board.getSourceBitmap();
			assertSame(image, ((BitmapDrawable) preview.getDrawable()).getBitmap());
			colours.add(image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
		}
		// Ten different centre colours show that all ten images differ.
		assertEquals(10, colours.size());
	}

	@Test
	public void nextLevelAddsARowAndAColumn() throws Exception {
		// The negative button keeps the image and builds a 4x4 board of 16 tiles.
		click(solve(5), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, get("sourceBmpId"));
		assertEquals(4, get("splitNum"));
		assertEquals(16, tiles().size());
		assertEquals(0, get("step"));
	}

	@Test
	public void backClosesTheDialogAndKeepsTheBoard() throws Exception {
		AlertDialog dialog = solve(5);
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		// The neutral button only closes the dialog: the board stays solved, with slot 4 holding
		// tile 4, and the count stays at 5 + 1.
		assertEquals(4, places()[4]);
		assertEquals(6, get("step"));
	}
}
