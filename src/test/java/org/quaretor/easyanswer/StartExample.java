/*
 * Produces images and printed output rather than assertions, so a failure shows up only as an
 * exception. It follows the path from the launcher to the call screen: opening settings, toggling
 * the first preference, ringing, and building whatever activity the receiver asked for. Native
 * graphics mode lets draw render real pixels into the saved PNGs.
 */
package org.quaretor.easyanswer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does what Android does for a user. Opens the settings screen from the launcher,
 * turns the buttons on, rings the phone and opens the screen CallWaiter asks for. Both screens are
 * saved under target/. Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The intent gives the launcher's action and categories, but the class built is always
        // MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity settings = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        save(settings, "target/settings.png");

        ListView list = settings.getListView();
        // Position 0 toggles the first preference. The printed value shows its state after the
        // click.
        list.performItemClick(list.getChildAt(0), 0, 0);
        System.out.println("Buttons on: " + settings.getPreferenceScreen().getSharedPreferences().getBoolean("e", false));

        // Both the shadow call state and the broadcast are set, so the receiver and the screen it
        // starts both see a ringing call.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();

        // The intent is passed as it is into the button activity, carrying the extras the receiver
        // added.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("CallWaiter started: " + started);
        Activity buttons = Robolectric.buildActivity(EasyAnswerButton.class, started).setup().get();
        save(buttons, "target/buttons.png");
    }

    private static void save(Activity activity, String path) throws Exception
    {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes its size from the laid-out decor view. A view that is not laid out has
        // width or height 0, and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream needs the target/ directory to exist already. try-with-resources closes
        // the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(path))
        {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
