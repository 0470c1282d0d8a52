/*
 * Sets up the launcher screen from resources that are looked up by name. It links the puzzle view
 * to a preview of the puzzle's whole source image and opens the shared floating bar.
 */
package com.obnenor.inject;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.obnenor.inject.Tool.Tools;
import com.obnenor.inject.view.BarLayout;
import com.taltero.OnBitmapChange;
import com.taltero.TalteroView;

/**
 * The launcher activity: the puzzle with a preview of its whole source image, and the floating bar.
 */
public class SdkMainActivity extends Activity implements OnBitmapChange {
	private ImageView preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every id comes from Tools.findId, so a layout or view name that does not match a
		// resource gives 0 instead of failing to compile.
		setContentView(Tools.findId(this, "taltero_main", "layout"));
		TalteroView talteroView = findViewById(Tools.findId(this, "taltero_view", "id"));
		preview = findViewById(Tools.findId(this, "taltero_preview", "id"));
		talteroView.setListener(this);
		// Fills the preview with the current image at start, without waiting for the view to
		// report a change.
		OnChange(talteroView.getSourceBitmap());
		// getInstance hands back one shared bar, so starting the activity again does not add a
		// second bar window.
		BarLayout.getInstance(this).createBarView();
	}

	@Override
	public void OnChange(Bitmap sourceBmp) {
		preview.setImageBitmap(sourceBmp);
	}
}
