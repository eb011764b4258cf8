/*
 * Tracks a scroll offset along one axis for content that may be longer than its frame, driven by
 * touch calls and a repeated easing step. setFrame and setSize must both be called before the
 * other methods, since nearly all of them read rect and size along the chosen axis. handleTouch
 * starts a drag, handleScroll moves the offset by the finger's movement and halves movement past
 * either end, and handleTouchEnded decides whether to coast. updateEase then either glides toward
 * a target set by animateToPosition or setSize, or slows the coasting speed while pulling an
 * overshoot back inside the range. The listener is told whenever these steps change the offset.
 */
package com.nornenia.ui;

import com.nornenia.geom.CGPoint;
import com.nornenia.geom.CGRect;
import com.nornenia.geom.CGSize;

public class OSScroll {

	public enum OSScrollDirection {
		Horizontal,
		Vertical
	}
	
	/**
	 * Valid range is 0 to content length minus frame length; it may go outside that range during a
	 * drag or while coasting, until easing pulls it back.
	 */
	public float scrollPosition;
	/**
	 * Distance moved by the last drag step, which carries on into coasting.
	 */
	public float speed;
	
	public CGRect rect;
	private CGSize size;
	
	/**
	 * When set, updateEase moves the position a quarter of the remaining distance toward
	 * targetPosition on each call.
	 */
	private boolean autoTarget;
	private float targetPosition;
	
	private CGPoint lastTouch;
	private boolean hasTouched;
	private boolean hasScrolled;
	private float lastPosition;
	private boolean needsEase;
	
	private OSScrollDirection direction;
	private ScrollListener scrollListener = null;
	
	public void setScrollListener(ScrollListener listener){
		scrollListener = listener;
	}
	
	public OSScroll(OSScrollDirection sDirection) {
		direction = sDirection;
	}
	
	public void setFrame(CGRect frame) {
		rect = frame;
	}
	
	public CGRect scrollFrame() {
		return rect;
	}
	
	public CGSize contentSize() {
		return size;
	}
	
	public void setSize(CGSize s) {
		// Reads rect, so setFrame must come first. If the content shrinks below the frame while
		// scrolled, the view animates back to 0.
		size = s;
		
		float scrollSize = size.width;
		float realSize = rect.size.width;
		
		if (direction == OSScrollDirection.Vertical) {
			scrollSize = size.height;
			realSize = rect.size.height;
		}
		
		if (scrollSize < realSize && scrollPosition > 0.0f) {
			targetPosition = 0.0f;
			speed = 0.0f;
			autoTarget = true;
		}
	}
	
	public void handleTouch(CGPoint p) {
		lastTouch = p;
		needsEase = false;
		speed = 0.0f;
		hasTouched = true;
		autoTarget = false;
	}
	
	public void handleTouchEnded() {
		hasTouched = false;
		
		float scrollSize = size.width;
		float realSize = rect.size.width;
		if (direction == OSScrollDirection.Vertical) {
			scrollSize = size.height;
			realSize = rect.size.height;
		}
		
		// Coasting starts only if the drag changed the position and the content is longer than the
		// frame.
		if (hasScrolled) {
			if (scrollSize > realSize)
				needsEase = true;
			else
				needsEase = false;
		} else {
			needsEase = false;
		}
		hasScrolled = false;
	}
	
	public boolean canScroll() {
		float scrollSize = size.width;
		float realSize = rect.size.width;
		if (direction == OSScrollDirection.Vertical) {
			scrollSize = size.height;
			realSize = rect.size.height;
		}
		
		return !(scrollSize <= realSize);
	}
	
	public boolean atMax() {
		float scrollSize = size.width;
		float realSize = rect.size.width;
		if (direction == OSScrollDirection.Vertical) {
			scrollSize = size.height;
			realSize = rect.size.height;
		}
		
		// Uses a 4 px tolerance. For example, with content of 1000 and a frame of 400, atMax is
		// true from position 596.
		return (scrollPosition >= scrollSize - realSize - 4.0f);
	}
	
