/*
 * Shows an answer button and an ignore button over a black band at the bottom of the screen during
 * a call, and acts only once a button has been held for a set delay. onCreate reads the delay and
 * layout mode from the starting intent, works out both button rectangles, and registers a
 * call-state listener that closes the screen when the phone goes idle. onTouch tracks which button
 * is held, redraws, and starts or cancels a MyTimer thread. When the timer runs out, it answers or
 * ends the call through the telephony service, with fallbacks, then sets CallWaiter.exitReceiver
 * and finishes.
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

public class EasyAnswerButtonClone extends Activity implements View.OnTouchListener
{

  /**
   * Milliseconds MyTimer sleeps before acting, taken from the intent extra with 2000 as the
   * default.
   */
  private int delay;
  /**
   * A Thread can be started only once, so after each interrupt a fresh MyTimer replaces this one,
   * ready for the next press.
   */
  private MyTimer timer = new MyTimer();
  /**
   * Read by onDraw to pick pressed images and by MyTimer after its sleep to pick the action,
   * answering or ending the call.
   */
  private boolean answerPressed = false;
  private boolean ignorePressed = false;
  
  /**
   * When true, the buttons sit side by side in a thin band; otherwise they are stacked in a taller
   * band.
   */
  private boolean smallButtons = false;
  
  private RelativeLayout main;
  
  private AudioManager audio;
  /**
   * Ringer mode when the screen opened; it is handed to ReturnVolumeWaiter so the ignore fallback
   * can restore it.
   */
  private int oldRing;
  
  private Paint blackPaint = new Paint();
  
  /**
   * Size of each button image, 400 by 120; only the ratio between the two numbers is used.
   */
  private final PointF originalImages = new PointF(400,120);
  
  private Rect ignoreRect;
  private Rect answerRect;
  private Rect blackBackground;
  
  private Drawable answerButton;
  private Drawable ignoreButton;
  
  private Drawable answerButtonPressed;
  private Drawable ignoreButtonPressed;
  
  private Resources res;
  
  /**
   * Xi and Yi are the left and top edges, Xf and Yf the right and bottom edges, in screen pixels.
   */
  private int ignoreXi,ignoreXf,ignoreYi,ignoreYf;
  private int answerXi,answerXf,answerYi,answerYf;
  
  private Intent returnVolumeIntent;
  /**
   * Counts back presses; the third one closes the screen.
   */
  private int backCount = 0;
 
  private Display screen;
  private PhoneStateListener psl;
  
  @Override
  public void onCreate(final Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    Log.e("EAB","Buttons Forming");
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    // Paints the black band and then each button, pressed or normal by the flags; it runs again
    // after each invalidate in onTouch.
    main = new RelativeLayout(getApplicationContext())
    {
      @Override
      protected void onDraw(Canvas canvas)
      {
        canvas.drawRect(blackBackground,blackPaint);
        
        // answerPressed is tested first, so if both flags were set the answer button would show as
        // pressed.
        if (answerPressed)
        {
          answerButtonPressed.draw(canvas);
          ignoreButton.draw(canvas);
        }
        else if (ignorePressed)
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
    
    res = getResources();
    
    screen = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    
    delay = getIntent().getIntExtra("org.quaretor.easyanswer.delay",2000);
    smallButtons = getIntent().getBooleanExtra("org.quaretor.easyanswer.small",smallButtons);
    
    audio = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
    oldRing = audio.getRingerMode();
    
    // Built here with oldRing so MyTimer's ignore fallback only has to start the service.
    returnVolumeIntent = new Intent("org.quaretor.easyanswer.restoreVolume");
    returnVolumeIntent.setComponent(new ComponentName(this,ReturnVolumeWaiter.class));
    returnVolumeIntent.putExtra("org.quaretor.easyanswer.oldRing",oldRing);
    
    answerButton = res.getDrawable(R.drawable.answer);
    ignoreButton = res.getDrawable(R.drawable.ignore);
    answerButtonPressed = res.getDrawable(R.drawable.answer_pressed);
    ignoreButtonPressed = res.getDrawable(R.drawable.ignore_pressed);
    
    if(!smallButtons)
    {

      // The band covers the bottom 7/16 of the screen: on 480x800 it runs from y 450 to 800, 350
      // high.
      blackBackground = new Rect(0,screen.getHeight()*9/16,screen.getWidth(),screen.getHeight());
      
      int ySpacing = (int)(screen.getHeight()*0.035);
      int xSpacing = (int)(screen.getWidth()*0.035);
          
      // The content to fit is two images stacked, 400 wide and 240 tall, plus one gap.
      float blackH=originalImages.y*2+ySpacing;
      float blackW = originalImages.x;
      
      int mainWidth;
      int mainHeight;
      // If the band is taller for its width than the content, width is the limit, less a gap on
      // each side; otherwise height is.
      if (blackBackground.height()/(float)blackBackground.width()>blackH/blackW)
      {
        mainWidth = blackBackground.width()-2*xSpacing;
        mainHeight = (int)(mainWidth*(blackH/blackW));
      }
      else
      {
        mainHeight = blackBackground.height()-ySpacing;
        mainWidth = (int)(mainHeight*(blackW/blackH));
      }
      
      int mainXi = (screen.getWidth()/2)-(mainWidth/2);
      int mainYi = screen.getHeight()-mainHeight-ySpacing;
      
      answerXi = mainXi;
      answerXf = mainXi+mainWidth;
      
      ignoreXi = answerXi;
      ignoreXf = answerXf;
      
      ignoreYf = mainYi+mainHeight-ySpacing;
      // Ignore sits at the bottom and answer above it, half a gap apart. On 480x800: width 448,
      // height 300, ignore from y 610 to 744, answer from 462 to 596.
      ignoreYi = ignoreYf-(int)((ignoreXf-ignoreXi)*(originalImages.y/originalImages.x));
      
      answerYf = ignoreYi-ySpacing/2;
      answerYi = answerYf-(int)((ignoreXf-ignoreXi)*(originalImages.y/originalImages.x));
    }
    else
    {
      // The small band covers the bottom 6/32: on 480x800 it runs from y 650 to 800, 150 high.
      blackBackground = new Rect(0,screen.getHeight()*26/32,screen.getWidth(),screen.getHeight());
      
      int ySpacing = (int)(screen.getHeight()*0.025);
      int xSpacing = (int)(screen.getWidth()*0.01);
      
      // Here the content is two images side by side, 800 wide plus one gap, and 120 tall.
      float blackW = originalImages.x*2+xSpacing;
      float blackH = originalImages.y;
      
      int mainWidth;
      int mainHeight;
      
      if (blackBackground.height()/(float)blackBackground.width()>blackH/blackW)
      {
        mainWidth = blackBackground.width()-2*xSpacing;
        mainHeight = (int)(mainWidth*(blackH/blackW));
      }
      else
      {
        mainHeight = blackBackground.height()-ySpacing;
        mainWidth = (int)(mainHeight*(blackW/blackH));
      }
      
      int mainXi = (screen.getWidth()/2)-(mainWidth/2);
      // The row is centred vertically in the band.
      int mainYi = blackBackground.top+blackBackground.height()/2-mainHeight/2;
      
      answerXi = mainXi;
      answerYi = mainYi;
      answerYf = answerYi+mainHeight;
      // Answer is left-aligned and ignore right-aligned, each as wide as its height times 400/120.
      // On 480x800: height 70, answer from x 4 to 237, ignore from 243 to 476.
      answerXf = answerXi+(int)((answerYf-answerYi)*(originalImages.x/originalImages.y));
      
      ignoreXf = mainXi+mainWidth;
      ignoreYi = answerYi;
      ignoreYf = mainYi+mainHeight;
      ignoreXi = ignoreXf-(int)((ignoreYf-ignoreYi)*(originalImages.x/originalImages.y));
    }
    
    
    // These rectangles are both the drawable bounds and the hit areas in onTouch; pressed and
    // normal images share them, so they swap in place.
    answerRect = new Rect(answerXi,answerYi,answerXf,answerYf);
    ignoreRect = new Rect(ignoreXi,ignoreYi,ignoreXf,ignoreYf);
    
    blackPaint.setColor(Color.BLACK);
    
    answerButton.setBounds(answerRect);
    answerButtonPressed.setBounds(answerRect);
    
    ignoreButton.setBounds(ignoreRect);
    ignoreButtonPressed.setBounds(ignoreRect);
    
    // The listener fires on any call ending, however it happened, and then closes this screen.
    psl = new PhoneStateListener()
    {
      @Override
      public void onCallStateChanged(int state, String num)
      {
        if (state==TelephonyManager.CALL_STATE_IDLE)
        {
          CallWaiter.exitReceiver = true;
          EasyAnswerButtonClone.this.finish();
        }
      }
    };
    
    ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).listen(psl,PhoneStateListener.LISTEN_CALL_STATE);
    
    // Only the band and buttons drawn in onDraw cover what lies below.
    main.setBackgroundColor(Color.TRANSPARENT);
    main.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    main.setOnTouchListener(this);
    setContentView(main);
    Log.e("EAB","Buttons Done Forming");
    
    CallWaiter.buttonsShown = true;
  }
  
  
  @Override
  public void onPause()
  {
    // Losing the foreground always ends this screen, and buttonsShown is cleared before finish.
    super.onPause();
    CallWaiter.buttonsShown = false;
    Log.e("EAB","Buttons Losing Focus!");
    finish();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    Log.e("EAB","Buttons Gaining Focus!");
    CallWaiter.buttonsShown = true;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // The listener holds this screen, so it lets go of the calls once the screen is gone.
    ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(psl,PhoneStateListener.LISTEN_NONE);
  }
  
  /**
   * The hit tests use strict comparisons, so a touch exactly on an edge counts as outside. DOWN on
   * a button sets its flag and starts the timer. UP or CANCEL clears the flag and resets the
   * timer. Any touch outside both buttons clears both and cancels, so sliding off a held button
   * stops it. Returning true consumes every event, so the layout keeps getting the gesture's later
   * events.
   */
  public boolean onTouch(View v,MotionEvent m)
  {
    if (m.getX()>answerRect.left&&m.getX()<answerRect.right&&(m.getY()>answerRect.top)&(m.getY()<answerRect.bottom))
    {
      ignorePressed = false;
      if (m.getAction()==MotionEvent.ACTION_DOWN)
      {
        answerPressed = true;
        timer.start();
        Log.e("EAB","Press Answer");
      }
      else if (m.getAction()==MotionEvent.ACTION_UP||m.getAction()==MotionEvent.ACTION_CANCEL)
      {
        answerPressed = false;
        // The interrupt wakes MyTimer's sleep, and its run returns without acting.
        timer.interrupt();
        timer = new MyTimer();
        Log.e("EAB","Release Answer");
      }
    }
    else if (m.getX()>ignoreRect.left&&m.getX()<ignoreRect.right&&(m.getY()>ignoreRect.top)&(m.getY()<ignoreRect.bottom))
    {
      answerPressed = false;
      if (m.getAction()==MotionEvent.ACTION_DOWN)
      {
        timer.start();
        ignorePressed = true;
        Log.e("EAB","Press Decline");
      }
      else if (m.getAction()==MotionEvent.ACTION_UP||m.getAction()==MotionEvent.ACTION_CANCEL)
      {
        ignorePressed = false;
        timer.interrupt();
        timer = new MyTimer();
        Log.e("EAB","Release Ignore");
      }
    }
    else
    {
      ignorePressed = false;
      answerPressed = false;
      Log.e("EAB","Press Neither Button");
      timer.interrupt();
      timer = new MyTimer();
    }
    
    // Redraws so onDraw shows the new flags.
    main.invalidate();
    
    return true;
  }
  
  @Override
  public void onBackPressed()
  {
    // super is not called, so the first two presses only count, and the third sets exitReceiver
    // and finishes.
    backCount++;
    if(backCount==3)
    {
      CallWaiter.exitReceiver = true;
      EasyAnswerButtonClone.this.finish();
    }
  }
  
  /**
   * Runs off the UI thread, sleeps for delay, and then reads the flags as they stand; whichever is
   * set chooses the action.
   */
  private class MyTimer extends Thread
  {
    @Override
    public void run()
    {
      try
      {
        Thread.sleep(delay);
      }
      catch(InterruptedException e)
      {
        return;
      }
      
      if (EasyAnswerButtonClone.this.answerPressed)
      {
        try
        {
          TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
          // getITelephony is looked up by reflection on the concrete TelephonyManager class, and
          // setAccessible allows calling it though it is not public.
          Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
          Method method = telephonyClass.getDeclaredMethod("getITelephony");
          method.setAccessible(true);
          ITelephony telephonyService = (ITelephony)method.invoke(telephonyManager);
          telephonyService.silenceRinger();
          telephonyService.answerRingingCall();
        }
        catch(Throwable e)
        {
          Log.e("EASY ANSWER",String.valueOf(e.getMessage()));
          
          Intent button_down = new Intent(Intent.ACTION_MEDIA_BUTTON);
          button_down.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
          sendBroadcast(button_down,null);
        
          Intent button_up = new Intent(Intent.ACTION_MEDIA_BUTTON);
          button_up.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
          sendBroadcast(button_up,null);
        }
      }
      else if (EasyAnswerButtonClone.this.ignorePressed)
      {
        try
        {
          TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
          Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
          Method method = telephonyClass.getDeclaredMethod("getITelephony");
          method.setAccessible(true);
          ITelephony telephonyService = (ITelephony)method.invoke(telephonyManager);
          telephonyService.silenceRinger();
          // endCall returns a boolean, which is only logged.
          Log.e("EAB","End Call Result:"+telephonyService.endCall());
        }
        catch(Throwable e)
        {
          //old work around if it fails for some reason
          Log.e("EAB",String.valueOf(e.getMessage()));
          //This section is in case ITelephony fails
          audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
          audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,AudioManager.VIBRATE_SETTING_OFF);
          // The fallback does not end the call; it silences the ringer and vibration, and
          // ReturnVolumeWaiter restores the saved mode once the call goes idle.
          startService(returnVolumeIntent);
        }
      }
      
      // Runs whether or not the action worked, and also when neither flag was set at wake-up.
      CallWaiter.exitReceiver = true;
      Log.e("EAB","Telling Thread to Let Go");
      EasyAnswerButtonClone.this.finish();
    }
  }
}
