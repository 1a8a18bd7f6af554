package com.zenrotro.mailtask;

import static org.junit.Assert.assertNotNull;

import com.zenrotro.mailtask.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.getFragmentManager().findFragmentById(R.id.settingsFragment));
    }
}
