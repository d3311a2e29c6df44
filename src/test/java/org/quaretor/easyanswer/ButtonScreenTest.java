/*
 * Runs one set of Robolectric checks against both button activities. Each activity is opened with
 * a delay of 300 and a small flag in its intent, while the shadow telephony reports a ringing
 * call. The helpers read an activity's private Rect fields and its timer thread by reflection,
 * send synthetic touches to a rect's centre through the decor view, and join the timer so that its
 * work is done before any assertion. CallWaiter.exitReceiver is a static flag shared by all tests,
 * so ring sets it to false before each one.
 */
package org.quaretor.easyanswer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Both call screens, EasyAnswerButton and its clone, share this behaviour. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ButtonScreenTest
{
    /**
     * The name pattern "{0}" labels each run with the activity class it tests.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{EasyAnswerButton.class}, {EasyAnswerButtonClone.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * Tests simulate ringing and hang-up only by changing this shadow manager's call state.
     */
    private final TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);

    public ButtonScreenTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
    }

    @Before
    public void ring()
    {
        // A static value can carry over from an earlier test, so this reset means any true value
        // comes from the current test alone.
        CallWaiter.exitReceiver = false;
        // This is set before open, so each screen starts during a ringing call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    private Activity open(boolean small)
    {
        // The delay of 300 keeps each hold short, well inside the 2000 ms that the timer join
        // allows.
        Intent intent = new Intent().putExtra("org.quaretor.easyanswer.delay", 300)
                .putExtra("org.quaretor.easyanswer.small", small);
        // setup() takes the activity through create, start, resume and visible, so the fields the
        // tests read are filled in.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Rect rect(Activity activity, String name)
    {
        // The name must match the activity's field exactly. The Rect comes back as it is held, not
        // rebuilt.
        return ReflectionHelpers.getField(activity, name);
    }

    private static void touch(Activity activity, int action, Rect where)
    {
        // obtain takes downTime 0, eventTime 0, the action, x, y and metaState 0. The centre of a
        // rect lies inside it whenever the rect is not empty.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, where.exactCenterX(), where.exactCenterY(), 0));
    }

    /** Presses a button and waits out the timer that the press started. */
    private static void hold(Activity activity, String button) throws InterruptedException
    {
        touch(activity, MotionEvent.ACTION_DOWN, rect(activity, button));
        // join waits at most 2 s and returns even if the thread is still running.
        ReflectionHelpers.<Thread>getField(activity, "timer").join(2000);
    }

    @Test
    public void opensStackedOrSideBySide()
    {
        Activity large = open(false);
        assertFalse(large.isFinishing());
        // In the large layout, answer lies wholly above ignore.
        assertTrue(rect(large, "answerRect").bottom < rect(large, "ignoreRect").top);

        Activity small = open(true);
        assertFalse(small.isFinishing());
        // In the small layout, answer lies wholly to the left of ignore.
        assertTrue(rect(small, "answerRect").right < rect(small, "ignoreRect").left);
    }

    @Test
    public void backClosesOnlyAtTheThirdPress()
    {
        Activity activity = open(false);
        activity.onBackPressed();
        activity.onBackPressed();
        // Two presses are not enough to close the screen.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(CallWaiter.exitReceiver);
    }

    @Test
    public void holdingAnswerPressesTheHeadsetKeyAndCloses() throws InterruptedException
    {
        Activity activity = open(false);
        hold(activity, "answerRect");

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly two broadcasts must be sent: a headset-hook key down and then its key up, in
        // that order.
        assertEquals(2, sent.size());
        int[] actions = {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP};
        for(int i = 0; i < 2; i++)
        {
            assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.get(i).getAction());
            KeyEvent key = sent.get(i).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
            assertEquals(actions[i], key.getAction());
        }
        assertTrue(CallWaiter.exitReceiver);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void releasingEarlyCancellingOrSlidingOffDoesNothing() throws InterruptedException
    {
        Activity activity = open(false);
        Rect outside = new Rect(0, 0, 2, 2);
        // Each round starts with a down on answer and ends with one of three actions. MOVE goes to
        // a 2x2 rect at the origin, whose centre (1,1) lies off the button.
        for(int end : new int[] {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_MOVE})
        {
            // The thread is read before the touches and joined after them. Any action it would
            // take has then happened before the next round starts.
            Thread timer = ReflectionHelpers.getField(activity, "timer");
            touch(activity, MotionEvent.ACTION_DOWN, rect(activity, "answerRect"));
            touch(activity, end, end == MotionEvent.ACTION_MOVE ? outside : rect(activity, "answerRect"));
            timer.join(2000);
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        assertFalse(CallWaiter.exitReceiver);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void holdingIgnoreSilencesAndStartsTheRestore() throws InterruptedException
    {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Vibrate differs from silent, so the restore intent must carry the earlier mode and not
        // the new one.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Activity activity = open(false);
        hold(activity, "ignoreRect");

        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        Intent restore = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReturnVolumeWaiter.class.getName(), restore.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the assertion.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, restore.getIntExtra("org.quaretor.easyanswer.oldRing", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void idleCallClosesTheScreen()
    {
        Activity activity = open(false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The assertions follow at once, so the screen reacts within the call-state change itself,
        // with no looper idle.
        assertTrue(activity.isFinishing());
        assertTrue(CallWaiter.exitReceiver);
    }
}
