/*
 * Checks that animateProgressFill steps the progress from its current value to max, reporting each
 * step and then completion. Idling the main looper for two seconds lets the whole animation run.
 */
package com.gt.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressPieViewTest {
	@Test
	public void animateProgressFillFillsToTheEndThenCompletes() {
		ProgressPieView pie = new ProgressPieView(RuntimeEnvironment.getApplication());
		final List<String> events = new ArrayList<String>();
		pie.setMax(10);
		pie.setProgress(4);
		pie.setOnProgressListener(new ProgressPieView.OnProgressListener() {
			public void onProgressChanged(int progress, int max) {
				events.add(progress + "/" + max);
			}

			public void onProgressCompleted() {
				events.add("completed");
			}
		});
		pie.animateProgressFill();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// Starting from 4 of 10, the listener sees 5 through 10, each with max 10, then completed
		// once.
		assertEquals("[5/10, 6/10, 7/10, 8/10, 9/10, 10/10, completed]", events.toString());
	}
}
