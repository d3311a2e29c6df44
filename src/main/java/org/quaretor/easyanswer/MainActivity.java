/*
 * Preference screen loaded from R.layout.main, with two extra entries added in code: a disabled
 * "Customize Buttons" placeholder and an Exit entry. The activity finishes whenever it is paused.
 */
package org.quaretor.easyanswer;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class MainActivity extends PreferenceActivity 
{
  
  /**
   * Set to true only by DesignButton.onClick.
   */
  boolean exited = false;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) 
  {
    super.onCreate(icicle);
    addPreferencesFromResource(R.layout.main);
    PreferenceScreen p = getPreferenceScreen();
    
    p.addPreference(new DesignButton(this));
    p.addPreference(new ExitButton(this));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    finish();
  }
  
  private class DesignButton extends Preference
  {
    public DesignButton(Context context)
    {
      super(context);
      setTitle("Customize Buttons");
      setEnabled(false);
      setSummary("Coming Soon!");
    }
    
    public void onClick()
    {
      exited = true;
      finish();
    }
  }
  
  private class ExitButton extends Preference
  {
    public ExitButton(Context context)
    {
      super(context);
      setTitle("Exit");
    }
    
    public void onClick()
    {
      // Closes the settings screen.
      finish();
    }
  }

}
