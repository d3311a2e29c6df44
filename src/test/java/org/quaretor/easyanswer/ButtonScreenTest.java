package org.quaretor.easyanswer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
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
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{EasyAnswerButton.class}, {EasyAnswerButtonClone.class}});
    }

    private final Class<? extends Activity> screen;
    private final TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);

    public ButtonScreenTest(Class<? extends Activity> screen)
    {
        this.screen = screen;
    }

    @Before
    public void ring()
    {
        CallWaiter.exitReceiver = false;
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    }

    private Activity open(boolean small)
    {
        Intent intent = new Intent().putExtra("org.quaretor.easyanswer.delay", 300)
                .putExtra("org.quaretor.easyanswer.small", small);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Rect rect(Activity activity, String name)
    {
        return ReflectionHelpers.getField(activity, name);
    }

    @Test
    public void opensStackedOrSideBySide()
    {
        Activity large = open(false);
        assertFalse(large.isFinishing());
        assertTrue(rect(large, "answerRect").bottom < rect(large, "ignoreRect").top);

        Activity small = open(true);
        assertFalse(small.isFinishing());
        assertTrue(rect(small, "answerRect").right < rect(small, "ignoreRect").left);
    }

    @Test
    public void backClosesOnlyAtTheThirdPress()
    {
        Activity activity = open(false);
        activity.onBackPressed();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(CallWaiter.exitReceiver);
    }

    @Test
    public void idleCallClosesTheScreen()
    {
        Activity activity = open(false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(activity.isFinishing());
        assertTrue(CallWaiter.exitReceiver);
    }
}
