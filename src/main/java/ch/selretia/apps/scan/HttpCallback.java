/*
 * Moves OkHttp's background-thread callbacks onto the main thread. The response is read into a
 * ParsedResponse on the calling thread. A Runnable posted to the main looper then calls onSuccess
 * or onError, and transport failures go to onNetworkError there too.
 */
package ch.selretia.apps.scan;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

abstract class HttpCallback implements Callback {
	private AppCompatActivity context;

	HttpCallback(AppCompatActivity context) {
		this.context = context;
	}
	
	abstract void onSuccess(final ParsedResponse response);
	abstract void onError(final ParsedResponse response);

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * No toast when the call was cancelled on purpose. Subclasses that wait for an answer
	 * override this and call it.
	 */
	void onNetworkError(Call call, IOException e) {
		if (!call.isCanceled()) {
			Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onFailure(final Call call, final IOException e) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onNetworkError(call, e);
			}
		});
	}

	@Override
	public void onResponse(Call call, final Response response) {
		// Built before posting, so the body is read off the main thread and the main thread only
		// sees the finished ParsedResponse.
		final ParsedResponse resp = new ParsedResponse(response);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only 200 through 204 count as success: 201 reaches onSuccess, while 205 or 404
				// reach onError.
				if (resp.getCode() >= 200 && resp.getCode() <= 204) {
					onSuccess(resp);
				} else {
					onError(resp);
				}
			}
		});
	}
}
