package com.veltavo.news;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.HorizontalScrollView;

/**
 * Side-by-side views in one horizontal row (the menu and the app view).
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds the children to the single LinearLayout of list_menu.xml. Once laid out, each child
	 * is sized by sizeCallback and the view scrolls to the left edge of child scrollToViewIdx.
	 */
	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		final ViewGroup parent = (ViewGroup) getChildAt(0);
		for (View child : children) {
			// Laid out, but not seen, until they have their sizes.
			child.setVisibility(View.INVISIBLE);
			parent.addView(child);
		}

		getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				sizeCallback.onGlobalLayout();
				parent.removeViewsInLayout(0, children.length);

				int[] dims = new int[2];
				int scrollToViewPos = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, getMeasuredWidth(), getMeasuredHeight(), dims);
					children[i].setVisibility(View.VISIBLE);
					parent.addView(children[i], dims[0], dims[1]);
					if (i < scrollToViewIdx)
						scrollToViewPos += dims[0];
				}

				final int left = scrollToViewPos;
				new Handler().post(new Runnable() {
					public void run() {
						scrollTo(left, 0);
					}
				});
			}
		});
	}

	/**
	 * Gives the size of each child once the scroll view knows its own.
	 */
	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}
}
