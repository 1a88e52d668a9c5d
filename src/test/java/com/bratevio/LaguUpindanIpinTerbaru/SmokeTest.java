package com.bratevio.LaguUpindanIpinTerbaru;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() {
		Host host= new Host();
		Audio570534 screen= host.launch();
		RecyclerView list= screen.findViewById(R.id.recycler);
		System.out.println("title=" + screen.getTitle() + " rows=" + list.getAdapter().getItemCount());
		assertEquals(3, list.getAdapter().getItemCount());
	}
}
