/*
 * Reacts to phone-state broadcasts: when a call starts ringing and the "e" preference is set, it
 * launches the button activity and starts a watcher thread. The watcher and EasyAnswerButton
 * coordinate only through the static volatile flags. The watcher relaunches the activity while
 * buttonsShown is false and stops once exitReceiver is set.
 */
package org.quaretor.easyanswer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallWaiter extends BroadcastReceiver
{
    /**
     * buttonsShown is true while the button activity is in front: EasyAnswerButton sets it in
     * onCreate and onResume and clears it in onPause. exitReceiver is set when the call goes idle,
     * a hold completes, or back is pressed three times.
     */
    volatile static public boolean buttonsShown = false, exitReceiver = false;
    /** Cleared by EasyAnswerButton's KillerThread before it starts a new instance. */
    volatile static public boolean restart = false;
    Context context;
    SharedPreferences prefs;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        boolean enabled = prefs.getBoolean("e", false);

        // Only the ringing state does anything; idle and off-hook broadcasts are ignored here.
        if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING) && enabled)
        {
            // Reset first, so that a flag left set by the previous call does not stop the new
            // watcher on its first tick.
            exitReceiver = false;
            buttonsShown = true;
            showButtons(false);
            new NathanThread().start();
        }
    }
    
    private void showButtons(boolean clone)
    {
        Log.e("EAB", "Sending Button Intent");
        Intent showButton = new Intent("org.quaretor.easyanswer.ShowButton");
        showButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "d" is stored as a string and parsed to the hold delay in milliseconds. The default
        // "000" parses to 0, so with no stored value a touch acts at once.
        showButton.putExtra("org.quaretor.easyanswer.delay", Integer.parseInt(prefs.getString("d", "000")));
        showButton.putExtra("org.quaretor.easyanswer.small", prefs.getBoolean("small", false));
        if(!clone)
            showButton.setComponent(new ComponentName(context, EasyAnswerButton.class));
        else
            showButton.setComponent(new ComponentName(context, EasyAnswerButtonClone.class));
        context.startActivity(showButton);
    }
    
    /**
     * Watches for about two seconds: ten ticks of 200 ms each.
     */
    private class NathanThread extends Thread
    {

        @Override
        public void run() {
            int tick;
            // The break leaves tick nonzero, which is how the check after the loop tells an exit
            // request from running out of ticks. An interrupted sleep just ends that tick early.
            for(tick = 10; tick != 0; tick--)
            {
                try {
                    sleep(200);
                } catch (InterruptedException ex) {
                    Log.e("EAB", "Interrupted!");
                }
                if(!buttonsShown)
                {
                    if(exitReceiver)
                        break;
                    showButtons(false);
                    Log.e("EAB", "Restarting Buttons");
                }
            }
            // Ran out of ticks without being told to exit: fall back to the clone activity
            if(tick == 0)
                showButtons(true);
            else
                Log.e("EAB", "Thread is letting go!  Goodbye!");
        }
        
    }
}
