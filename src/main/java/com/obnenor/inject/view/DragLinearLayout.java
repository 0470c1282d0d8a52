/*
 * Lets a LinearLayout float over other windows and be dragged by touch. createBarView wraps this
 * view in a FrameLayout and adds that wrapper to the WindowManager at the top-left. The open,
 * close, hide, visibility and remove methods all act on the wrapper or the window manager, so
 * createBarView must run first. onInterceptTouchEvent records the press and claims the gesture
 * once the finger moves past a threshold. onTouchEvent then moves the window so the finger keeps
 * its offset within the view, clamped to the screen size read in the attribute constructor.
 */
package com.obnenor.inject.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obnenor.inject.Tool.Log;

public class DragLinearLayout extends LinearLayout {
	private boolean isUserHidden = false;
	private WindowManager wm;
	private WindowManager.LayoutParams params;
	private FrameLayout dragView;
	private int screenWidth;
	private int screenHeight;
	private Context mContext;
	private int width, height;

	private float mDownRawX = 0f;
	private float mDownRawY = 0f;
	private float evDistanceLeft = 0;
	private float evDistanceTop = 0;
	private boolean mIsBeingDragged = false;

	@SuppressWarnings("deprecation")
	public DragLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor records the screen size and mContext, which createBarView and the
		// drag clamping rely on.
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		mContext = this.getContext();
	}

	public DragLinearLayout(Context context) {
		super(context);
	}

	public void closeBarView() {
		dragView.setVisibility(INVISIBLE);
	}

	public void createBarView() {
		Log.e("DragLinearlayout", "createBarView");
		// Repeat calls return here once the wrapper exists, so this view is added to the window
		// only once.
		if (dragView != null){
			Log.e("DragLinearlayout", "dragView = null");
			return;
		}
		// The size is captured once, for clamping in onTouchEvent; before the first layout pass
		// both values are 0.
		width = this.getWidth();
		height = this.getHeight();
		wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		// Not touch modal lets touches outside the bar reach the windows behind it, and not
		// focusable leaves key input with the window below.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.RGBA_8888;
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.x = 0;
		params.y = 0;
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.alpha = 0.8f;
		
		dragView = new FrameLayout(mContext);
		FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParam.gravity = Gravity.TOP;
		
		dragView.addView(this, lParam);
		wm.addView(dragView, params);
	}

	public void hiddenBarView() {
		closeBarView();
		// Hides the bar the same way closeBarView does, and also records that the user hid it.
		isUserHidden = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isIntercept = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownRawX = ev.getRawX();
			mDownRawY = ev.getRawY();
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// In-view coordinates are saved on every move, so onTouchEvent can subtract them and
			// keep the grab point under the finger.
			evDistanceLeft = ev.getX();
			evDistanceTop = ev.getY();
			if (mIsBeingDragged) {
				isIntercept = true;
				break;
			}
			float eventRawX = ev.getRawX();
			float eventRawY = ev.getRawY();
			float xDiff = Math.abs(eventRawX - mDownRawX);
			float yDiff = Math.abs(eventRawY - mDownRawY);
			// Start dragging once the finger has moved past a 30px threshold
			if (xDiff > 30f || yDiff > 30f) {
				// Once set, later moves are intercepted at once until UP or CANCEL clears the
				// flag.
				mIsBeingDragged = true;
				isIntercept = true;
				break;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsBeingDragged = false;
			isIntercept = false;
			break;
		}
		return isIntercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: with the finger at raw (500, 800), 20px from the view's left and 10px from
			// its top, the window goes to (480, 790), then is clamped to between 0 and the screen
			// size minus the view size.
			int endY = (int) (event.getRawY() - evDistanceTop);
			int endX = (int) (event.getRawX() - evDistanceLeft);
			if (endY < 0) {
				endY = 0;
			}
			if (endY > screenHeight - height) {
				endY = screenHeight - height;
			}
			if (endX < 0) {
				endX = 0;
			}
			if (endX > screenWidth - width) {
				endX = screenWidth - width;
			}
			updateViewLayout(endX, endY);
			break;
		default:
			break;
		}

		return false;
	}

	public void openBarView() {
		dragView.setVisibility(VISIBLE);
	}

	public int getBarVisibility() {
		return dragView.getVisibility();
	}

	public void removeBarView() {
		wm.removeView(dragView);
	}

	/**
	 * x and y are offsets from the screen's top-left, matching the LEFT|TOP gravity set in
	 * createBarView.
	 */
	public void updateViewLayout(int x, int y) {
		params.x = x;
		params.y = y;
		wm.updateViewLayout(dragView, params);
	}
}
