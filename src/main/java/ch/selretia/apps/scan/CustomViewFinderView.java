package ch.selretia.apps.scan;

import android.content.Context;
import android.graphics.Canvas;

import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * Viewfinder that draws nothing, so only the camera preview shows.
 */
public class CustomViewFinderView extends ViewFinderView {
	CustomViewFinderView(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// This is to disable the Default Scanner draw method
	}
}
