/*
 * Lets a user add a title and text to an image whose file path comes in the "path" extra, then
 * uploads everything in a multipart POST. Submit checks the title, that the file exists and a size
 * cap. It then sends the logged-in user's id, both fields and the file, with persistent cookies,
 * to the upload script under Constants.APP_API. A progress dialog stays up until the reply.
 * Success shows the server's message and closes the screen; failure shows the error and leaves the
 * screen open.
 */
package com.gt.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotActivity extends SherlockActivity {
	private EditText title;
	private EditText content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snapshot);
		title = (EditText) findViewById(R.id.title);
		content = (EditText) findViewById(R.id.content);
		
		TextView titleBar = (TextView) findViewById(R.id.textTitle);
		titleBar.setText(getString(R.string.snapshot));
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.nav_btn_submit).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	/**
	 * Decodes in two passes with one options object: a bounds-only pass fills outWidth and
	 * outHeight without allocating pixels, then a full decode at sample size 1, marked purgeable.
	 */
	private Bitmap getImageFromCamera(String photoPath){
	    // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        
        // Decode the image file into a Bitmap
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = 1;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(photoPath, bmOptions);
        
	}
	
	private void submit() {
		String sTitle = title.getText().toString();
		// Only the title is required; an empty content field is still sent.
		if(sTitle.isEmpty()){
			Toast.makeText(this, R.string.titleempty, Toast.LENGTH_LONG).show();
			return;
		}

		AsyncHttpClient client = new AsyncHttpClient();
		try {
			GTUser gtUser = Preferences.getInstance(SnapshotActivity.this).getLoginUser();
			String path = getIntent().getExtras().getString("path");
			File f = new File(path);
			if(!f.exists()){
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
				return;
			}
			final FileInputStream fis = new FileInputStream(f);
			// For a freshly opened file stream, available() gives the file's size. 50 * 1024 *
			// 1024 is 52,428,800 bytes, and any larger file is refused before a request is made.
			if(fis.available() > 50 * 1024 * 1024){
				fis.close();
				Toast.makeText(this, R.string.uploadlimit, Toast.LENGTH_LONG).show();
				return;
			}
			fis.close();
			RequestParams rp = new RequestParams();
			rp.add("upload_path", "user_upload");
			rp.add("uid", gtUser.userid);
			rp.add("title", title.getText().toString());
			rp.add("content", content.getText().toString());
			rp.put("image", f);
			// Cookies stored by the library's persistent store are attached, so stored session
			// cookies go with the upload.
			PersistentCookieStore pcs = new PersistentCookieStore(getApplicationContext());
			client.setCookieStore(pcs);
			
			String url = Constants.APP_API + "user_upload.php";
			
			// Created before the post so both callbacks can dismiss it, which each of them does.
			final ProgressDialog proDialog = ProgressDialog.show(this, getString(R.string.uploading), getString(R.string.watiformoment));
			client.post(url, rp, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] response) {
					String json = new String(response);
					try {
						JSONObject jsonO = new JSONObject(json);
						String message = jsonO.getString("message");
						Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					proDialog.dismiss();
					// Runs even when the reply is not valid JSON, so any successful status closes
					// the screen.
					finish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] errorResponse, Throwable e) {
					// no response body when the request fails before reaching the server
					String error = errorResponse != null ? new String(errorResponse) : String.valueOf(e);
					Toast.makeText(getBaseContext(), error, Toast.LENGTH_LONG).show();
					proDialog.dismiss();
				}
				
			});

		} catch (Exception e) {
			// Catches I/O errors from opening the file and any other failure while building the
			// request, and shows the generic error toast.
			e.printStackTrace();
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
		}
	}
}
