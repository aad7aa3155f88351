/*
 * Sizes an ImageView so that its measured size follows the drawable's intrinsic aspect ratio, as
 * chosen by the aspectMode attribute. Bit 1 keeps the width from the width spec and derives the
 * height, bit 2 keeps the height and derives the width, and both bits scale the drawable to fit
 * inside both. onMeasure first shrinks the available content size to a fraction of a matching
 * ancestor's size, then computes the derived side and hands EXACTLY specs to ImageView. With no
 * drawable, no positive intrinsic size or mode 0, ImageView measures from the incoming specs
 * unchanged.
 */
package com.mivorio.dev375438.app350786;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
   
	// Flags to keep either the width or height (or both)
	// set to 1 to keep width unchanged and height adjusted
	// set to 2 to keep height unchanged and width adjusted
	// set to 3 to scale both to fit inside the available space
    private final boolean keepAspectWidth;
	private final boolean keepAspectHeight;

	/**
	 * Id of an ancestor view whose size, scaled by widthRatio and heightRatio and less this view's
	 * padding, caps the content size used in onMeasure.
	 */
	private final int referenceViewId;
    /**
     * Fractions applied to the reference view's size; when both are exactly 1 the ancestor search
     * is skipped, so the reference id then has no effect.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(
        	attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Both flags come from the same mode value, so a mode of 3 sets both.
        keepAspectWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		keepAspectHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no reference view; onMeasure only searches ancestors when this is set.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Recycled only after the last read, since a TypedArray cannot be read once released.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int measuredWidthMode
        	= MeasureSpec.getMode(widthMeasureSpec);
		
        final int measuredHeightMode
        	= MeasureSpec.getMode(heightMeasureSpec);
		
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
		
        // Content size left for the image; it is negative when padding exceeds the spec size, e.g.
        // an UNSPECIFIED spec of 0 with 16 px of padding gives -16.
        double measurementWidth = measuredWidth - paddingWidth;
        double measurementHeight = measuredHeight - paddingHeight;
		
        if (referenceViewId != View.NO_ID
        	&& !(widthRatio == 1 && heightRatio == 1)) {
        	
	        // Search the view heirarchy for the specified reference view
		    for (View parent = getParent() instanceof View ? (View) getParent() : null; parent != null;
		    	parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
		    	
			    // Only the first ancestor with a matching id is used, and the walk ends at the
			    // first parent that is not a View, so an id that no ancestor has leaves the sizes
			    // unchanged.
			    if (parent.getId() == referenceViewId) {
				    
				    // Get width and height from the view's layout
				    // params if they are explicit sizes, else use
				    // the view's measured size
			    	ViewGroup.LayoutParams layoutParams
					    = parent.getLayoutParams();
			    	
				    if (layoutParams != null) {
					    
				    	double referenceWidth;
					    // Only explicit pixel sizes are positive; MATCH_PARENT and WRAP_CONTENT
					    // are negative and fall back to the measured width, and a measured width
					    // of 0 yields no cap.
					    if (layoutParams.width > 0)
						    referenceWidth = layoutParams.width;
					    else
					    	referenceWidth = parent.getMeasuredWidth();
					    referenceWidth *= widthRatio;
					    // Example: an ancestor 600 px wide with widthRatio 0.5 and 20 px of
					    // padding gives 600 * 0.5 - 20 = 280.
					    referenceWidth -= paddingWidth;
					    
					    double referenceHeight;
	    		    	if (layoutParams.height > 0)
			    	    	referenceHeight = layoutParams.height;
				    	else
	    	    			referenceHeight = parent.getMeasuredHeight();
					    referenceHeight *= heightRatio;
					    referenceHeight -= paddingHeight;
					    
	    		    	// Caps only shrink: a measurement of 500 against 280 becomes 280, while a
	    		    	// non-positive reference leaves the measurement as it is.
	    		    	if (referenceWidth > 0 && measurementWidth > referenceWidth) {
			    	    	measurementWidth = referenceWidth;
		    			}
	    		    	if (referenceHeight > 0 && measurementHeight > referenceHeight) {
			    	    	measurementHeight = referenceHeight;
		    			}
	    		    }
	            	break;
				}
		    }
        }
        Drawable drawable = getDrawable();

        if (drawable != null)  {
        	if (keepAspectWidth && keepAspectHeight) {
                double widthOrig = drawable.getIntrinsicWidth();
                double heightOrig = drawable.getIntrinsicHeight();
        		
                // A drawable without a fixed size, such as a plain color, reports -1 here and
                // falls through to default measuring.
                if (widthOrig > 0 && heightOrig > 0) {
		        	
                    // Math.abs keeps a negative available size from producing a negative scale.
                    final double widthScale = Math.abs(measurementWidth
		            	/ widthOrig);
		
					final double heightScale = Math.abs(measurementHeight
		            	/ heightOrig);
		
					// The smaller scale keeps both sides inside the space: 300 by 400 available
					// and a 200 by 100 drawable give scales 1.5 and 4, so 1.5 and a 300 by 150
					// image.
					final double scale = Math.min(widthScale, heightScale);
					
					// Adding 0.5 before the int cast rounds the non-negative result to the nearest
					// pixel; padding is added back because the scale applied only to the content.
					measuredWidth = (int) (widthOrig * scale + 0.5) + paddingWidth;
                    measuredHeight = (int) (heightOrig * scale + 0.5) + paddingHeight;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
								measuredWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
								measuredHeight, MeasureSpec.EXACTLY));
					
					return;
		        }
		        
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                
        	} else {
        		if (keepAspectWidth) {
	                double widthOrig = drawable.getIntrinsicWidth();
	
	                if (widthOrig > 0) {
		                double heightOrig = drawable.getIntrinsicHeight();
	                    // Height follows the width: a 400 by 300 drawable with 200 px of available
	                    // width gives 300 * 200 / 400 + 0.5 = 150.5, cast to 150, plus padding.
	                    measuredHeight = (int) ((heightOrig
	                    		* measurementWidth / widthOrig) + 0.5)
	                    		+ paddingHeight;
	
	                    // The width spec goes through unchanged, so a reference cap on the width
	                    // changes only the derived height here.
	                    super.onMeasure(
	            	    	widthMeasureSpec,
	                    	MeasureSpec.makeMeasureSpec(
	                    			measuredHeight, MeasureSpec.EXACTLY));
	                    
	                    return;
		            }
		            
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                
	            } else if (keepAspectHeight) {
	                double heightOrig = drawable.getIntrinsicHeight();
	
	                if (heightOrig > 0) {
		                double widthOrig = drawable.getIntrinsicWidth();
	                    // Mirror of the width case: a 400 by 300 drawable with 150 px of available
	                    // height gives 400 * 150 / 300 = 200 px plus padding.
	                    measuredWidth = (int) ((widthOrig
	                    		* measurementHeight / heightOrig) + 0.5)
	                    		+ paddingWidth;
	
	                    super.onMeasure(
	                    		MeasureSpec.makeMeasureSpec(
	                    				measuredWidth, MeasureSpec.EXACTLY),
		                    heightMeasureSpec);
	                    
	                    return;
		            }
	                
            	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	    
                } else {
              	  // Mode 0, the default, sets neither flag and measures like a plain ImageView.
              	  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
        	}
            return;
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        return;
    }
}
