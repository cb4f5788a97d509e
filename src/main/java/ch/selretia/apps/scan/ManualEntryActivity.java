/*
 * Lets the user type a ticket token instead of scanning it and hands it back to ScanActivity as an
 * activity result. Confirming wraps the text as JSON under the key token and returns RESULT_OK.
 * The system back button and the on-screen back button return RESULT_CANCELED; a missing camera
 * permission closes the screen and opens LoginActivity. The keyboard is forced up on each resume
 * and hidden on pause.
 */
package ch.selretia.apps.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualEntryActivity extends AppCompatActivity {

	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_entry);

		setupButtonListener();

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without camera permission it opens LoginActivity, which asks again, and closes itself.
		checkCameraPermission();
		showKeyboard();
	}

	// animate transition
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, R.anim.pull_down);

		// Hiding the keyboard needs a window token, which only a focused view gives here.
		View view = this.getCurrentFocus();
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	// override the back button to return a cancelled result
	@Override
	public void onBackPressed() {
		onCancelReturn();
	}


	private void checkCameraPermission() {
		final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

		if (ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			startActivity(new Intent(ManualEntryActivity.this, LoginActivity.class));
			finish();
		}
	}

	private void showKeyboard() {
		// SHOW_FORCED brings the keyboard up without a tap on the field; onPause hides it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
	}

	private void setupButtonListener() {
		final Button backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelReturn();
			}
		});

		final Button verifyTicketButton = (Button) findViewById(R.id.verify_ticket);
		verifyTicketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTokenValue();
			}
		});
	}

	private void getTokenValue() {
		EditText tokenEdit = (EditText) findViewById(R.id.token_id);
		String token = tokenEdit.getText().toString();
		getJsonString(token);
	}

	private void getJsonString(String token) {
		// Wrapping means ScanActivity's JSON parse succeeds for any typed text: typing abc returns
		// {"token":"abc"}.
		JSONObject parsedToken = new JSONObject();
		try {
			parsedToken.put("token", token);
		} catch (JSONException e) {
			return;
		}
		onReturnToken(parsedToken.toString());
	}

	private void onReturnToken(String token) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("token",token);
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	private void onCancelReturn() {
		Intent returnCanceledIntent = new Intent();
		// ScanActivity reacts to RESULT_CANCELED by allowing scans again.
		setResult(RESULT_CANCELED, returnCanceledIntent);
		finish();
	}

}
