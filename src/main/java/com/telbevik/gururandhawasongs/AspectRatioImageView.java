/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. It can also be capped to a
 * fraction of a chosen ancestor's size. The constructor reads the adjust flags, ancestor id and
 * two ratios from XML attributes. onMeasure first shrinks the padding-free content area to the
 * ancestor cap. It then uses the drawable's intrinsic size to derive one or both dimensions and
 * passes them to ImageView as EXACTLY specs. Any case it cannot handle falls back to ImageView's
 * own measuring.
 */
package com.telbevik.gururandhawasongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	/**
	 * Fractions of the ancestor's size, defaulting to 1.0; when both are exactly 1.0 the ancestor
	 * cap is skipped even if parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 means no ancestor; otherwise the id is searched up the whole parent chain, not only the
	 * direct parent.
	 */
	private final int parentId;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		// The TypedArray must be recycled after the last read, as done below.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// attribute 0 holds the adjust flags: bit 0 for width, bit 1 for height
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1);
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2);

		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingLeftRight = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingTopBottom = this.getPaddingTop() + this.getPaddingBottom();

        // Content area without padding; it can be negative when padding exceeds the spec size,
        // which is why Math.abs is applied to the scales below.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeftRight;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingTopBottom;

        if (parentId != -1 
        		&& (widthRatio != 1.0 || heightRatio != 1.0)) {
        	View v = (View) getParent();
        	while (null != v) {
        		if (v.getId() == parentId) {
        			ViewGroup.LayoutParams params = v.getLayoutParams();
        			// params.width is positive only for a fixed pixel size; MATCH_PARENT and
        			// WRAP_CONTENT are negative, so the ancestor's last measured size is used
        			// instead. Example: width 600, ratio 0.5, padding 20 gives a cap of 280.
        			if (null != params) {
        				// set to parent's percentage size, take into account of our padding
        				// assume we want something smaller than parent
        				double parentWidth = (params.width > 0) ? ((params.width * widthRatio) - paddingLeftRight) :
        					((v.getMeasuredWidth() * widthRatio) - paddingLeftRight);
        				double parentHeight = (params.height > 0) ? ((params.height * heightRatio) - paddingTopBottom) :
        					((v.getMeasuredHeight() * heightRatio) - paddingTopBottom);
        				
        				// The cap only shrinks the area and is ignored when it is not positive.
        				if (parentHeight > 0 && height > parentHeight)
        					height = parentHeight;
        				
        				if (parentWidth > 0 && width > parentWidth)
        					width = parentWidth;
        			}
        			// The first ancestor with a matching id ends the search, even when it has no
        			// layout params.
        			break;
        		}
        		
        		v = (View) v.getParent();
        	}
        }
        
    	int newWidth = 0;
    	int newHeight = 0;
    	
        Drawable d = getDrawable();
        if (d != null) {
        	if (adjustWidth && adjustHeight) {
        		double dw = d.getIntrinsicWidth();
        		double dh = d.getIntrinsicHeight();
        		
        		// The cap only affects the three aspect branches; every fallback passes the
        		// original specs on unchanged.
        		if (dw > 0 && dh > 0) {
                	// calculate both w/h to maintain drawable's aspect
        			double scale = java.lang.Math.abs(width / dw);
        			double scale2 = java.lang.Math.abs(height / dh);

        			// The smaller scale keeps the result inside both limits. Example: a 300x200
        			// area and a 100x100 drawable give scales 3 and 2, so the result is 200x200.
        			// The +.5 rounds to the nearest pixel.
        			newWidth = (int) (dw * ((scale < scale2) ? scale : scale2) + .5);
        			newHeight = (int) (dh * ((scale < scale2) ? scale : scale2) + .5);
        		} else {
        			// keep the default measuring
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                	return;
        		}
        	} else if (adjustWidth) {
        		double dw = d.getIntrinsicWidth();
        		double dh = d.getIntrinsicHeight();

        		// calculate height to maintain drawable's aspect
        		// keep w unchanged
        		if (dw > 0) {
        			// Width stays as given and height follows the drawable's ratio. Example: width
        			// 400 with a 200x100 drawable gives height 200, plus padding in the exact
        			// spec.
        			newHeight = (int) ((dh * width / dw) + .5);
                	super.onMeasure(widthMeasureSpec,
                			MeasureSpec.makeMeasureSpec(newHeight + paddingTopBottom, MeasureSpec.EXACTLY));
                	return;
        		} else {
        			// keep the default measuring
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                	return;
        		}
        	} else if (adjustHeight) {
        		double dw = d.getIntrinsicWidth();
        		double dh = d.getIntrinsicHeight();

        		// calculate width to maintain drawable's aspect
        		// keep h unchanged
        		if (dh > 0) {
        			// Mirror of the width case: height stays and width follows, e.g. height 300
        			// with a 100x150 drawable gives width 200.
        			newWidth = (int) ((dw * height / dh) + .5);
                	super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingLeftRight, MeasureSpec.EXACTLY),
                			heightMeasureSpec);
                	return;
        		} else {
        			// keep the default measuring
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                	return;
        		}
        	} else {
        		// keep the default measuring
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		return;
        	}
        } else {
        	// no drawable, keep the default measuring
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	return;
        }
        
    	// Padding is added back because the sizes above were computed for the content area only.
    	newWidth = newWidth + this.getPaddingLeft() + this.getPaddingRight();
    	newHeight = newHeight + this.getPaddingTop() + this.getPaddingBottom();
    	
    	super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), 
    			MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    }
}
