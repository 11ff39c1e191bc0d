package com.gt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gt.utility.Downloader;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.LocalServer;

/**
 * Starts the local server once for the whole run, and waits for the app's requests.
 */
public final class Server {
	public static void start() throws Exception {
		// kept in the system properties, which every Robolectric sandbox shares
		if (!System.getProperties().containsKey("gt.server.handle")) {
			// The port is whatever follows the last colon of gt.server. For example,
			// "localhost:8080" gives 8080.
			HttpServer server = LocalServer.start(Integer.parseInt(System.getProperty("gt.server").replaceAll(".*:", "")));
			System.getProperties().put("gt.server.handle", server);
		}
		// the shared Downloader keeps the context of the test that made it
		Field downloader = Downloader.class.getDeclaredField("downloader");
		downloader.setAccessible(true);
		downloader.set(null, null);
	}

	public static void stop() {
		((HttpServer) System.getProperties().remove("gt.server.handle")).stop(0);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Each round advances the looper's clock and also sleeps in real time, so the server
		// threads get time to answer. When time runs out, the method returns without failing.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		// A last idle runs what the final step posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
