/*
 * Robolectric tests of the Audio570534 screen started through Host. The first checks the action
 * bar title, the controls, the empty track title and the rows shown at launch. The second checks
 * that a screen stopped early still unbinds both services it bound.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The 800dp-tall screen gives room for every row, since rowTitles reads only the RecyclerView's
 * attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers= "h800dp")
public class AudioScreenTest {
	static List<String> rowTitles(Audio570534 screen) {
		RecyclerView list= screen.findViewById(R.id.recycler);
		List<String> titles= new ArrayList<>();
		for(int i= 0; i < list.getChildCount(); ++i)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		return titles;
	}

	@Test
	public void opensWithTitleControlsAndTheShippedTracks() {
		Audio570534 screen= new Host().launch();

		assertEquals("Lagu Upin dan Ipin Terbaru", screen.getSupportActionBar().getTitle().toString());
		assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		// The third track comes from expanding the m3u entry of the shipped arrays.
		assertEquals(Arrays.asList("Placeholder Track 1", "Placeholder Track 2", "Placeholder Track 3"), rowTitles(screen));
	}

	/**
	 * The services answer a bind only once the main thread runs on, after this stop.
	 */
	@Test
	public void aScreenStoppedBeforeItsServicesAnswerUnbindsThem() {
		Host host= new Host();
		Robolectric.buildActivity(Audio570534.class, new Intent(host.app, Audio570534.class)).create().start().stop();

		// Two connections must be released even though no service had connected yet.
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
	}
}