	public void updateTouch(CGPoint p) {
		lastTouch = p;
		needsEase = false;
		speed = 0.0f;
	}
	
	public void handleScroll(CGPoint p) {
		
		if (hasTouched) {
			autoTarget = false;
			
			float scrollSize = size.width;
			float realSize = rect.size.width;
			if (direction == OSScrollDirection.Vertical) {
				scrollSize = size.height;
				realSize = rect.size.height;
			}
			
			if (scrollSize <= realSize) {
				return;
			}
			
			needsEase = false;
			// Speed is the old touch coordinate minus the new one, so moving the finger left or up
			// by 10 raises the position by 10.
			speed = lastTouch.x - p.x;
			
			if (direction == OSScrollDirection.Vertical)
				speed = lastTouch.y - p.y;
			
			lastTouch = p;
			
			scrollPosition = scrollPosition + speed;
			
			// Past either end, a move further out is undone and redone at half speed. For example,
			// with position 2 and speed -6, the position would be -4; it is restored to 2, the
			// speed becomes -3, and the position ends at -1.
			if (scrollPosition < 0.0f && speed < 0.0f) {
				scrollPosition -= speed;
				speed *= 0.5f;
				scrollPosition += speed;
			} else if (scrollPosition > (scrollSize - realSize) && speed > 0.0f) {
				scrollPosition -= speed;
				speed *= 0.5f;
				scrollPosition += speed;
			}
			
			// lastPosition is updated only by updateEase while coasting.
			if (scrollPosition != lastPosition){
				hasScrolled = true;
				update();
			}
		}
	}
	
	public void snapToPosition(float position) {
		speed = 0.0f;
	}
	
	public void scrollToPosition(float position) {
		// Sets the position at once, with no clamping and no listener call.
		scrollPosition = position;
	}
	
	public void animateToPosition(float position) {
		targetPosition = position;
		speed = 0.0f;
		autoTarget = true;
		
		float scrollSize = size.width;
		float realSize = rect.size.width;
		if (direction == OSScrollDirection.Vertical) {
			scrollSize = size.height;
			realSize = rect.size.height;
		}
		
		// The target is clamped to the maximum offset only.
		if (targetPosition > scrollSize - realSize)
			targetPosition = scrollSize - realSize;
	}
	
	public void updateEase() {
		
		if (autoTarget) {
			
			// For example, going from 0 to 100 gives 25, then 43.75, and so on, until the position
			// is within 0.1 of the target.
			scrollPosition += (targetPosition - scrollPosition) / 4.0f;
			update();
			
			if (scrollPosition - targetPosition < 0.1 && scrollPosition - targetPosition > -0.1) {
				autoTarget = false;
			}
			
		} else if (needsEase) {
			
			float scrollSize = size.width;
			float realSize = rect.size.width;
			if (direction == OSScrollDirection.Vertical) {
				scrollSize = size.height;
				realSize = rect.size.height;
			}
			
			// Coasting loses 7.5% of its speed on each call. Outside the range the speed is damped
			// again and a fifth of the overshoot is pulled back; for example, position -10 becomes
			// -8.
			speed *= 0.925;
			scrollPosition = scrollPosition + speed;
			
			if (scrollPosition < 0) {
				speed *= 0.925;
				scrollPosition += -scrollPosition / 5.0f;
			} else if (scrollPosition > (scrollSize - realSize)) {
				speed *= 0.925;
				scrollPosition += (scrollSize - realSize - scrollPosition) / 5.0f;
			}
			
			if (scrollPosition != lastPosition)
				update();
			
			lastPosition = scrollPosition;
			
			// Coasting ends once the speed is under 0.1 in size and the position lies between -0.1
			// and the maximum.
			if (speed < 0.1 && speed > -0.1 && scrollPosition >= -0.1 && scrollPosition <= scrollSize - realSize) {
				needsEase = false;
			}
		}
	}
	
	private void update(){
		if(scrollListener != null){
			scrollListener.scrollUpdate();
		}
	}
	
	public interface ScrollListener{
		void scrollUpdate();
	}
}
