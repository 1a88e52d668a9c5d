/*
 * Launches the audio screen once and prints its toolbar title, each laid-out track row's title and
 * description, and the now-playing title; it asserts nothing.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start here: Robolectric is the Android host. It launches the audio screen as the
 * launcher does, lets the screen and its services run, and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers= "h800dp")
public class StartApp {
	@Test
	public void start() {
		Audio570534 screen= new Host().launch();

		System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
		RecyclerView list= screen.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out are children, so the h800dp qualifier lets more
		// rows fit and be printed.
		for(int i= 0; i < list.getChildCount(); ++i)
			System.out.println("Track " + (i + 1) + ": " + text(list.getChildAt(i).findViewById(R.id.title)) + " - " + text(list.getChildAt(i).findViewById(R.id.description)));
		System.out.println("Now playing: " + text(screen.findViewById(R.id.track_title)));
	}

	private static String text(Object view) {
		// Throws if a view is not a TextView, or a NullPointerException if the row has no such
		// view.
		return ((TextView) view).getText().toString();
	}
}
