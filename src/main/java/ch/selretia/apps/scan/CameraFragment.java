package ch.selretia.apps.scan;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera preview that decodes codes with ZXing and hands each one's text to the listener.
 */
public class CameraFragment extends Fragment implements ZXingScannerView.ResultHandler {

	interface ScanEventListener {
		void onScan(String result);
	}

	private ZXingScannerView scannerView;
	private ScanEventListener scanEventListener;

	/**
	 * Called before the view exists, so the listener is only kept here.
	 */
	void onScan(ScanEventListener listener) {
		scanEventListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scannerView = new ZXingScannerView(getActivity()) {
			@Override
			protected IViewFinder createViewFinderView(Context context) {
				return new CustomViewFinderView(context);
			}
		};
		scannerView.setResultHandler(this);
		return scannerView;
	}

	@Override
	public void handleResult(Result rawResult) {
		if (scanEventListener != null) {
			scanEventListener.onScan(rawResult.getText());
		}
		// Reading goes on; ScanActivity ignores codes until the user resumes.
		scannerView.resumeCameraPreview(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCamera();
	}

	void startCamera() {
		scannerView.startCamera();
	}

	void stopCamera() {
		scannerView.stopCamera();
	}

	void setFlash(boolean flash) {
		scannerView.setFlash(flash);
	}

	/**
	 * Asks the camera to focus now. The preview is a child of the scanner view.
	 */
	void makeAutoFocus() {
		CameraPreview preview = findPreview(scannerView);
		if (preview != null) {
			preview.safeAutoFocus();
		}
	}

	private static CameraPreview findPreview(View view) {
		if (view instanceof CameraPreview) {
			return (CameraPreview) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				CameraPreview preview = findPreview(group.getChildAt(i));
				if (preview != null) {
					return preview;
				}
			}
		}
		return null;
	}
}
