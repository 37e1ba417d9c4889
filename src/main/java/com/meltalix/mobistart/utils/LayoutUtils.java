package com.meltalix.mobistart.utils;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class LayoutUtils {

	/**
	 * Pads the activity's layout by the system bars' insets, so that its content stays clear of
	 * the bars where the window draws edge to edge.
	 */
	public static void setEdgeToEdge(Activity activity) {
		View content = activity.findViewById(android.R.id.content);
		ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				// This replaces any padding the content view already had. The listener runs again
				// on each inset change, so the padding keeps following the bars.
				v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				// The insets are returned unconsumed, so child views still receive them.
				return insets;
			}
		});
	}
}
