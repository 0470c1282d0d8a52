/*
 * Provides one shared floating bar whose home button opens SdkMainActivity. getInstance inflates
 * it from a layout resource looked up by name, using the application context, and caches it in a
 * static field. Inflation runs the attribute constructor, which stores the context, and then
 * onFinishInflate, which finds the button by resource name and registers this view as its click
 * listener. Window placement and dragging come from DragLinearLayout.
 */
package com.obnenor.inject.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obnenor.inject.SdkMainActivity;
import com.obnenor.inject.Tool.Tools;

public class BarLayout extends DragLinearLayout implements View.OnClickListener{
	private static BarLayout mBarLayout;
	private MmBarManage mLionBarManage;
	private Context mContext;
	private ImageButton home_btn;
	private LinearLayout menu_box;

	public BarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public BarLayout(Context context) {
		super(context);
	}

	public static BarLayout getInstance(Context context) {
		if (mBarLayout == null) {
			LayoutInflater lInflater = LayoutInflater.from(context.getApplicationContext());
			mBarLayout = (BarLayout) lInflater.inflate(Tools.findId(context, "mm_bar_sdk_bar_layout", "layout"), null);
		}
		return mBarLayout;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onClick(View v) {
		if(v == home_btn){
			Intent i = new Intent(getContext(), SdkMainActivity.class);
			// The view's context here is the application context rather than an Activity, and
			// Android needs this flag to start an activity from such a context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
		}		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	} 

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		home_btn = this.findViewById(Tools.findId(mContext, "lion_bar_sdk_home_btn", "id"));
		home_btn.setOnClickListener(this);
	}
}
