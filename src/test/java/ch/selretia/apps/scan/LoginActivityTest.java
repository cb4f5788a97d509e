/*
 * Checks the login screen under Robolectric against the local ticket server that AppTest starts
 * with alice:secret and tokens t5, t12 and t14. Each test goes through the real login form and
 * waits with awaitHttp, so it covers the request, the main-looper callback and the screen that
 * follows. It covers stored credentials, three kinds of failure, offline mode, denied camera
 * permission, the session cookie outliving the HTTP client, and the status range that HttpCallback
 * counts as success.
 */
package ch.selretia.apps.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.securepreferences.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginActivityTest extends AppTest {

	@Test
	public void loginOpensScanScreenAndIsStored() throws Exception {
		LoginActivity login = logIn("alice", "secret");
		// awaitHttp has already run the callback on the main looper, so the intent the login
		// started is queued and can be read here.
		assertEquals(ScanActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals("alice", new SecurePreferences(app).getString("username", ""));
	}

	@Test
	public void failedLoginsSayWhy() throws Exception {
		// The server knows alice only with password secret, so it answers 401 and no scan screen
		// is started.
		LoginActivity login = logIn("alice", "wrong");
		assertEquals("Wrong login and/or password !", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A failed login stores nothing, so the default empty string comes back.
		assertEquals("", new SecurePreferences(app).getString("username", ""));

		// Nothing is expected to listen on localhost port 1, so the call fails without any HTTP
		// status and the app shows its network-error toast.
		ReflectionHelpers.setField(app, "URL_LOGIN", "http://localhost:1/users/authenticated");
		logIn("alice", "secret");
		assertEquals("Network Error", ShadowToast.getTextOfLatestToast());

		// With no active network info, the login shows an alert dialog rather than a toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		logIn("alice", "secret");
		assertEquals("Your device is not connected to the internet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void lastLoginFillsTheForm() throws Exception {
		logIn("alice", "secret");
		// A second login screen built after a successful login reads the stored name and password
		// back into its fields.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("alice", ((EditText) login.findViewById(R.id.input_name_id)).getText().toString());
		assertEquals("secret", ((EditText) login.findViewById(R.id.input_password_id)).getText().toString());
	}

	@Test
	public void offlineModeDropsClientAndHidesManualEntry() throws Exception {
		// Logging in first puts the app online, so the assertion shows that the offline button
		// switches it back.
		logIn("alice", "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.offline_mode_button_id).performClick();
		assertFalse(app.isOnline());
		Intent next = shadowOf(login).getNextStartedActivity();
		// The scan screen is built from the intent the login started, so whatever that intent
		// carries reaches it.
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
		assertEquals(View.INVISIBLE, scan.findViewById(R.id.manual_entry_id).getVisibility());
	}

	@Test
	public void deniedCameraShowsOnlySettingsButton() throws Exception {
		// The permission is denied before the activity is built, so setup makes the login screen
		// ask for the camera.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(Manifest.permission.CAMERA, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric does not answer the request, so a denial is fed back by hand.
		login.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(View.GONE, login.findViewById(R.id.online_mode_button_id).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.input_name_id).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.permissions_denied).getVisibility());
		login.findViewById(R.id.installed_app_details).performClick();
		Intent settings = shadowOf(login).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent points at the app's own package.
		assertEquals("package:ch.selretia.apps.scan", settings.getDataString());
		assertTrue(login.isFinishing());

		// While the camera is denied, the scan and manual-entry screens finish as soon as they
		// start, and manual entry sends the user back to login.
		assertTrue(Robolectric.buildActivity(ScanActivity.class).setup().get().isFinishing());
		ManualEntryActivity entry = Robolectric.buildActivity(ManualEntryActivity.class).setup().get();
		assertTrue(entry.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginCookieOutlivesTheClient() throws Exception {
		logIn("alice", "secret");
		// t14 is used by no other test, so the server answers 200 rather than 409. It answers 401
		// without a session, so the 200 shows that the new client still sends the login cookie.
		app.deleteClient();
		Request scan = new Request.Builder().url(app.URL_SCAN)
			.post(RequestBody.create(MediaType.parse("application/json"), "{\"model\":{\"token\":\"t14\"}}")).build();
		assertEquals(200, app.getHttpClient().newCall(scan).execute().code());
	}

	@Test
	public void onlyStatus200To204Succeeds() throws Exception {
		// Collects the status codes that reach onSuccess.
		final List<Integer> succeeded = new ArrayList<Integer>();
		HttpCallback callback = new HttpCallback(Robolectric.buildActivity(LoginActivity.class).setup().get()) {
			@Override
			void onSuccess(ParsedResponse response) {
				succeeded.add(response.getCode());
			}
			@Override
			void onError(ParsedResponse response) {
			}
		};
		for (int code : new int[] {199, 200, 204, 205}) {
			// onResponse is called directly with a null call and built responses, so no network is
			// involved.
			callback.onResponse(null, new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
				.protocol(Protocol.HTTP_1_1).code(code).message("").body(ResponseBody.create(null, "")).build());
		}
		// HttpCallback posts its result to the main looper, so nothing is recorded until the
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		// 199 and 205 fall outside the success range and go to onError.
		assertEquals("[200, 204]", succeeded.toString());
	}
}
