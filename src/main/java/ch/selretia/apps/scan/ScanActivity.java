/*
 * Runs the scanning screen: a camera fragment reports decoded text, a web view shows results, and
 * a toolbar controls the camera, flash, manual entry and leaving. Each scan is parsed as JSON. In
 * offline mode it goes straight to the page's processQr; in online mode it is first posted to the
 * scan address and the server's reply goes along with it. isScanActive lets only one scan through
 * until the resume button is pressed. Camera and flash state are saved when the activity is
 * recreated.
 */
package ch.selretia.apps.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends AppCompatActivity {
	private CameraFragment cameraFragment;
	private WebView resultWebView;
	private ImageButton toggleCameraButton;
	private ImageButton toggleFlashButton;
	public ImageButton manualEntryButton;
	private RelativeLayout scanResumeLayout;
	private TextView pendingMessage;
	private MyApp app;
	/**
	 * Gate for the scan callback: cleared on each accepted scan and when manual entry opens, set
	 * again by resumeScan or by a cancelled manual entry.
	 */
	private boolean isScanActive;
	private boolean isCameraActive;
	private boolean isFlashActive;
	public ImageButton homeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		app = (MyApp) getApplicationContext();

		// Setup runs only on a fresh start; after recreation cameraFragment stays null and
		// onResume finishes the activity.
		if (savedInstanceState == null) {
			setupAfterScanMessages();
			setupResumeButtonListener();
			setupAutoFocusButtonListener();
			setupWebView();
			setupToolBarListener();
			setupCameraFragment();
		}

		// When a saved bundle exists, Android calls onRestoreInstanceState after onCreate, and it
		// overwrites these camera and flash defaults.
		isScanActive   = true;
		isCameraActive = true;
		isFlashActive  = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("isCameraActive", isCameraActive);
		savedInstanceState.putBoolean("isFlashActive", isFlashActive);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		isCameraActive = savedInstanceState.getBoolean("isCameraActive");
		isFlashActive  = savedInstanceState.getBoolean("isFlashActive");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(cameraFragment == null) {
			finish();
			return;
		}

		// finish only schedules the close, so the camera code below still runs on this pass.
		checkCameraPermission();

		if(isCameraActive) {
			cameraFragment.startCamera();
		}else{
			cameraFragment.stopCamera();
		}
	}

	// animate transition
	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.pull_up, 0);
	}

	public void resumeScan() {
		isScanActive = true;
		scanResumeLayout.setVisibility(View.GONE);
	}

	private void checkCameraPermission() {
		final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

		if(ContextCompat.checkSelfPermission(this, CAMERA_PERMISSION) != PackageManager.PERMISSION_GRANTED) {    // Permission is not granted
			finish();
		}
	}

	private boolean hasFlash() {
		return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public void setupCameraFragment() {
		cameraFragment = new CameraFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.camera_fragment_id, cameraFragment, "cameraFragment").commit();

		cameraFragment.onScan(new CameraFragment.ScanEventListener() {
			public void onScan(String result) {
				// Further decodes that arrive while a result is shown are dropped.
				if(isScanActive) {
					isScanActive = false;
					handleScannedData(result);
				}
			}
		});

	}

	public void setupResumeButtonListener() {
		// resume scanning when the button is pressed
		final Button scanResume = (Button) findViewById(R.id.scan_resume);
		scanResume.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resumeScan();
			}
		});
	}

	public void setupAutoFocusButtonListener() {
		final Button autoFocus = (Button) findViewById(R.id.auto_focus);
		autoFocus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraFragment.makeAutoFocus();
			}
		});
	}

	public void setupAfterScanMessages() {
		// pre and post messages
		scanResumeLayout = (RelativeLayout) findViewById(R.id.setScanResume);
		pendingMessage = (TextView) findViewById(R.id.ticket_being_verified);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebView() {
		resultWebView = (WebView) findViewById(R.id.webView_id);
		resultWebView.getSettings().setJavaScriptEnabled(true);
		resultWebView.loadUrl("file:///android_asset/www/index.html");
		resultWebView.setVerticalScrollBarEnabled(true);
	}

	public void setupToolBarListener() {
		//RESTART
		toggleCameraButton = (ImageButton) findViewById(R.id.pause_id);
		toggleCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCamera();
			}
		});

		//FLASH
		toggleFlashButton = (ImageButton) findViewById(R.id.flash_id);
		// Without a flash unit the button is hidden and gets no listener.
		if(!hasFlash()){
			toggleFlashButton.setVisibility(View.INVISIBLE);
		}else {
			toggleFlashButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleFlash();
				}
			});
		}
		//INSERT TEXT
		manualEntryButton = (ImageButton) findViewById(R.id.manual_entry_id);
		// Manual entry is offered only when a client exists, that is in online mode.
		if(app.isOnline()){
			manualEntryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startManualEntryActivity();
				}
			});
		} else {
			manualEntryButton.setVisibility(View.INVISIBLE);
		}

		//HOME
		homeButton = (ImageButton) findViewById(R.id.home_id);
		homeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToLoginActivity();
				}
			});
	}

	private void handleScannedData(String scannedData) {
		JSONObject parsedData;
		try {
			// Anything that is not a JSON object, such as plain text, shows the not_a_valid_ticket
			// string and ends the scan at once.
			parsedData = new JSONObject(scannedData);
		} catch (JSONException e) {
			String message = getResources().getString(R.string.not_a_valid_ticket);
			String jsCall = "javascript:setInvalid('" + message + "')";
			resultWebView.loadUrl(jsCall);
			afterScan();
			return;
		}

		// Offline scans end right away; online scans end in the request callbacks below.
		if (!app.isOnline()) {
			sendDataToOfflineWebView(parsedData);
			afterScan();
		} else {
			// afterScan runs when a response arrives, or after a network error.
			setPending();
			sendScannedData(parsedData);
		}
	}

	private void setPending() {
		pendingMessage.setVisibility(View.VISIBLE); // indicate right away that the scan worked.
		setPendingWebView();
	}

	private void setPendingWebView() {
			String jsCall = "javascript:setPending()";
			resultWebView.loadUrl(jsCall);
	}

	public void sendScannedData(final JSONObject parsedData) {
		JSONObject requestData = new JSONObject();
		try {
			// The ticket is sent wrapped under model: {"id":5} becomes {"model":{"id":5}}.
			requestData.put("model",parsedData);
		} catch (JSONException e) {
			return;
		}

		RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestData.toString());
		Request request  = new Request.Builder()
			.url( app.URL_SCAN)
			.header("ACCEPT", "application/json")
			.post(body)
			.build();

		// Success and error replies are both passed to the page, so it sees the status code and
		// body either way. A network failure only ends the scan.
		app.getHttpClient().newCall(request).enqueue(new HttpCallback(this) {
			@Override
			public void onError(final ParsedResponse response) {
				processResponse(parsedData, response);
			}
			@Override
			public void onSuccess(final ParsedResponse response) {
				 processResponse(parsedData, response);
			}
			@Override
			void onNetworkError(Call call, IOException e) {
				super.onNetworkError(call, e);
				afterScan();
			}
		});

	 }

	private void processResponse(JSONObject parsedData, ParsedResponse response) {
		sendDataToOnlineWebView(parsedData, response);
		afterScan();
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrator.hasVibrator()) {
			vibrator.vibrate(200);
		}
	}

	/**
	 * Common end of every scan path: it hides the pending text and shows the resume layout, whose
	 * button calls resumeScan.
	 */
	private void afterScan() {
		vibrate();                                  // vibrate to indicate that the scan worked
		pendingMessage.setVisibility(View.GONE);    // hide the pending message
		scanResumeLayout.setVisibility(View.VISIBLE);          // display the 'press to resume message' to the user
	}

	public void sendDataToOfflineWebView(JSONObject parsedData) {
		// The offline call passes an empty object as the response and true as the last argument;
		// the online call passes the response JSON and false.
		String jsCall = "javascript:processQr(" + parsedData.toString() + ", {}, true)";
		// loadUrl percent-decodes a javascript: address, so a % in the data is sent as %25.
		resultWebView.loadUrl(jsCall.replace("%", "%25"));
	}

	public void sendDataToOnlineWebView(JSONObject parsedData,ParsedResponse response) {
		// For status 200 with body ok, the second argument is {"statusCode":200,"body":"ok"}.
		String jsCall = "javascript:processQr(" + parsedData.toString() + ", " + response.toJSONString() + ", false)";
		resultWebView.loadUrl(jsCall.replace("%", "%25"));
	}

	/**
	 * Stopping the camera also turns the flash off and hides its button, but leaves isFlashActive
	 * unchanged, so a restart brings back the earlier flash setting.
	 */
	public void toggleCamera() {
		if(cameraFragment != null) {
			if (isCameraActive) {
				cameraFragment.stopCamera();
				toggleCameraButton.setImageResource(R.drawable.pause_1);
				if (hasFlash()) {
					cameraFragment.setFlash(false);
					toggleFlashButton.setVisibility(View.INVISIBLE);
				}
			} else {
				cameraFragment.startCamera();
				toggleCameraButton.setImageResource(R.drawable.pause_0);
				if (hasFlash()) {
					cameraFragment.setFlash(isFlashActive);
					toggleFlashButton.setVisibility(View.VISIBLE);
				}
			}
			// The flag is flipped after the fragment calls, so the branch above tests the state
			// from before the click.
			isCameraActive = !isCameraActive;
		}
	}

	public void toggleFlash() {
		if(cameraFragment != null) {
			if (hasFlash()) {
				if(isFlashActive) {
					cameraFragment.setFlash(false);
					toggleFlashButton.setImageResource(R.drawable.flash_0);
				}
				else {
					cameraFragment.setFlash(true);
					toggleFlashButton.setImageResource(R.drawable.flash_1);
				}
				isFlashActive = !isFlashActive;
			}
		}
	}

	public void startManualEntryActivity() {
		// Scanning stays blocked while the entry screen is open. On cancel, onActivityResult
		// allows it again; a returned token goes to handleScannedData and stays blocked until
		// resume.
		isScanActive = false;
		// Request code 1 is the one that onActivityResult matches.
		startActivityForResult(new Intent(this, ManualEntryActivity.class), 1);
		overridePendingTransition(R.anim.pull_up, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// data is null when the entry activity finishes without setting a result
		String token = data != null ? data.getStringExtra("token") : null;
		if(requestCode == 1) {
			if(resultCode == Activity.RESULT_OK) {
				handleScannedData(token);
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				isScanActive = true;
				// On cancel the page's setPending is called again as well.
				setPendingWebView();
			}
		}
	}

	public void goToLoginActivity(){
		// Finishing returns to the screen below this one, LoginActivity when scanning was opened
		// from there.
		finish();
	}

}
