/*
 * Robolectric checks of two pieces of screen set-up: the decode format of the app's Glide instance
 * and the list adapter across the activity's lifecycle.
 */
package com.jalnobex.msaddiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(host.app);
        // The method is not public, so it is reached through reflection, with setAccessible before
        // invoke.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }

    @Test
    public void listDropsItsAdapterWhenTheScreenLeavesItsWindow() {
        Audio472699 activity = host.launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The adapter must be gone right after destroy, with no idle step in between.
        host.controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
