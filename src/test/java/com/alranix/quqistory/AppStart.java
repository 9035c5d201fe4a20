/*
 * Launches the app the same way the other tests do, through QuqiHost.launch, and prints the main
 * screen's story count and titles instead of asserting them.
 */
package com.alranix.quqistory;

import android.widget.ListView;
import android.widget.TextView;

import com.jaltavia.quqistory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher and prints what the main screen lists
 * (mvn -q test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity main = QuqiHost.launch();
		ListView list = (ListView) main.findViewById(R.id.stories_list);
		System.out.println("MainActivity lists " + list.getAdapter().getCount() + " stories:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh by the adapter with no recycled view, so its title belongs
			// to position i.
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			System.out.println("  " + title.getText());
		}
	}
}
