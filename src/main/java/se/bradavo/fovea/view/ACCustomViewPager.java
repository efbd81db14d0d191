/*
 * Lets code switch off swiping while keeping page changes made from code.
 */
package se.bradavo.fovea.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; pages then change only from code.
 */
public class ACCustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public ACCustomViewPager(Context context) {
		super(context);
	}

	public ACCustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Because of the short-circuit, the pager's own handling is skipped entirely when paging
		// is off, so it neither intercepts touches nor scrolls, and its children receive the
		// touches.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
