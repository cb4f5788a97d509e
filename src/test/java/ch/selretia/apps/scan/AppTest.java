package ch.selretia.apps.scan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;
import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import ticketserver.TicketServer;

/**
 * Runs the app under Robolectric against the ticket server stand-in, started once on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	MyApp app;

	@BeforeClass
	public static void startServer() throws Exception {
		if (System.getProperty("ticket.server") == null) {
			int port = TicketServer.start(0, "alice:secret", "t5", "t12", "t14").getAddress().getPort();
			System.setProperty("ticket.server", "http://localhost:" + port);
		}
	}

	@Before
	public void grantCamera() {
		app = (MyApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	/**
	 * Types the login and presses the login button, then waits for the answer.
	 */
	LoginActivity logIn(String username, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.input_name_id)).setText(username);
		((EditText) login.findViewById(R.id.input_password_id)).setText(password);
		login.findViewById(R.id.online_mode_button_id).performClick();
		awaitHttp(app.getHttpClient());
		return login;
	}

	/**
	 * OkHttp calls run on their own threads, and HttpCallback posts their results to the main looper.
	 */
	static void awaitHttp(OkHttpClient client) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BarcodeScannerView scanner(ScanActivity activity) {
		return (BarcodeScannerView) activity.getSupportFragmentManager().findFragmentByTag("cameraFragment").getView();
	}

	/**
	 * dm7 opens the camera on its own thread; Robolectric's surface fires no callbacks, so the
	 * preview is started here.
	 */
	static Camera camera(ScanActivity activity) throws Exception {
		BarcodeScannerView scanner = scanner(activity);
		long end = System.currentTimeMillis() + 10000;
		while (ReflectionHelpers.getField(scanner, "mCameraWrapper") == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Camera camera = ((CameraWrapper) ReflectionHelpers.getField(scanner, "mCameraWrapper")).mCamera;
		if (!shadowOf(camera).isPreviewing()) {
			CameraPreview preview = ReflectionHelpers.getField(scanner, "mPreview");
			preview.surfaceCreated(preview.getHolder());
			preview.showCameraPreview();
		}
		return camera;
	}

	/**
	 * Shows the camera a frame holding the text as a QR code inside the part that dm7 decodes.
	 */
	static void scan(ScanActivity activity, String text) throws Exception {
		Camera camera = camera(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();
		Rect rect = scanner(activity).getFramingRectInPreview(size.width, size.height);
		int side = Math.min(rect.width(), rect.height());
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				frame[(rect.top + y) * size.width + rect.left + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(camera).invokePreviewCallback(frame);
		// Only dm7's hand-over to the main thread runs here, not an HTTP answer that comes meanwhile.
		shadowOf(Looper.getMainLooper()).runOneTask();
	}
}
