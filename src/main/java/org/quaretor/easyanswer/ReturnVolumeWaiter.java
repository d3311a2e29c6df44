/*
 * A started service that restores the ringer after a call ends. onStartCommand keeps the starting
 * intent and registers a call-state listener. Each change goes to stateChanged, which on idle
 * waits half a second, sets the ringer mode and vibrate setting from the intent's extras, and
 * stops the service.
 */
package org.quaretor.easyanswer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ReturnVolumeWaiter extends Service
{
  
  Intent intent;

  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding is not supported; the service is only started.
    return null;
  }

  @Override
  public int onStartCommand(Intent startIntent,int flags,int startId)
  {
    Log.e("EAB","Starting Service");
    
    final PhoneStateListener psl = new PhoneStateListener()
    {
      @Override
      public void onCallStateChanged(int state, String num)
      {
        Log.e("EAB","State Changed");
        stateChanged(state);
        // Once the call has ended this listener lets go, so later calls keep the user's ringer.
        if(state == TelephonyManager.CALL_STATE_IDLE)
          ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(this,PhoneStateListener.LISTEN_NONE);
      }
    };
    
    ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).listen(psl,PhoneStateListener.LISTEN_CALL_STATE);
    
    intent = startIntent;
    
    // The service is not restarted if the system kills it.
    return START_NOT_STICKY;
  }

  public void stateChanged(int state)
  {
    if(state == TelephonyManager.CALL_STATE_IDLE)
    {
      Log.e("EAB", "Call Ended");
      
      try 
      {
        Thread.sleep(500);
      } 
      catch (InterruptedException e1) {}
   
      
      AudioManager audio = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
      // A missing oldRing extra falls back to silent, and a missing oldVibrate extra to vibrate
      // off.
      audio.setRingerMode(intent.getIntExtra("org.quaretor.easyanswer.oldRing", AudioManager.RINGER_MODE_SILENT));
      Log.e("EAB","Old Ring:"+intent.getIntExtra("org.quaretor.easyanswer.oldRing", AudioManager.RINGER_MODE_SILENT));
      audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,intent.getIntExtra("org.quaretor.easyanswer.oldVibrate", AudioManager.VIBRATE_SETTING_OFF));
      
      // stateChanged ends the service after restoring the ringer.
      stopSelf();
    }
  }

}
