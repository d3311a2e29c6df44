/*
 * Opens the settings activity and checks the order of its preferences. It also checks that picking
 * a delay stores its value as a string and that the Exit entry finishes the activity. JUnit builds
 * a new instance for each test, so each test gets a fresh activity and list.
 */
package org.quaretor.easyanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final ListView list = activity.getListView();

    @Test
    public void listsTheSettingsThenCustomizeAndExit()
    {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // There are five entries in a fixed order, and the fourth is disabled.
        assertEquals(5, screen.getPreferenceCount());
        assertEquals("e", screen.getPreference(0).getKey());
        assertEquals("d", screen.getPreference(1).getKey());
        assertEquals("small", screen.getPreference(2).getKey());
        assertEquals("Customize Buttons", screen.getPreference(3).getTitle());
        assertFalse(screen.getPreference(3).isEnabled());
        assertEquals("Exit", screen.getPreference(4).getTitle());
    }

    @Test
    public void choosingADelayStoresItsMilliseconds()
    {
        // The arguments are the child view, its position and an id. Position 1 opens the delay
        // dialog, and the idle lets it show.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Choice index 2 must be saved as "1000" under "d".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1000", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("d", null));
    }

    @Test
    public void exitFinishes()
    {
        // Position 4 is the Exit entry.
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertTrue(activity.isFinishing());
    }
}
