package br.com.lantera;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference
  extends DialogPreference
  implements SeekBar.OnSeekBarChangeListener
{
  private SeekBar seekBar;
  private TextView valueView;
  private TextView messageView;
  private String dialogMessage;
  private String suffix;
  private int defaultValue = 0;
  private int maxValue = 100;
  private int minValue = 3;
  private int value = 0;

  private Context context;

  public SeekBarPreference(Context context, AttributeSet attrs) { 
    super(context, attrs); 
    this.context = context;

    dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
    suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 3);
    maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100); 
    minValue = attrs.getAttributeIntValue("http://lantera.com.br", "min", 3);
  }

  @Override
  protected void onBindDialogView(View v) { 
    super.onBindDialogView(v);
    seekBar.setMax(maxValue);
    seekBar.setProgress(value);
  }

  @Override
  protected View onCreateDialogView() {  
    LinearLayout.LayoutParams params; 
    LinearLayout layout = new LinearLayout(context); 
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(6,6,6,6); 

    messageView = new TextView(context); 
    if (dialogMessage != null)
      messageView.setText(dialogMessage);  
    layout.addView(messageView);

    valueView = new TextView(context); 
    valueView.setGravity(Gravity.CENTER_HORIZONTAL); 
    valueView.setTextSize(32); 
    params = new LinearLayout.LayoutParams( 
      LinearLayout.LayoutParams.FILL_PARENT,  
      LinearLayout.LayoutParams.WRAP_CONTENT); 
    layout.addView(valueView, params);  

    seekBar = new SeekBar(context);
    seekBar.setOnSeekBarChangeListener(this);
    layout.addView(seekBar, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.FILL_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT)); 

    if (shouldPersist())
      value = getPersistedInt(defaultValue);  

    seekBar.setMax(maxValue);
    if (value < minValue)
        value = minValue;
    seekBar.setProgress(value); 

    return layout;
  }

  public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) { 
    if (newValue < minValue) {
        newValue = minValue;
        seek.setProgress(newValue);
    }
    String t = String.valueOf(newValue);
    valueView.setText(suffix == null ?  t : t.concat(suffix));
            
    if (shouldPersist())
      persistInt(newValue);
    callChangeListener(newValue);
  }

  public void onStartTrackingTouch(SeekBar seek) {}
  public void onStopTrackingTouch(SeekBar seek) {}

  @Override
  protected void onSetInitialValue(boolean restore, Object defaultValue) { 
    super.onSetInitialValue(restore, defaultValue);
    if (restore) 
      value = shouldPersist() ? getPersistedInt(this.defaultValue) : 3;
    else 
      value = (Integer)defaultValue;
  } 
}
