/*
 * Shows the login screen, asks for camera permission and opens ScanActivity in one of two modes.
 * Logging in posts the typed credentials through the application's shared client, stores them on
 * success and opens scanning. The offline button drops that client instead, and ScanActivity reads
 * that as offline mode. If the camera permission is refused, the inputs are hidden and a button to
 * the system app settings takes their place; stored credentials are put back into the fields on
 * every resume.
 */
package ch.selretia.apps.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.securepreferences.SecurePreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LoginActivity extends AppCompatActivity {
	private Button offlineModeButton;
	private Button loginButton;
	private EditText usernameEditText;
	private EditText passwordEditText;
	private MyApp app;
	private ProgressBar progressBar;
	private Button appDetailsButton;
	/**
	 * Holds the stored username and password; it is created at the end of onCreate, before
	 * onResume first reads it.
	 */
	private SecurePreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		app = (MyApp) getApplicationContext();

		offlineModeButton   = (Button) findViewById(R.id.offline_mode_button_id);
		loginButton         = (Button) findViewById(R.id.online_mode_button_id);
		appDetailsButton    = (Button) findViewById(R.id.installed_app_details);
		usernameEditText    = (EditText) findViewById(R.id.input_name_id);
		passwordEditText    = (EditText) findViewById(R.id.input_password_id);
		progressBar         = (ProgressBar) findViewById(R.id.progressBar);

		setupDefaultButtonsListeners();
		checkCameraPermission();

		prefs = new SecurePreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillEditText();
	}

	/**
	 * An empty stored username, as before any successful login, leaves both fields untouched;
	 * otherwise the stored password is filled in along with it.
	 */
	private void fillEditText() {
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");

		if(!username.equals("")) {
			usernameEditText.setText(username);
			passwordEditText.setText(password); 
		}
	}

	private void setupDefaultButtonsListeners() {
		// Clearing the client makes MyApp.isOnline false, so ScanActivity hides manual entry and
		// shows results without contacting the server.
		offlineModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// user has decided to go offline
				app.deleteClient();
				goToScanActivity();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkLogin();
			}
		});
	}

	private void checkCameraPermission() {
		final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

		if(ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			// Request the permission. The result will be received in onRequestPermissionsResult() .
			ActivityCompat.requestPermissions(this, new String[] {CAMERA_PERMISSION}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the first result is checked, since a single permission is requested; an empty array
		// counts as refused.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

		// A grant leaves the screen as it is.
		if(!granted) {
			loginButton.setVisibility(View.GONE);
			offlineModeButton.setVisibility(View.GONE);
			usernameEditText.setVisibility(View.GONE);
			passwordEditText.setVisibility(View.GONE);
			showPermissionMessage();
			setupPermissionButtonListener();
		}
	}

	private void showPermissionMessage() {
		//show warning text if camera permission was denied
		findViewById(R.id.permissions_denied).setVisibility(View.VISIBLE);
	}

	private void setupPermissionButtonListener() {
		appDetailsButton.setVisibility(View.VISIBLE);
		appDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v){
				startAppDetailsActivity(LoginActivity.this);
			}
		});
	}

	/**
	 * Opens this package's page in the system settings, where the camera permission can be
	 * changed, then finishes this activity.
	 */
	private void startAppDetailsActivity(Activity context) {
		if (context != null) {
			Intent i = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.setData(Uri.parse("package:" + context.getPackageName()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(i);
			context.finish();
		}
	}

	/**
	 * Checks the device's active network, unlike MyApp.isOnline, which only checks whether a
	 * client exists.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	private void displayDialog(String message, Context context) {
		new AlertDialog.Builder(context)
			.setTitle("ch.ch.ticketscan.app.ch")
			.setMessage(message)
			.setPositiveButton("OK", null)
			.show();   
	}

	private void checkLogin() {
		if(!isOnline()) {
			displayDialog("Your device is not connected to the internet.", this);
		} else {
			// getHttpClient builds a new client if the offline button had cleared it, so logging
			// in also puts ScanActivity back into online mode. Its cookie jar keeps cookies set by
			// the login response, and the later scan requests send them.
			OkHttpClient client = app.getHttpClient();
			final String username = usernameEditText.getText().toString();
			final String password = passwordEditText.getText().toString();
			RequestBody formBody = new FormBody.Builder().add("username", username).add("password", password).build();
			Request request = new Request.Builder()
				.url(app.URL_LOGIN)
				.post(formBody)
				.build();

			// The bar stays visible until one of the three callbacks hides it.
			progressBar.setVisibility(View.VISIBLE);
			progressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

			client.newCall(request).enqueue(new HttpCallback(this) {
				@Override
				public void onError(ParsedResponse response) {
					// Every status outside 200 to 204 lands here, so a server error also shows
					// this message.
					Toast.makeText(LoginActivity.this, "Wrong login and/or password !", Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
				}
				@Override
				public void onSuccess(ParsedResponse response) {
					progressBar.setVisibility(View.GONE);
					// Credentials are stored only after a successful login; fillEditText restores
					// them on the next resume.
					storeLogin(username, password);
					goToScanActivity();
				}
				@Override
				void onNetworkError(Call call, IOException e) {
					// super shows the network toast unless the call was cancelled; the bar is
					// hidden either way.
					super.onNetworkError(call, e);
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	private void storeLogin(String username, String password) {
		prefs.edit()
			.putString("username",  username)
			.putString("password", password)
			.apply();
	}

	private void goToScanActivity() {
		// This activity is not finished, so it stays below ScanActivity, and leaving the scan
		// screen comes back here.
		startActivity(new Intent(LoginActivity.this, ScanActivity.class));
	}

	// animate transition
	@Override
	public void onPause() {
		super.onPause();
		// Gives this screen the pull_down exit animation whenever another activity covers it.
		overridePendingTransition(0, R.anim.pull_down);
	}

}
