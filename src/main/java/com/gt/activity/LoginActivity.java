/*
 * Posts the typed username and password to the app api's login script and reads a JSON reply. A
 * reply with a userid is stored through Preferences as the logged-in user, and the screen ends
 * with RESULT_OK, which the caller uses to refresh. Any other reply shows the server's message and
 * keeps the screen open.
 */
package com.gt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.gt.globaltimes.R;
import com.gt.model.Constants;
import com.gt.model.GTUser;
import com.gt.model.Preferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in through the app's api and keeps the user in Preferences.
 */
public class LoginActivity extends SherlockActivity {
	private EditText username;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.logindesc);
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// Empty fields are rejected before any request is made.
		if (username.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.loginempty, Toast.LENGTH_LONG).show();
			return;
		}
		RequestParams rp = new RequestParams();
		rp.add("username", username.getText().toString());
		rp.add("password", password.getText().toString());
		new AsyncHttpClient().post(Constants.APP_API + "user_login.php", rp, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					JSONObject jo = new JSONObject(new String(response));
					// A reply without userid is a refusal whose "message" is shown; if that key is
					// missing too, getString throws and the generic error toast appears.
					if (!jo.has("userid")) {
						Toast.makeText(LoginActivity.this, jo.getString("message"), Toast.LENGTH_LONG).show();
						return;
					}
					GTUser user = new GTUser();
					user.userid = jo.getString("userid");
					user.username = jo.getString("username");
					Preferences.getInstance(LoginActivity.this).setLoginUser(user);
					// Only a successful login sets RESULT_OK; leaving with the back button keeps
					// the default cancelled result.
					setResult(RESULT_OK);
					finish();
				} catch (JSONException e) {
					Toast.makeText(LoginActivity.this, R.string.error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				// Network errors and non-success status codes both land here.
				Toast.makeText(LoginActivity.this, R.string.error, Toast.LENGTH_LONG).show();
			}
		});
	}
}
