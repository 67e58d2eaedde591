/*
 * I2C amplifier driver that probes for the chip when constructed and reads a chip type byte from
 * register 0x17. By that byte it picks between two register setups, and it reports the type class
 * under update code 87. The expected order is construction, which sets the static hasAmp; then
 * preInit, which picks dspType and writes registers 3, 4 and 7; then init, which reads the type
 * and writes the setup. mute and flush act only once the type field is non-negative. Types up to
 * AMP_LVL5_DATA use a four-register setup, higher types the INIT_AMP table; setVolume does
 * nothing.
 */
package module.sound.amp;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;

import module.sound.DataSound;
import module.sound.HandlerSound;

import util.I2c;

public class DigitalAmplifier extends Amplifier {
    int dspType = 0;
    /**
     * Static, so it is shared by every instance. It is -1 until a probe succeeds, then 2, and
     * nothing here resets it.
     */
    public static int hasAmp = -1;

    public DigitalAmplifier(I2c i2c, int slave) {
        super(i2c, slave);

        int cnt = 0;
        // Up to three probe writes, of which two must return a positive result. For example, fail,
        // ok, ok reaches 2 on the third try, while ok, ok stops after the second.
        for (int i = 0; i < 3; i++) {
            if (write(0x00, 0x0F) > 0) {
                cnt++;
            }
            if (cnt >= 2) {
                break;
            }
        }

        if (cnt >= 2) {
            hasAmp = 2;
        }
    }

    @Override
    public void setVolume(int vol, int envVolOffsetLevel, int currentSpeed) {

    }

    public void mute(boolean mute) {
        // A negative type means init has not run or its read gave nothing usable, so nothing is
        // written.
        if (type < 0) {
            return;
        }
        byte REG02_DATA = 0x48;
        if (dspType == 2) {
            REG02_DATA = (byte) 0xC8;
        }
        // For low types, mute writes the base register 2 value (0x48, or 0xC8 for dspType 2) and
        // unmute sets bits 0x06 on it. Higher types use 0 for mute and 0x18 for unmute.
        if (type <= AMP_LVL5_DATA) {
            if (mute) {
                write(0x02, REG02_DATA);
            } else {
                write(0x02, REG02_DATA | 0x06);
            }
        } else {
            if (mute) {
                write(0x02, 0);
            } else {
                write(0x02, 0x18);
            }
        }
        Log.e(TAG, "digitalAmp ampType : " + type + " dspType: " + dspType + " hasAmp: " + hasAmp + " mute: " + mute);
    }

    @Override
    public void preInit() {
        //pre-init
        if (hasAmp >= 0) {
            // dspType is chosen only here, so preInit must run before init and mute for the 0xC8
            // values to take effect.
            if (DataSound.sModuleId == 16) {
                dspType = 2;
            } else {
                dspType = 0;
            }
            write(0x03, 0xC8);
            write(0x04, 0x00);
            write(0x07, 0x00);
        }
    }

    @Override
    public void init() {
        // init
        if (hasAmp < 0) {
            return;
        }

        int[] data = INIT_AMP;
        int cnt = data.length / 2;
        int register;
        int id;
        int result = 0;

        byte REG02_DATA = 0x48;
        byte REG03_DATA = 0x48;
        if (dspType == 2) {
            REG02_DATA = (byte) 0xC8;
            REG03_DATA = (byte) 0xC8;
        }
        final int addr = 0x17;
        // This local shadows the field. The field and HandlerSound are updated only when the read
        // value changes, sending 1 for types above 0x40 and 2 otherwise.
        int type = Read(addr, 1);
        if (this.type != type) {
            this.type = type;
            HandlerSound.update(87, type > AMP_LVL5_DATA ? 1 : 2);
        }
        Log.e(TAG, " ampType : " + type);
        if (type <= AMP_LVL5_DATA) {
            write(0x00, 0x0F);
            write(0x01, 0x00);
            write(0x02, REG02_DATA);
            // On this path only the register 3 write result decides failure.
            result = write(0x03, 0x01);
        } else {
            cnt = INIT_AMP.length / 2;
            for (int i = 0; i < cnt; i++) {
                register = INIT_AMP[i * 2];
                id = INIT_AMP[i * 2 + 1];

                // The 0xFF,0xFF end marker is skipped; it is the last pair, so the loop ends right
                // after it.
                if (register == 0xFF && id == 0xFF) {
                    continue;
                }

                int data1 = id;
                // The table value for register 3 is replaced by 0x48, or by 0xC8 when dspType is
                // 2.
                if (register == 0x03) {
                    data1 = REG03_DATA;
                }
                result = write(register, data1);
                // Stops at the first failed write, leaving the later registers unwritten.
                if (result < 0) {
                    break;
                }
            }
        }

        if (result < 0) {
            type = -1;
        }

        Log.e(TAG, "ampType : " + type);
    }

    @Override
    public boolean flush(int updateCode, IModuleCallback cb) {
        boolean flushed = true;
        switch (updateCode) {
            // Replies only after a type has been read, using the same 2/1 mapping as init. Any
            // other code returns false.
            case 87:
                if (type >= 0) {
                    update(cb, updateCode, type <= AMP_LVL5_DATA ? 2 : 1);
                }
                break;

            default:
                flushed = false;
                break;
        }
        return flushed;
    }

    /**
     * Chip type threshold: values at or below it select the short setup.
     */
    final int AMP_LVL5_DATA = 0x40;
    /**
     * Flat register/value pairs, read two entries at a time.
     */
    int[] INIT_AMP = new int[]{
            //register, value;
            0x00, 0x0F,
            0x01, 0xC0,
            0x02, 0x00,
            0x03, 0xC8,
            0x04, 0x00,
            0x05, 0x00,
            0x06, 0x00,
            0x07, 0x01,

            //END
            0xFF, 0xFF,};
}
