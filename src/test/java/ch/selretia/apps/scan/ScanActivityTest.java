/*
 * Drives the scan screen under Robolectric. AppTest's scan helper feeds QR frames to the shadow
 * camera, and the WebView's last loaded javascript: URL shows what the activity told the page.
 * Online scans and manually typed tokens go to the local ticket server, and the page gets the
 * server's answer. Offline scans reach the page at once with an empty answer. After each read,
 * further codes are ignored until the resume button is clicked. The pause, flash and focus buttons
 * are checked against the shadow camera and against the drawables the buttons show.
 */
package ch.selretia.apps.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ScanActivityTest extends AppTest {

	/**
	 * The activity talks to its page through javascript: URLs, so the last URL loaded is the last
	 * call the page received.
	 */
	static String lastCall(ScanActivity scan) {
		return shadowOf((WebView) scan.findViewById(R.id.webView_id)).getLastLoadedUrl();
	}

	static int image(ScanActivity scan, int id) {
		// Returns the resource id that the button's drawable came from, so the button's state can
		// be compared with R.drawable ids.
		return shadowOf(((ImageButton) scan.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	ScanActivity withFlash() {
		// The flash feature must be set before the activity is built. Without it the flash button
		// stays invisible.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		return Robolectric.buildActivity(ScanActivity.class).setup().get();
	}

	@Test
	public void onlineScanIsCheckedByServer() throws Exception {
		// Logging in puts the app online, and t5 is a known unused token on the server.
		logIn("alice", "secret");
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		scan(scan, "{\"token\":\"t5\"}");
		// Before the answer arrives, the page is told the check is pending and the verifying view
		// is shown.
		assertEquals("javascript:setPending()", lastCall(scan));
		assertEquals(View.VISIBLE, scan.findViewById(R.id.ticket_being_verified).getVisibility());
		awaitHttp(app.getHttpClient());
		// The server's 200 and its body reach the page as statusCode and body. The third argument
		// is false here, while offline scans pass true.
		assertEquals("javascript:processQr({\"token\":\"t5\"}, {\"statusCode\":200,\"body\":\"Ticket valid\"}, false)", lastCall(scan));
		assertEquals(View.GONE, scan.findViewById(R.id.ticket_being_verified).getVisibility());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.setScanResume).getVisibility());
		// A successful check vibrates for 200 ms.
		assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// Sending the second check to port 1 makes the request fail. The verifying view still
		// hides and the resume view still shows.
		ReflectionHelpers.setField(app, "URL_SCAN", "http://localhost:1/tickets/used");
		// A second read is taken only after resume, as readsWaitForResume shows.
		scan.findViewById(R.id.scan_resume).performClick();
		scan(scan, "{\"token\":\"t5\"}");
		awaitHttp(app.getHttpClient());
		assertEquals(View.GONE, scan.findViewById(R.id.ticket_being_verified).getVisibility());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.setScanResume).getVisibility());
	}

	@Test
	public void offlineScanSkipsServer() throws Exception {
		// Without a login the scan goes no further than the page: it gets {} and true, and nothing
		// is awaited.
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		scan(scan, "{\"token\":\"t6\"}");
		assertEquals("javascript:processQr({\"token\":\"t6\"}, {}, true)", lastCall(scan));
		assertEquals(View.VISIBLE, scan.findViewById(R.id.setScanResume).getVisibility());
		scan.findViewById(R.id.scan_resume).performClick();
		scan(scan, "{\"token\":\"t%41\"}");
		// The % in the scanned code reaches the URL as %25, so a percent sign in a code is escaped
		// before the page gets it.
		assertEquals("javascript:processQr({\"token\":\"t%2541\"}, {}, true)", lastCall(scan));
	}

	@Test
	public void codeThatIsNotJsonIsInvalid() throws Exception {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		scan(scan, "hello");
		// Text that is not JSON makes the page call setInvalid with the not_a_valid_ticket string
		// in quotes.
		assertEquals("javascript:setInvalid('" + scan.getString(R.string.not_a_valid_ticket) + "')", lastCall(scan));
	}

	@Test
	public void readsWaitForResume() throws Exception {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		scan(scan, "{\"token\":\"a\"}");
		scan(scan, "{\"token\":\"b\"}");
		// Code b, shown before resume, was ignored, so the last call is still about a.
		assertEquals("javascript:processQr({\"token\":\"a\"}, {}, true)", lastCall(scan));
		scan.findViewById(R.id.scan_resume).performClick();
		// Resume hides the resume view and arms the reader again.
		assertEquals(View.GONE, scan.findViewById(R.id.setScanResume).getVisibility());
		scan(scan, "{\"token\":\"b\"}");
		// The same code b is read once scanning is resumed.
		assertEquals("javascript:processQr({\"token\":\"b\"}, {}, true)", lastCall(scan));
	}

	@Test
	public void pauseStopsCameraAndHidesFlash() throws Exception {
		ScanActivity scan = withFlash();
		// camera() waits for dm7 to open the camera and starts its preview.
		Camera camera = camera(scan);
		// The torch is turned on before pausing, so the last assertion shows it is restored after
		// the restart.
		scan.findViewById(R.id.flash_id).performClick();
		scan.findViewById(R.id.pause_id).performClick();
		// Pausing releases the camera, shows the pause_1 image and hides the flash button.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(R.drawable.pause_1, image(scan, R.id.pause_id));
		assertEquals(View.INVISIBLE, scan.findViewById(R.id.flash_id).getVisibility());
		scan.findViewById(R.id.pause_id).performClick();
		// The camera is fetched again because resuming opens a new one.
		camera = camera(scan);
		assertFalse(shadowOf(camera).isReleased());
		assertEquals(R.drawable.pause_0, image(scan, R.id.pause_id));
		assertEquals(View.VISIBLE, scan.findViewById(R.id.flash_id).getVisibility());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
	}

	@Test
	public void flashTogglesTorchAndHidesWithoutOne() throws Exception {
		ScanActivity noFlash = Robolectric.buildActivity(ScanActivity.class).setup().get();
		// Without the flash feature, the flash button is invisible.
		assertEquals(View.INVISIBLE, noFlash.findViewById(R.id.flash_id).getVisibility());
		ScanActivity scan = withFlash();
		Camera camera = camera(scan);
		scan.findViewById(R.id.flash_id).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// The button image follows the torch state: flash_1 when on, flash_0 when off.
		assertEquals(R.drawable.flash_1, image(scan, R.id.flash_id));
		scan.findViewById(R.id.flash_id).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.flash_0, image(scan, R.id.flash_id));
	}

	@Test
	public void focusButtonFocusesNow() throws Exception {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		Camera camera = camera(scan);
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		scan.findViewById(R.id.auto_focus).performClick();
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void manualTokenIsCheckedByServer() throws Exception {
		logIn("alice", "secret");
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		ManualEntryActivity entry = openManualEntry(scan);
		((EditText) entry.findViewById(R.id.token_id)).setText("t12");
		entry.findViewById(R.id.verify_ticket).performClick();
		returnResult(scan, entry);
		awaitHttp(app.getHttpClient());
		// The typed token comes back through the activity result and is checked online just like a
		// scanned one.
		assertEquals("javascript:processQr({\"token\":\"t12\"}, {\"statusCode\":200,\"body\":\"Ticket valid\"}, false)", lastCall(scan));

		scan.findViewById(R.id.manual_entry_id).performClick();
		// The entry screen is recreated before the click, and verify still finishes it with
		// RESULT_OK.
		entry = Robolectric.buildActivity(ManualEntryActivity.class, shadowOf(scan).getNextStartedActivityForResult().intent).setup().recreate().get();
		entry.findViewById(R.id.verify_ticket).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
	}

	@Test
	public void cancelledManualEntryRearmsScanning() throws Exception {
		logIn("alice", "secret");
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		ManualEntryActivity entry = openManualEntry(scan);
		entry.findViewById(R.id.back).performClick();
		returnResult(scan, entry);
		// The back button returns without a token, so the page stays at setPending and gets no
		// processQr.
		assertEquals("javascript:setPending()", lastCall(scan));
		entry = openManualEntry(scan);
		entry.onBackPressed();
		// System back also finishes the entry screen, with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
		returnResult(scan, entry);
		scan(scan, "hello");
		// After the cancelled entry, a scan is read again, which shows that scanning was rearmed.
		assertTrue(lastCall(scan).startsWith("javascript:setInvalid("));
	}

	@Test
	public void homeReturnsToLoginInSameMode() throws Exception {
		logIn("alice", "secret");
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		scan.findViewById(R.id.home_id).performClick();
		assertTrue(scan.isFinishing());
		// Home finishes the scan screen and leaves the app in the mode it was in, here online.
		assertTrue(app.isOnline());
	}

	ManualEntryActivity openManualEntry(ScanActivity scan) {
		scan.findViewById(R.id.manual_entry_id).performClick();
		// Peeking leaves the intent queued, so returnResult can take it later with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(scan).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ManualEntryActivity.class, intent).setup().get();
	}

	void returnResult(ScanActivity scan, ManualEntryActivity entry) {
		assertTrue(entry.isFinishing());
		// Hands the entry screen's result code and intent back to the scan screen as the answer to
		// the request it started. That request is taken off the queue here.
		shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivityForResult().intent,
			shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
	}
}
