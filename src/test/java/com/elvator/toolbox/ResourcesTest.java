package com.elvator.toolbox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource pipeline: aapt's table is what Robolectric reads. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appNameComesFromTheBuiltTable() {
        assertEquals("工具箱", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
