/*
 * Checks that StartActivity starts IntroActivity as soon as it is set up and finishes itself, so
 * it leaves no entry on the back stack.
 */
package com.fenralio.android.allways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void launcherOpensIntroAndLeavesTheBackStack() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows that finish was already called during setup.
        assertTrue(start.isFinishing());
    }
}
