package si.peltatra.feelink.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * One request to the app's server: execute(url) sends the params form-encoded ("POST") or as a
 * query string ("GET") and hands the reply body to the listener's asyncResponse(body, type) on the
 * UI thread. A failed request (no connection, error status) is handed on as "response_cancelled";
 * the body is never null. The listener is the Context or Fragment given to the constructor.
 */
public class AsyncRequest extends AsyncTask<String, Void, String> {

	public static final String RESPONSE_CANCELLED = "response_cancelled";
	private static final int TIMEOUT = 30000;

	public interface OnAsyncRequestComplete {
		void asyncResponse(String response, int type) throws JSONException;
	}

	private OnAsyncRequestComplete _caller;
	private String _method;
	private ArrayList<NameValuePair> _params;
	private int _type;

	public AsyncRequest(Context context, String method, ArrayList<NameValuePair> params, int type) {
		this((Object) context, method, params, type);
	}

	public AsyncRequest(Fragment fragment, String method, ArrayList<NameValuePair> params, int type) {
		this((Object) fragment, method, params, type);
	}

	private AsyncRequest(Object caller, String method, ArrayList<NameValuePair> params, int type) {
		if (caller instanceof OnAsyncRequestComplete)
			_caller = (OnAsyncRequestComplete) caller;
		_method = method;
		_params = params;
		_type = type;
	}

	@Override
	protected void onPreExecute() {
		// Copied when execute is called, so callers that keep adding to their list afterwards do
		// not race the request.
		_params = _params == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(_params);
	}

	@Override
	protected String doInBackground(String... urls) {
		final String response = Request(urls[0]);
		// Delivered through the main looper, so it reaches the UI thread also when execute was
		// called from a worker thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Deliver(response);
			}
		});
		return response;
	}

	private String Request(String url) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);

			HttpUriRequest request;
			if ("GET".equalsIgnoreCase(_method)) {
				if (!_params.isEmpty())
					url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(_params, "UTF-8");
				request = new HttpGet(url);
			} else {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(_params, "UTF-8"));
				request = post;
			}

			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			client.getConnectionManager().shutdown();
			if (status < 200 || status >= 300) {
				Helper.Log("AsyncRequest " + url + ": HTTP " + status);
				return RESPONSE_CANCELLED;
			}
			return body;
		} catch (Exception e) {
			Helper.Log("AsyncRequest " + url + ": " + e);
			return RESPONSE_CANCELLED;
		}
	}

	private void Deliver(String response) {
		if (_caller == null)
			return;
		try {
			_caller.asyncResponse(response, _type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
