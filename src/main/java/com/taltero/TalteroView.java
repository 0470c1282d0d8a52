/*
 * Runs a tile-swap puzzle: a resource image is scaled to the view, cut into splitNum by splitNum
 * square tiles, and shuffled. Each SplitBitmap holds its tile image and the grid slot it is drawn
 * in, and its position in splitBmpList is its home slot. The puzzle is solved when every tile's
 * slot equals its list index. Pressing one tile and releasing after moving over another swaps
 * their slots and counts a step. When solved, a dialog offers a new image, a larger grid, or
 * nothing. Tiles are built at the first draw, once the view size is known.
 */
package com.taltero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TalteroView extends View {
	private Context ctx;
	/**
	 * Offset added to the first image's resource id; the dialog cycles it through 0 to 9.
	 */
	private int sourceBmpId;
	private int step;
	/**
	 * Tiles per row and per column; after any change, initParamers and then initPaints must run to
	 * rebuild the tiles.
	 */
	private int splitNum = 3;

	private Bitmap sourceBmp;
	private int sourceBmpWidth, sourceBmpHeight;
	private OnBitmapChange listener;
	private Bitmap[][] splitBmps;
	private SplitBitmap pressBmp, moveBmp;
	private List<SplitBitmap> splitBmpList;
	private Bitmap bmp;
	private Paint paint;
	private Matrix baseMatrix;
	private int splitWidth;
	private boolean success;
	private boolean isWidthLoad;
	private static final int WHAT_DRAW = 1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case WHAT_DRAW:
				TalteroView.this.invalidate();
				break;
			default:
				break;
			}
		}

	};

	public TalteroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		loadSourceBmp();
		initParamers();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The view size is only known at the first draw
		if (!isWidthLoad) {
			initPaints();
			this.isWidthLoad = true;
		}

		for (SplitBitmap sbmp : splitBmpList) {
			int curIndex = sbmp.currentIndex;
			// Slots are row-major: with splitNum 3, slot 5 is row 1, column 2, and is drawn at (2
			// * splitWidth, splitWidth).
			int h = curIndex / splitNum;
			int w = curIndex % splitNum;
			canvas.drawBitmap(sbmp.getBmp(), splitWidth * w, splitWidth * h,
					paint);

		}
		paint.setColor(Color.WHITE);
		paint.setTextSize(30);
		canvas.drawText("step:" + step, 30, 30, paint);

		// Only updates the success flag; the dialog is raised from exchangeBmp.
		checkSuccess();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handlingEvent(event);
		return true;
	}

	private void handlingEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int downX = (int) event.getX();
			int downY = (int) event.getY();
			int selSplitImgIndex = calculateSplitImgIndexByDownPoint(downX,
					downY);
			System.out.println("Touch Point(" + downX + "," + downY + ")");
			System.out.println("Touch Img index:" + selSplitImgIndex);
			// The press finds no tile when the touch is past the last column or below the last
			// row, and exchangeBmp then does nothing.
			pressBmp = getSplitBmpByCurrentIndex(selSplitImgIndex);
			moveBmp = null;
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) event.getX();
			int moveY = (int) event.getY();
			int moveImgIndex = calculateSplitImgIndexByDownPoint(moveX, moveY);
			// A release without any move leaves moveBmp null and is ignored, but releasing on the
			// pressed tile after moving swaps it with itself and still counts a step.
			moveBmp = getSplitBmpByCurrentIndex(moveImgIndex);
			break;
		case MotionEvent.ACTION_UP:
			exchangeBmp();
			break;
		}
	}

	private int calculateSplitImgIndexByDownPoint(int downX, int downY) {
		// Example: with splitWidth 333 and splitNum 3, a touch at (700, 400) gives row 1, column
		// 2, so slot 5.
		int h = downY / splitWidth;
		int w = downX / splitWidth;
		// Past the last column no tile is hit: -1 matches no slot.
		if (w >= splitNum) {
			return -1;
		}
		return splitNum * h + w;
	}

	private void initPaints() {
		int width = getWidth();
		int height = getHeight();

		baseMatrix = new Matrix();
		// x and y are scaled separately, so the image is stretched to fill the view's full width
		// and height.
		float sx = (float) width / sourceBmpWidth;
		float sy = (float) height / sourceBmpHeight;
		baseMatrix.setScale(sx, sy);
		paint = new Paint();
		bmp = Bitmap.createBitmap(sourceBmp, 0, 0, sourceBmpWidth,
				sourceBmpHeight, baseMatrix, true);
		splitBmp();
		shuffle();
	}

	private void initParamers() {
		// A fresh array and list are needed before splitBmp runs, because it appends tiles to the
		// list rather than replacing them.
		splitBmps = new Bitmap[splitNum][splitNum];
		splitBmpList = new ArrayList<SplitBitmap>();
	}

	private void loadSourceBmp() {
		BitmapDrawable oDrawable = (BitmapDrawable) ctx.getResources()
				.getDrawable(R.drawable.taltero_img1 + sourceBmpId);
		sourceBmp = oDrawable.getBitmap();
		sourceBmpWidth = sourceBmp.getWidth();
		sourceBmpHeight = sourceBmp.getHeight();

		// The listener is still null during construction, since setListener can only run
		// afterwards; reloads from the dialog do notify it.
		if (listener != null) {
			listener.OnChange(sourceBmp);
		}
	}

	public void setListener(OnBitmapChange listener) {
		this.listener = listener;
	}

	public Bitmap getSourceBitmap() {
		return sourceBmp;
	}

	private SplitBitmap getSplitBmpByCurrentIndex(int currentIndex) {

		for (SplitBitmap sbmp : splitBmpList) {
			if (sbmp.currentIndex == currentIndex) {
				return sbmp;
			}
		}
		return null;
	}

	private void exchangeBmp() {
		if (pressBmp == null || moveBmp == null) {
			return;
		}
		int orPre = pressBmp.currentIndex;
		// Swapping slot numbers moves both tiles on screen, while their list positions, and so
		// their home slots, stay fixed.
		pressBmp.currentIndex = moveBmp.currentIndex;
		moveBmp.currentIndex = orPre;
		// The redraw is posted, so the success check and the dialog below run before the swapped
		// tiles are drawn.
		this.handler.sendEmptyMessage(WHAT_DRAW);

		step++;
		checkSuccess();
		System.out.println("success:" + success);
		if (success) {
			popChoice();
		}

	}

	private class SplitBitmap {
		private int currentIndex;
		private Bitmap bmp;

		public SplitBitmap(int currentIndex, Bitmap bmp) {
			this.currentIndex = currentIndex;
			this.bmp = bmp;
		}

		public void setCurrentIndex(int currentIndex) {
			this.currentIndex = currentIndex;
		}

		public Bitmap getBmp() {
			return bmp;
		}

	}

	private void popChoice() {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setTitle("\u6210\u529f");
		String msg = "";
		// The message depends on the step count: 40 or more, 20 to 39, or under 20.
		if (step >= 40) {
			msg = "\u4f60\u7528\u4e86" + this.step + "\u6b65\u624d\u5b8c\u6210\u8fd9\u4e48\u7b80\u5355\u7684\u62fc\u56fe,\u627e\u5757\u8c46\u8150\u649e\u6b7b\u7b97\u7403";
		}
		if (step < 40 && step >= 20) {
			msg = this.splitNum + "X" + this.splitNum + "\u7684\u62fc\u56fe\u7528\u4e86"
					+ this.step + "\u6b65\uff0c\u52c9\u5f3a\u8fc7\u5173";
		}
		if (step < 20) {
			msg = "\u4f60\u662f\u5927\u795e";
		}
		alertDialog.setMessage(msg);
		alertDialog.setButton("\u6362\u56fe", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				TalteroView.this.splitNum = 3;
				// Moves to the next image in a cycle of ten, and the grid size returns to 3.
				TalteroView.this.sourceBmpId = (sourceBmpId + 1) % 10;
				loadSourceBmp();
				initParamers();
				initPaints();
				TalteroView.this.step = 0;
				handler.sendEmptyMessage(WHAT_DRAW);
			}
		});
		alertDialog.setButton2("\u4e0b\u4e00\u5173", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The next level grows the grid by one, using the same image and a new shuffle.
				TalteroView.this.splitNum++;
				initParamers();
				initPaints();
				TalteroView.this.step = 0;
				handler.sendEmptyMessage(WHAT_DRAW);

			}
		});
		alertDialog.setButton3("\u8fd4\u56de", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		});
		alertDialog.show();
	}

	private void checkSuccess() {
		for (SplitBitmap sbmp : splitBmpList) {
			// SplitBitmap does not override equals, so indexOf returns this tile's own list
			// position, its home slot.
			if (sbmp.currentIndex != splitBmpList.indexOf(sbmp)) {
				success = false;
				return;
			}
		}
		success = true;
	}

	private void splitBmp() {
		// Tile side comes from the shorter side, so square tiles fit either way. Example: a
		// shorter side of 1000 with splitNum 3 gives 333, leaving a 1px strip unused.
		splitWidth = Math.min(bmp.getWidth(), bmp.getHeight()) / splitNum;
		for (int h = 0; h < splitNum; h++) {
			for (int w = 0; w < splitNum; w++) {
				splitBmps[h][w] = Bitmap.createBitmap(bmp, splitWidth * w,
						splitWidth * h, splitWidth, splitWidth);
				// Slot 0 is only a placeholder; shuffle assigns each tile its real slot right
				// after.
				splitBmpList.add(new SplitBitmap(0, splitBmps[h][w]));
			}
		}
	}

	private void shuffle() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < splitBmpList.size(); i++)
			list.add(i);
		// Shuffling the slot numbers, not the list, keeps each tile's home position fixed while
		// scattering where it is drawn.
		Collections.shuffle(list);
		for (int i = 0; i < splitBmpList.size(); i++) {
			splitBmpList.get(i).setCurrentIndex(list.get(i));
		}
	}
}
