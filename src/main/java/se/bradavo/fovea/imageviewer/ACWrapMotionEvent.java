/*
 * Exposes the touch code's reads of a MotionEvent, both single-pointer and indexed by pointer,
 * through one wrapper type.
 */
package se.bradavo.fovea.imageviewer;

import android.view.MotionEvent;

/**
 * Thin wrapper that gives the touch code one type for single and multi-pointer events.
 */
public class ACWrapMotionEvent {

	protected MotionEvent event;

	/**
	 * Protected, so outside code gets instances through wrap.
	 */
	protected ACWrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static ACWrapMotionEvent wrap(MotionEvent event) {
		return new ACWrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
