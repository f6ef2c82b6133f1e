/*
 * Turns Android measure specs into a view size that keeps an aspect ratio, and stores the result
 * for the getters. An UNSPECIFIED dimension counts as unbounded, and a zero width falls back to
 * the display size taken from the director's activity. The ratio applied is derived from the
 * available width and height and clamped to 0.55..2.0. The spec modes decide which side is fixed
 * and which is derived from it. measure must run first, or the getters throw.
 */
package org.cocos2d.opengl;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.quarino.battlebow.MainActivity;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGSize;

/**
 * Utility class for measuring an aspect ratio.
 */
public class ViewAspectRatioMeasurer {

    private double aspectRatio;
    /**
     * Null until measure runs; the getters check this to detect a missing call.
     */
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;

    /**
     *
     * @param aspectRatio the ratio width/height
     */
    public ViewAspectRatioMeasurer(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public int getMeasuredHeight(){
        if(measuredHeight == null){
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredHeight;
    }

    public int getMeasuredWidth(){
        if(measuredWidth == null){
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredWidth;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measure(widthMeasureSpec, heightMeasureSpec, aspectRatio);
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio){
        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize;
        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
            // Integer.MAX_VALUE stands for no limit, so a later Math.min picks the other bound.
            widthSize = Integer.MAX_VALUE;
        } else {
            widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        }

        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize;
        if (heightMode == View.MeasureSpec.UNSPECIFIED) {
            heightSize = Integer.MAX_VALUE;
        } else {
            heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        
        // Both sizes are replaced by the display's width and height, even when a height was given.
        if (widthSize == 0 ) {
        	Activity activity = CCDirector.sharedDirector().getActivity();
        	WindowManager w = activity.getWindowManager();
        	CGSize theScreenSize = CGSize.make(w.getDefaultDisplay().getWidth(), w.getDefaultDisplay().getHeight());
	        widthSize = (int) theScreenSize.width;	// Use the current screen width as default
	        heightSize = (int) theScreenSize.height;// Use the current screen height as default
        }
        
        if( ((MainActivity)CCDirector.sharedDirector().getActivity() ).getTargetPlatform() == 3){
        	
        }
        
        // Clamp aspect ratio
        double wantedAspectRatio = Math.max(0.55, Math.min(2.0, (double) widthSize / heightSize));
           
        
        if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
            // Both dimensions are fixed.
            measuredWidth = widthSize;
            measuredHeight = heightSize;
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            // Height is fixed; derive the width from it.
            measuredWidth = (int) Math.min(widthSize, heightSize * wantedAspectRatio);
            measuredHeight = (int) (measuredWidth / wantedAspectRatio);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            // Width is fixed; derive the height from it.
            measuredHeight = (int) Math.min(heightSize, widthSize / wantedAspectRatio);
            measuredWidth = (int) (measuredHeight * wantedAspectRatio);
        } else {
            // Neither side is fixed, so the relatively larger side is trimmed. With an unspecified
            // width and height 1000, the ratio clamps to 2.0; the width exceeds 2000, so the
            // height becomes 1000 and the width 2000.
            if (widthSize > heightSize * wantedAspectRatio) {
                measuredHeight = (int) Math.min(heightSize, widthSize / wantedAspectRatio);
                measuredWidth = (int) (measuredHeight * wantedAspectRatio);
            } else {
                measuredWidth = (int) Math.min(widthSize, heightSize * wantedAspectRatio);
                measuredHeight = (int) (measuredWidth / wantedAspectRatio);
            }
        }
    }
}
