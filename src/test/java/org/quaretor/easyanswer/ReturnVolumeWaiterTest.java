/*
 * Starts the restore service with a saved ringer mode while the ringer is silent and a call is
 * ringing. It checks that nothing changes until the call goes idle. At idle the saved mode comes
 * back and the service stops itself, and later calls leave the ringer alone.
 */
package org.quaretor.easyanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReturnVolumeWaiterTest
{
    @Test
    public void restoresTheSavedRingerWhenIdleAndStopsListening()
    {
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Silent matches the ringer state after the ignore button is held.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Intent start = new Intent().putExtra("org.quaretor.easyanswer.oldRing", AudioManager.RINGER_MODE_VIBRATE);

        ReturnVolumeWaiter service = Robolectric.buildService(ReturnVolumeWaiter.class, start)
                .create().startCommand(0, 1).get();
        // Nothing is restored while the call still rings.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // The change to idle alone restores vibrate and stops the service.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A later call that ends leaves the ringer as the user set it.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
