/*
 * A LinearLayout that, on its first draw, stores the hardware canvas's maximum bitmap width and
 * height in BitmapLimits, then turns off its own drawing.
 */
package com.telbevik.gururandhawasongs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default; enabling it lets the limits be read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Record the hardware canvas bitmap limits once, then stop drawing
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
			canvas.isHardwareAccelerated()) {
			BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
			BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Runs even on canvases without hardware acceleration, so there the limits are never
		// recorded.
		setWillNotDraw(true);
	}
}
