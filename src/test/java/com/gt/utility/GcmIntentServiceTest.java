/*
 * Robolectric tests of the push path. receive() sends a GCM RECEIVE broadcast and idles the main
 * looper so the receiver runs. It then takes the service intent the receiver started and runs
 * GcmIntentService.onHandleIntent on it in the test. Last, it returns every notification the
 * notification manager holds. A plain message posts one notification that opens NewsActivity with
 * the pushed item; another message type posts none.
 */
package com.gt.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gt.activity.NewsActivity;
import com.gt.model.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	private static List<Notification> receive(Intent push) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendOrderedBroadcast(push, null);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		// The service is created and handed the intent by the test itself, on the test thread.
		Robolectric.buildIntentService(GcmIntentService.class).create().get().onHandleIntent(handed);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void pushMessagePostsANotificationThatOpensTheItem() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("alert", "Snow in the north");
		// The item extra is a JSON string. Its id becomes the item's Disqus id, its url the item's
		// url, and the alert text its title.
		push.putExtra("item", "{\"id\": \"1011\", \"url\": \"articles/a1011.html\"}");
		List<Notification> posted = receive(push);

		assertEquals(1, posted.size());
		Intent[] opens = shadowOf(posted.get(0).contentIntent).getSavedIntents();
		// The last of the pending intent's saved intents is the one that opens the article.
		Intent open = opens[opens.length - 1];
		assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
		NewsItem item = ((ArrayList<NewsItem>) open.getSerializableExtra("items")).get(0);
		assertEquals("articles/a1011.html", item.getUrl());
		assertEquals("1011", item.getDisqusID());
		assertEquals("Snow in the north", item.getTitle());
	}

	@Test
	public void otherMessageTypesPostNothing() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A message_type other than the plain one must post no notification.
		push.putExtra("message_type", "deleted_messages");
		push.putExtra("alert", "gone");
		assertEquals(0, receive(push).size());
	}
}
