/*
 * A FrameLayout that follows a one-finger vertical drag with a damped translation, animates back
 * to its rest position when released, and reports press, swipe and release to a single optional
 * listener. Each constructor installs the same touch listener. ACTION_DOWN starts a drag, a second
 * pointer stops the following, and ACTION_UP picks at most one swipe by comparing the accumulated
 * offset with two thresholds.
 */
package com.solravan.piano.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solravan.piano.util.DensityUtil;
import debug.log.DebugLog;

public class TouchLayout extends FrameLayout {
	
	public interface ThresholdListener {
		public void onSwipeUp();
		public void onSwipeDown();
		public void onRelease();
		public void onPress();
	}
	
	/**
	 * Every threshold comes from this density-scaled length and is truncated to whole pixels; for
	 * example, if 250dp were 1000px, an up swipe would need 250px and a down swipe 400px.
	 */
	private final static int swipeThreshold = (int) DensityUtil.dpToPx(250);
	private final static int upThreshold = (int) (swipeThreshold * 0.25);
	private final static int downThreshold = (int) (swipeThreshold * 0.40);
	
	/**
	 * Only state 1 moves the view, so once a second pointer lands or lifts, the view stops
	 * following the finger until the next ACTION_DOWN.
	 */
	private int dragState = -1; // 2 Zoom, 1 Drag, -1 Default
	private float deltaY = 0; // Proceso
	private float dragOffset = 0;
	private float startY = 0;
	private float restTranslationY = 0;
	// Scale so that the damped offset approaches swipeThreshold asymptotically
	private final float dampingScale = (float) (swipeThreshold / (Math.PI / 2));
	private ThresholdListener thresholdListener;
	
	public TouchLayout(Context context) {
		super(context);
		setupTouchListener();
	}

	public TouchLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTouchListener();
	}

	public TouchLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupTouchListener();
	}
	
	private void setupTouchListener() {
		setOnTouchListener(new View.OnTouchListener() {
			
		    @Override
		    public boolean onTouch(View view, MotionEvent event) {
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		        
		            case MotionEvent.ACTION_DOWN:
		    			DebugLog.print("DOWN");
		                dragState = 1;
		                startY = event.getY();
		                dragOffset = 0;
		                deltaY = 0;
		                if (thresholdListener != null) thresholdListener.onPress();
		                break;
		                
		            case MotionEvent.ACTION_POINTER_UP:
		    			DebugLog.print("DRAG");
		                dragState = -1;
		                break;
		            
		            case MotionEvent.ACTION_POINTER_DOWN:
		            	DebugLog.print("ZOOM");
		                dragState = 2;
		            	break;
		                
		            case MotionEvent.ACTION_UP:
		            	DebugLog.print("UP");
		            	performClick();
		    			animate().translationY(restTranslationY).start(); // Animacion de retorno al estado de resposo (posición original)
		    			// Upward drags give a negative offset, so an up swipe must pass below the
		    			// negated up threshold; onRelease still fires after either swipe, or after
		    			// none.
		    			if (dragOffset < -upThreshold) {
		    				if (thresholdListener != null) thresholdListener.onSwipeUp();
		    			} else if (dragOffset > downThreshold) {
		    				if (thresholdListener != null) thresholdListener.onSwipeDown();
		    			}
		    			if (thresholdListener != null) thresholdListener.onRelease();
		                break;
		                
		            // A parent took the gesture: return to rest without a click or a swipe.
		            case MotionEvent.ACTION_CANCEL:
		    			animate().translationY(restTranslationY).start();
		    			if (thresholdListener != null) thresholdListener.onRelease();
		                break;

		            case MotionEvent.ACTION_MOVE:
		                if (dragState == 1) { // Drag mode
			            	// startY stays fixed during the drag, so each move adds the whole
			            	// distance from the press point to the offset before damping.
			            	deltaY = event.getY() - startY;
			            	dragOffset += deltaY;
			            	// For example, an offset equal to dampingScale becomes dampingScale
			            	// times atan(1), about 0.785 of it.
			            	dragOffset = (float) (dampingScale * Math.atan(dragOffset / dampingScale) );
			            	setTranslationY(dragOffset + restTranslationY);
		                }
		                break;
		        }
		        // Returning true consumes every event, so this view keeps receiving the MOVE and
		        // UP events that follow the DOWN.
		        return true;
		    }
		});
	}
	
	public void setOnThresholdListener(ThresholdListener l) {
		thresholdListener = l;
	}
	
}
