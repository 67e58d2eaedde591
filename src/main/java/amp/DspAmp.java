/*
 * Probes an amplifier chip in the constructor. configure then picks a variant from the sound
 * module id, applySettings reads the chip's type register and writes either a short four-register
 * setup or the full regTable, and setMute toggles register 2 according to the last type read. None
 * of these steps does anything until probing has succeeded.
 */
package amp;

import android.util.Log;

import com.valdetra.ipc.IModuleCallback;
import util.I2c;

import module.sound.DataSound;
import module.sound.HandlerSound;

public class DspAmp extends AmpDevice {
    /**
     * Static, so a success from any earlier instance carries over; it stays -1 until two probe
     * writes succeed.
     */
    public static int ampDetected = -1;
    public int dspType = 0;
    /**
     * Type values above 64 take the full-table path and report 1; values of 64 or below use the
     * short setup and report 2.
     */
    public final int threshold = 64;
    public DspAmp(I2c link, int level) {
        super(link, level);
        int count = 0;
        // Makes up to three writes of 0x0F to register 0; the second positive result sets
        // ampDetected to 2 and ends the probe early.
        for(int index = 0; index < 3; index++){
            int bytes = writeReg(0x00 , 0x0F);
            if(bytes > 0){
                count++;
            }
            if(count >= 2){
                ampDetected = 2;
                return;
            }
        }
    }
    @Override
    public boolean handleMessage(int messageId, IModuleCallback callback){
        if(messageId == 87){
            if(ampType >= 0) {
                sendCommand(callback, messageId, ampType > threshold ? 1 : 2);
                return true;
            }
            // Message 87 is always claimed, but a reply goes out only after applySettings has read
            // a type.
            return true;
        }
        return false;
    }
    @Override
    public void applySettings(){
        if(ampDetected < 0){
            return;
        }
        int ampType_ = 0x00;
        int regCount = regTable.length/2;
        int reg3Value = 0x48;
        int mask = -56;
        int ampType = -1;
        // Both variants end with mask equal to reg3Value: 0x48 normally, or -56 (low byte 0xC8,
        // the table's register 3 value) when dspType is 2.
        if(dspType == 2){
            reg3Value = -56;
        }
        else{
            mask = 0x48;
        }
        // Reads one byte from register 0x17; listeners are told only when it differs from the
        // stored type.
        if((ampType_ = readReg(0x17, 0x01)) != this.ampType){
            this.ampType = ampType_;
            HandlerSound.update(87, ampType_ > 64 ? 1 : 2);
        }
        int regIndex = 0;
        Log.e("amp", " ampType : " + ampType_);
        if(ampType_ <= threshold){
            writeReg(0,  0x0F);
            writeReg(1,  0);
            writeReg(2,  mask);
            ampType = writeReg(3,  0x01);
        }
        else{
            regCount = regTable.length/2;
            ampType = 0;
            for(int index= 0; index < regCount; index++){
                regIndex = index * 2;
                // a 255/255 pair marks the end of the table
                if(regTable[regIndex] == 255 &&
                        regTable[regIndex + 1] == 255){
                    continue;
                }
                // Register 3 takes reg3Value instead of its table entry, and the loop stops at the
                // first negative write result.
                ampType = writeReg(regTable[regIndex] ,
                        regTable[regIndex] == 3 ? reg3Value : regTable[regIndex+1]);
                if(ampType < 0){
                    break;
                }
            }
        }
        // The local ampType holds the last write result, so a failed write logs -1.
        Log.e("amp", "ampType : " + (ampType < 0 ? -1 : ampType_));
    }
    @Override
    public void configure(){
        if(ampDetected < 0){
            return;
        }
        // setMute and applySettings read dspType, so configure must run before them for the
        // variant to match the module.
        if(DataSound.sModuleId == 16){
            dspType = 2;
        }
        else {
            dspType = 0;
        }
        writeReg(0x03,  0xC8);
        writeReg(0x04,  0x00);
        writeReg(0x07,  0x00);
    }


    @Override
    public void setMute(boolean mute) {
        int mask = 0x48;
        if(dspType == 2){
            mask  = -56;
        }
        if(ampType < 0){
            return;
        }
        if(ampType <= threshold){
            if(mute){
                writeReg(2, mask);
            }
            else{
                // Unmuting sets bits 1 and 2 on top of the mask, e.g. 0x48 | 0x06 = 0x4E.
                writeReg(2, mask | 0x06);
            }
        }
        else {
            if(mute){
                writeReg(2,  0x00);
            }
            else{
                writeReg(2,  0x18);
            }
        }
        Log.e("amp", "digitalAmp ampType : " + ampType + " dspType: " + dspType + " hasAmp: " + ampDetected +  " mute: " + mute);
    }
    /**
     * Register/value pairs in write order, ended by a 255/255 pair that applySettings skips.
     */
    public int[] regTable = {
            0x00 , 0x0F,
            0x01, 0xC0,
            0x02, 0x00,
            0x03, 0xC8,
            0x04, 0x00,
            0x05, 0x00,
            0x06, 0x00,
            0x07, 0x01,
            255 , 255,
    };
}
