/*
 * Drives external DSP volume and mute by sending key=value strings through
 * AudioManager.setParameters rather than over I2C. The constructor passes a null bus and a -1
 * slave. A volume index maps to a level through mainVolTable. The level is then raised by a
 * speed-dependent compensation toward a higher table entry chosen by the environment offset.
 * preInit and init do nothing.
 */
package module.sound.amp;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import app.App;

// ES9017 module
public class AmplifierES9017 extends Amplifier {
    public static final String TAG = "ES9017";
    AudioManager audioManager;

    /**
     * 37 rising levels from 0 to 255, so valid indexes run from 0 to 36.
     */
    int[] mainVolTable = new int[]{0, 1, 2, 3, 4, 5,
            7, 8, 9, 10, 12,
            14, 16, 18, 20,
            22, 24, 26,
            28, 30, 34, 38, 42,
            46, 50, 54, 58,
            62, 66, 70, 80,
            100, 120, 150, 180, 210, 255};

    public AmplifierES9017() {
        super(null, -1);
        // Takes AudioManager from the App singleton, so App must already exist when this is
        // constructed.
        audioManager = (AudioManager) App.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void setVolume(int vol, int envVolOffsetLevel, int currentSpeed) {
        int volValue = tableValueAt(vol, envVolOffsetLevel, currentSpeed);
        Log.e(TAG, "AmplifierES9017 setVolume: " + volValue);
        audioManager.setParameters("extdsp_volume=" + volValue);
    }

    @Override
    public void mute(boolean mute) {
        Log.e(TAG, "AmplifierES9017 mute: " + mute);
        audioManager.setParameters("extdsp_mute=" + (mute ? 1 : 0));
    }

    @Override
    public void preInit() {

    }

    @Override
    public void init() {

    }

    protected int tableValueAt(int index, int rang, int speed) {
        // Clamps the index to 0..36; for example 50 becomes 36 and -3 becomes 0.
        index = Math.max(0, Math.min(index, mainVolTable.length - 1));
        int result = 0;
        // Index 0 returns 0 with no compensation, so a zero volume stays silent at any speed.
        if (index == 0) {
            result = mainVolTable[index];
        } else {
            Log.e("c32107", String.format("index : %d,  TabVol: %2X, mainVolTob[1] - mainVolTob[2]: %d", index, mainVolTable[index], mainVolTable[1] - mainVolTable[2]));
            result = (mainVolTable[index]) + compenstation(index, rang, speed);
            Log.e("c32107", String.format("mainVolTob[index] : %02X,  result: %02X", (mainVolTable[index] & 0xFFFF), result & 0xFFFF));
        }
        return result;
    }

    protected int compenstation(int index, int rang, int speed) {
        int rangeVol = envVolIndex(index, rang);
        // Compensation applies only above speed 60 and only when the environment index lies above
        // the base index. From speed 120 up it is the full level gap; in between it ramps linearly
        // and is rounded. Example: index 10 (12) with rang 3 gives index 13 (18), and at speed 90
        // that is 6*30/60+0.5=3.5, so 3, for a final level of 15.
        if (speed > 60 && rangeVol > index) {
            if (speed >= 120) {
                return (mainVolTable[rangeVol] - mainVolTable[index]);
            } else {
                return (int) ((mainVolTable[rangeVol] - mainVolTable[index]) * (speed - 60.0f) / 60.0f + 0.5f);
            }
        } else {
            return 0;
        }
    }

    int envVolIndex(int index, int rang) {
//        environment volume
        int result = index;
        // Adds rang but never past index 36. For example, index 34 with rang 5 has headroom 2 and
        // gives 36. A negative rang lowers the result below index, which makes compensation 0.
        int envIndex = (mainVolTable.length - 1 - index);
        if (envIndex >= rang) {
            result += rang;
        } else if (envIndex > 0) {
            result += envIndex;
        }
        return result;
    }
}
