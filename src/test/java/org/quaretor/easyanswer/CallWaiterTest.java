/*
 * Sends the phone-state broadcast as the system would and checks which button activity is started,
 * and with which extras. ring commits the preferences first, then sends the broadcast and idles
 * the main looper so that it is delivered.
 */
package org.quaretor.easyanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallWaiterTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private void ring(boolean enabled, String state)
    {
        // commit writes synchronously, so the receiver reads these values. "d" is stored as the
        // string "1000" but is checked as the int extra 1000.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("e", enabled).putString("d", "1000").putBoolean("small", true).commit();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // Idling the main looper runs the queued broadcast delivery before ring returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertShows(Class<?> screen, Intent started)
    {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(1000, started.getIntExtra("org.quaretor.easyanswer.delay", -1));
        assertTrue(started.getBooleanExtra("org.quaretor.easyanswer.small", false));
    }

    @Test
    public void ringingShowsTheButtonsThenTheCloneWhenNothingExits() throws Exception
    {
        ring(true, TelephonyManager.EXTRA_STATE_RINGING);
        assertShows(EasyAnswerButton.class, shadowOf(app).getNextStartedActivity());

        // This waits 3 s of real time. No screen runs here to set an exit, so the clone is
        // expected next.
        Thread.sleep(3000);
        assertShows(EasyAnswerButtonClone.class, shadowOf(app).getNextStartedActivity());
        // The clone must be started only once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingStartsWhenOffOrNotRinging()
    {
        // Three cases are covered: the "e" preference is false while ringing, it is true with an
        // idle state, and it is true with an off-hook state. None of them may start an activity.
        ring(false, TelephonyManager.EXTRA_STATE_RINGING);
        ring(true, TelephonyManager.EXTRA_STATE_IDLE);
        ring(true, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
