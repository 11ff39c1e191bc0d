package com.gt.utility;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.gt.activity.NewsActivity;
import com.gt.globaltimes.R;
import com.gt.model.NewsItem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public static final String TAG = "GcmIntentService";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			// Only regular GCM messages are handled; other message types are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Post notification of received message.
				String content = "",url="",id="";
				// The values default to empty strings, so a missing key gives an empty title, URL
				// or id instead of null.
				if (extras.containsKey("alert"))
					content = extras.getString("alert");
				// url
				if (extras.containsKey("item")) {
					String item = extras.getString("item");
					JSONObject jo;
					try {
						jo = new JSONObject(item);
						// id is read before url. If "url" is missing, the id already read is kept
						// and the URL stays empty.
						id = jo.getString("id");
						url = jo.getString("url");
					} catch (JSONException e) {
						// Malformed items keep the values read so far
					}
				}
				
				NewsItem ni = new NewsItem();
				ni.setUrl(url);
				ni.setTitle(content);
				ni.setDisqusID(id);
				ArrayList<NewsItem> items = new ArrayList<NewsItem>();
				items.add(ni);
				sendNotification(content, items);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg, ArrayList<NewsItem> items) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Global Times").setContentText(msg);
		// Tapping the notification opens the news item
		Intent resultIntent = new Intent(this, NewsActivity.class);
		// NewsActivity receives a one-item list, and index 0 selects that item.
		resultIntent.putExtra("items", items);
		resultIntent.putExtra("channel", "Global Times");
		resultIntent.putExtra("index", 0);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// The parent stack means Back from the opened item goes to NewsActivity's declared parent
		// instead of leaving the app.
		stackBuilder.addParentStack(NewsActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces its
		// extras with each message's. Together with the fixed NOTIFICATION_ID, a newer message
		// replaces the older notification.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		// fire notification
		mBuilder.setAutoCancel(true);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
