package com.gt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.gt.activity.MainActivity;
import com.gt.globaltimes.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (mvn -Pstart test): the local server, then GTApplication and the launcher
 * from the manifest in Robolectric; a picture of the screen is saved once the news has loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Server.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView news = (ListView) main.findViewById(R.id.content).findViewById(android.R.id.list);
		Server.await(() -> news.getCount() > 1);

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("The app's screen: " + file);
	}
}
