/*
 * Builds a screen with code alone: a seek bar, a text readout and two step buttons, all placed at
 * fixed pixel bounds inside a bare ViewGroup. Moving the bar turns its progress into a decibel
 * level stored in the static dbValue, asks HandlerSound to apply it and shows it as text. The
 * buttons only nudge the bar's progress, so every change, by finger or button, goes through the
 * same listener.
 */
package app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import module.sound.HandlerSound;

public class ActivityMain extends Activity {

    /**
     * Shared across instances; it starts at the level for progress 0 until the bar first reports a
     * change.
     */
    public static float dbValue = -88.0f;
    public TextView valueView;
    public SeekBar seekBar;

    public static TextView getValueView(ActivityMain activityMain) {
        return activityMain.valueView;
    }

    public static SeekBar getSeekBar(ActivityMain activityMain) {
        return activityMain.seekBar;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        seekBar = new SeekBar(this);
        // With 224 as the top, the listener's formula spans exactly -88 to +24, for example
        // progress 175 gives (175 - 176) / 2 = -0.5.
        seekBar.setMax(224);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                // progress 0..224 maps to -88..+24 dB in 0.5 dB steps
                dbValue = (value - 176) / 2.0f;
                // dbValue is written first, so fixVol runs with the new level already in place.
                HandlerSound.fixVol();
                getValueView(ActivityMain.this).setText(dbValue + " db");
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        // These bounds are the only placement the bar gets, because the root's onLayout below
        // never repositions its children.
        seekBar.layout(10, 100, 910, 200);

        valueView = new TextView(this);
        valueView.layout(920, 100, 1000, 200);

        Button leftBtn = new Button(this);
        leftBtn.layout(300, 300, 500, 380);
        leftBtn.setText("<<<");
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress fires onProgressChanged with fromUser false, which the listener
                // ignores, so a button step updates the level just like a drag.
                int progress = getSeekBar(ActivityMain.this).getProgress() - 1;
                if (progress < 0) {
                    progress = 0;
                }
                getSeekBar(ActivityMain.this).setProgress(progress);
            }
        });

        Button rightBtn = new Button(this);
        rightBtn.layout(600, 300, 800, 380);
        rightBtn.setText(">>>");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = getSeekBar(ActivityMain.this).getProgress() + 1;
                // The clamp matches setMax(224), so a step at the top end stays at +24 dB.
                if (progress > 224) {
                    progress = 224;
                }
                getSeekBar(ActivityMain.this).setProgress(progress);
            }
        });

        ViewGroup root = new ViewGroup(this) {
            @Override
            public void onLayout(boolean changed, int l, int t, int r, int b) {
            }
        };
        root.addView(seekBar);
        root.addView(valueView);
        root.addView(leftBtn);
        root.addView(rightBtn);
        setContentView(root);
    }
}
