/*
 * Checks that Glide, built for the application, uses the ARGB_8888 decode format that the app's
 * Glide module sets.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	/**
	 * Glide's own default is PREFER_RGB_565; only the module named in the manifest changes it.
	 */
	@Test
	public void glideAppliesTheModuleTheManifestNames() throws Exception {
		// getDecodeFormat is not public, so it is looked up by reflection and made accessible
		// before being invoked.
		Method decodeFormat= Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);

		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
	}
}
