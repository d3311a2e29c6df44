/*
 * Full-screen activity that draws answer and decline buttons over a black band at the bottom of
 * the screen; holding one for the delay given in the intent answers or ends the ringing call.
 * onCreate computes the band and button rectangles from the screen size. onTouch tracks which
 * button is held and starts or cancels a MyTimer, which acts when its delay runs out. The
 * lifecycle methods and a phone-state listener update CallWaiter's static flags, so its watcher
 * knows when to relaunch this activity and when to stop.
 */
package org.quaretor.easyanswer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EasyAnswerButton extends Activity implements View.OnTouchListener
{
    /**
     * Pixel corners of each button (i = left/top, f = right/bottom), filled in onCreate. oldRing
     * is the ringer mode captured before anything changes it.
     */
    private int delay, answerXi, answerYi, answerXf, answerYf, ignoreXi,
                ignoreYi, ignoreXf, ignoreYf, oldRing;
    private boolean answerPressed, ignorePressed, smallButtons;
    private Rect answerRect, ignoreRect, blackBackground;
    private AudioManager audio;
    private Paint blackPaint;
    private Drawable answerButtonPressed, ignoreButtonPressed, answerButton,
            ignoreButton;
    private Intent returnVolumeIntent;
    /**
     * Only the ratio of the source images is used: every button keeps a 400:120 (10:3)
     * width-to-height shape.
     */
    private final PointF originalImages = new PointF(400f, 120f);
    /**
     * A Thread can be started only once, so every release or cancel replaces this with a fresh
     * MyTimer.
     */
    private MyTimer timer;
    private Resources res;
    private Display screen;
    private RelativeLayout main;
    private PhoneStateListener psl;
    /**
     * Counts back presses; only the third one closes the activity.
     */
    private int backCount;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("EAB", "Buttons Forming");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // onDraw picks normal or pressed images from the two flags; onTouch calls invalidate after
        // each event to trigger a redraw.
        main = new RelativeLayout(getApplicationContext())
        {
            @Override
            protected void onDraw(Canvas canvas)
            {
                canvas.drawRect(blackBackground, blackPaint);
                
                if(answerPressed)
                {
                    answerButtonPressed.draw(canvas);
                    ignoreButton.draw(canvas);
                }
                else if(ignorePressed)
                {
                    answerButton.draw(canvas);
                    ignoreButtonPressed.draw(canvas);
                }
                else
                {
                    answerButton.draw(canvas);
                    ignoreButton.draw(canvas);
                }
            }
        };
        
        timer = new MyTimer();
        answerPressed = ignorePressed = false;
        backCount = 0;
        smallButtons = false;
        blackPaint = new Paint();
        res = getResources();
        screen = (
                (WindowManager) getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        
        // Falls back to 2000 ms if the extra is absent.
        delay = getIntent().getIntExtra("org.quaretor.easyanswer.delay", 2000);
        smallButtons = getIntent().getBooleanExtra("org.quaretor.easyanswer.small", smallButtons);
        
        audio = (AudioManager) EasyAnswerButton.this.getSystemService(Context.AUDIO_SERVICE);
        
        // Saved before any change so ReturnVolumeWaiter can put it back after a silenced decline.
        oldRing = audio.getRingerMode();
        
        returnVolumeIntent = new Intent("org.quaretor.easyanswer.restoreVolume");
        returnVolumeIntent.setComponent(new ComponentName(this, ReturnVolumeWaiter.class));
        returnVolumeIntent.putExtra("org.quaretor.easyanswer.oldRing", oldRing);
        
        answerButton = res.getDrawable(R.drawable.answer);
        ignoreButton = res.getDrawable(R.drawable.ignore);
        answerButtonPressed = res.getDrawable(R.drawable.answer_pressed);
        ignoreButtonPressed = res.getDrawable(R.drawable.ignore_pressed);

        // Large layout: the band covers the bottom 7/16 of the screen, with answer stacked above
        // ignore.
        if(!smallButtons)
        {
            // Example on an 800x1280 screen: top = 9*1280/16 = 720, giving an 800x560 band.
            blackBackground = new Rect
                    (0, 9*screen.getHeight()/16, screen.getWidth(), screen.getHeight());

            int y_pad = (int)(screen.getHeight()*0.035), x_pad =(int)(screen.getWidth()*0.035);
            // This is the height/width of two stacked images plus a gap. With the example, y_pad =
            // 44 and desiredRatio = (240+44)/400 = 0.71, while actualRatio = 560/800 = 0.7.
            float desiredRatio = (2*originalImages.y+y_pad)/originalImages.x;
            float actualRatio = (float)blackBackground.height()/blackBackground.width();
            int totalX, totalY;
            int boxX, boxY;

            // A band taller than desired is limited by width, so it uses the width minus side
            // pads. Otherwise height limits it; in the example totalY = 560-44 = 516, totalX =
            // (int)(516*400/284) = 726, and boxX = 400-363 = 37.
            if(actualRatio > desiredRatio)
            {
                totalX = blackBackground.width() - 2*x_pad;
                totalY = (int)(totalX*(desiredRatio));
                boxX = screen.getWidth()/2 - totalX/2;
                boxY = screen.getHeight()-totalY-y_pad;
            }
            else
            {
                totalY = blackBackground.height() - y_pad;
                totalX = (int)(totalY*(originalImages.x/(2*originalImages.y+y_pad)));
                boxX = screen.getWidth()/2-totalX/2;
                boxY = screen.getHeight()-totalY-y_pad;
            }

            answerXi = boxX;
            answerXf = boxX+totalX;
            ignoreXi = answerXi;
            ignoreXf = answerXf;

            // Ignore sits y_pad above the bottom of the box, with height = width*0.3. In the
            // example ignoreYf = 720+516-44 = 1192 and the height is (int)(726*0.3) = 217, so
            // ignoreYi = 975.
            ignoreYf = boxY+totalY-y_pad;
            ignoreYi = ignoreYf-(int)((ignoreXf-ignoreXi)*(originalImages.y/originalImages.x));

            // Answer sits half a pad above ignore: in the example answerYf = 975-22 = 953 and
            // answerYi = 736, just inside the band's top at 720.
            answerYf = ignoreYi-y_pad/2;
            answerYi = answerYf-(int)((ignoreXf-ignoreXi)*(originalImages.y/originalImages.x));
        }
        else
        {
            // Small layout: the band covers the bottom 6/32 of the screen, with answer on the left
            // and ignore on the right.
            blackBackground = new Rect
                    (0, 26*screen.getHeight()/32, screen.getWidth(), screen.getHeight());

            int y_pad = (int)(screen.getHeight()*0.025), x_pad =(int)(screen.getWidth()*0.01);
            // The ratio of one image height to two widths plus a gap. For the 800x1280 example the
            // band is 800x240, x_pad = 8, and desiredRatio = 120/808 ≈ 0.149 < 0.3, so the
            // width-limited branch runs: totalX = 784, totalY = 116.
            float desiredRatio = (originalImages.y)/(originalImages.x*2+x_pad);
            float actualRatio = (float)blackBackground.height()/blackBackground.width();
            int totalX, totalY;
            int boxX, boxY;

            if(actualRatio > desiredRatio)
            {
                totalX = blackBackground.width() - 2*x_pad;
                totalY = (int)(totalX*(desiredRatio));
                boxX = screen.getWidth()/2 - totalX/2;
                // The box is centred vertically in the band: 1040 + 120 - 58 = 1102 in the
                // example.
                boxY = blackBackground.top + blackBackground.height()/2-totalY/2;
            }
            else
            {
                totalY = blackBackground.height() - y_pad;
                totalX = (int)(totalY*((originalImages.x*2+x_pad)/originalImages.y));
                boxX = screen.getWidth()/2-totalX/2;
                boxY = blackBackground.top + blackBackground.height()/2-totalY/2;
            }

            answerXi = boxX;
            answerYi = boxY;
            answerYf = answerYi+totalY;
            answerXf = answerXi+(int)((answerYf-answerYi)*(originalImages.x/originalImages.y));
            ignoreXf = boxX+totalX;
            ignoreYi = answerYi;
            ignoreYf = boxY+totalY;
            ignoreXi = ignoreXf-(int)((ignoreYf-ignoreYi)*(originalImages.x/originalImages.y));
        }
        
        answerRect = new Rect
                (
                answerXi, 
                answerYi, 
                answerXf, 
                answerYf
                );
        ignoreRect = new Rect
                (
                ignoreXi, 
                ignoreYi, 
                ignoreXf, 
                ignoreYf
                );
        
        blackPaint.setColor(Color.BLACK);

        answerButton.setBounds(answerRect);
        answerButtonPressed.setBounds(answerRect);
        ignoreButton.setBounds(ignoreRect);
        ignoreButtonPressed.setBounds(ignoreRect);

        // Idle means the call ended or was taken elsewhere. exitReceiver is set before finish,
        // because the onPause that finish triggers clears buttonsShown; with the flag already set,
        // the watcher stops instead of relaunching.
        psl = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String num)
            {
                if(state == TelephonyManager.CALL_STATE_IDLE)
                {
                    CallWaiter.exitReceiver = true;
                    finish();
                }
            }
        };
        
        ((TelephonyManager) getSystemService
                (TELEPHONY_SERVICE)).
                listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
        
        main.setBackgroundColor(Color.TRANSPARENT);
        main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.setOnTouchListener(EasyAnswerButton.this);
        
        setContentView(main);
        Log.e("EAB", "Buttons Done Forming");
        // Set only once the layout is in place, so the watcher does not relaunch during creation.
        CallWaiter.buttonsShown = true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Any loss of focus closes this instance and leaves buttonsShown false. If the watcher is
        // still ticking and exitReceiver is unset, it starts a new instance within a tick.
        CallWaiter.buttonsShown = false;
        Log.e("EAB", "Buttons Losing Focus!");
        finish();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("EAB", "Buttons Gaining Focus!");
        CallWaiter.buttonsShown = true;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The listener holds this activity, so it lets go of the calls once the activity is gone.
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).
                listen(psl, PhoneStateListener.LISTEN_NONE);
    }
    
     @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Strict comparisons mean a touch exactly on an edge counts as outside; answer is tested
        // before ignore.
        if(
                event.getX() > answerRect.left && 
                event.getX() < answerRect.right &&
                event.getY() > answerRect.top &
                event.getY() < answerRect.bottom
                )
        {
            // Moving onto a button clears the other button's flag. Its own flag is set only on
            // ACTION_DOWN, so a press that starts elsewhere does not arm it.
            ignorePressed = false;
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                answerPressed = true;
                // The timer reads the flags only after its delay, so releasing early interrupts it
                // and nothing happens.
                timer.start();
                Log.e("EAB", "Press Answer");
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                answerPressed = false;
                timer.interrupt();
                timer = new MyTimer();
                Log.e("EAB", "Release Answer");
            }
        }
        else if(
                event.getX() > ignoreRect.left && 
                event.getX() < ignoreRect.right &&
                event.getY() > ignoreRect.top &
                event.getY() < ignoreRect.bottom
                )
        {
            answerPressed = false;
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                timer.start();
                ignorePressed = true;
                Log.e("EAB", "Press Decline");
            }
            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                ignorePressed = false;
                timer.interrupt();
                timer = new MyTimer();
                Log.e("EAB", "Release Ignore");
            }
        }
        else
        {
            // Sliding off both buttons drops any pressed image and cancels a pending hold.
            ignorePressed = false;
            answerPressed = false;
            Log.e("EAB", "Press Neither Button");
            
            timer.interrupt();
            timer = new MyTimer();
        }
        
        main.invalidate();
        
        // Consumes every event, so touches never reach views behind this layout.
        return true;
    }
    
    @Override
    public void onBackPressed()
    {
        // The count is never reset, so any three back presses during this instance close it; the
        // earlier ones are ignored.
        if(++backCount == 3)
        {
            CallWaiter.exitReceiver = true;
            finish();
        }
    }
    
    /**
     * Carries this instance's delay and button size into the new instance, so it gets the same
     * layout and hold time.
     */
    private class KillerThread extends Thread
    {
        /**
         * Waits a moment, then starts a new instance of this activity.
         */
        @Override
        public void run()
        {
            try {
                sleep(2000);
                
                CallWaiter.restart = false;
                
                Log.e("EAB", "Starting a new instance, just in case");
                
                Intent showButton = new Intent("org.quaretor.easyanswer.ShowButton");
                showButton.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // REORDER_TO_FRONT brings an already running instance forward instead of stacking
                // a second one.
                showButton.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                showButton.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                showButton.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                showButton.putExtra("org.quaretor.easyanswer.delay", delay);
                showButton.putExtra("org.quaretor.easyanswer.small", smallButtons);
                showButton.setComponent(getComponentName());
                startActivity(showButton);
            } catch (InterruptedException ex) {
                Logger.getLogger(EasyAnswerButton.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Each instance covers one press; onTouch interrupts it on release or on leaving the buttons.
     */
    private class MyTimer extends Thread
    {
        /**
         * A timer thread class, basically; if you press the buttons and hold
         * them for a specified delay, it'll answer/cancel the call.
         */
        @Override
        public void run()
        {
            try
            {
                sleep(delay);
            } 
            catch (InterruptedException ex)
            {
                // An interrupted hold returns without touching the call or the shared flags.
                return;
            }

            // Answer is checked first; both flags are read only after the full delay has passed.
            if(answerPressed)
            {
                try
                {
                    // Uses reflection to reach TelephonyManager's non-public getITelephony and get
                    // the internal ITelephony interface. Any failure, from a missing method to a
                    // refused permission, is caught as Throwable and sent to the fallback.
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    Class<?> telephonyClass = Class.forName(tm.getClass().getName());
                    Method m = telephonyClass.getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    ITelephony telephonyService = (ITelephony) m.invoke(tm);
                    telephonyService.silenceRinger(); 
                    telephonyService.answerRingingCall();
                }
                catch(Throwable e)
                {
                    Log.e("EASY ANSWER", String.valueOf(e.getMessage())); // Logs Error Message.
                    // Fall back to simulating a headset hook press
                    Intent button_down = new Intent (Intent.ACTION_MEDIA_BUTTON );
                    // A down event followed by an up event makes up one full headset button press.
                    button_down.putExtra ( Intent.EXTRA_KEY_EVENT , new KeyEvent ( KeyEvent. ACTION_DOWN , KeyEvent. KEYCODE_HEADSETHOOK));
                    sendBroadcast (button_down , null );

                    Intent button_up = new Intent (Intent.ACTION_MEDIA_BUTTON );
                    button_up.putExtra ( Intent.EXTRA_KEY_EVENT , new KeyEvent ( KeyEvent. ACTION_UP , KeyEvent. KEYCODE_HEADSETHOOK ));
                    sendBroadcast (button_up , null );   
                }
            }
            else if(ignorePressed)
            {
                try
                {
                    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    Class<?> telephonyClass = Class.forName(tm.getClass().getName());
                    Method m = telephonyClass.getDeclaredMethod("getITelephony");
                    m.setAccessible(true); 
                    ITelephony telephonyService = (ITelephony) m.invoke(tm);
                    telephonyService.silenceRinger();
                    // endCall's boolean result is only logged; a false result does not trigger the
                    // fallback.
                    Log.e("EAB", "End Call Result:" + telephonyService.endCall());
                }
                catch(Throwable e)
                {
                    Log.e("EAB", String.valueOf(e.getMessage()));
                    // Fall back to silencing the phone; the service restores the old ringer mode later
                    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                    // The intent carries oldRing, so the service knows which ringer mode to
                    // restore.
                    startService(returnVolumeIntent);
                }
            }

            // Reached after either action, whatever its outcome, and also when neither flag is
            // still set. The watcher is stopped before finish so that the resulting onPause does
            // not cause a relaunch.
            CallWaiter.exitReceiver = true;
            Log.e("EAB", "Telling Thread to Let Go");
            finish();
        }
    }
}
