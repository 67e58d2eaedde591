/*
 * Video backend driven through JNI commands: while video is on, a 100 ms tick forwards the chip's
 * mode and signal to HandlerMain, openVideo maps two channel types to app ids, and picture
 * settings are clamped before being written.
 */
package module.video;

import com.valdetra.jni.ToolsJni;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.HandlerMain;

import util.ToolkitMath;

public class Video8288 extends VideoBase {
    
    private Runnable mCheckSignalTick = new Runnable() {
        
        @Override
        public void run() {
            // Values from the JNI calls are forwarded as they are, with no debouncing.
            if(DataVideo.sIsVideoOn) {
                int fotmat = ToolsJni.cmd_25_get_video_mode();
                int signal = ToolsJni.cmd_26_get_video_signal_on();
                HandlerMain.signalNtscPal(fotmat);
                HandlerMain.signalOn(signal);
            }
        }
    };
    @Override
    public void in() {
        HandlerVideo.add100msTick(mCheckSignalTick);
    }
    @Override
    public void out() {
        HandlerVideo.remove100msTick(mCheckSignalTick);
    }
    @Override
    public void openVideo(int type) {
        // Only types 6 and 5 do anything; every other type is ignored.
        if(type==6){
            DataMain.sCmd.appId(5);
        }else if(type==5){
            DataMain.sCmd.appId(14);
        }
    }
    @Override
    public void videoParameters(int videoIn) {
        // Input 1 selects mode 0, other inputs from 0 to 10 select mode 1, and values outside that
        // range change nothing.
        if (videoIn >= 0 && videoIn <=10) {
            if (videoIn == 1) {
                setVideoMode(0x0);
            } else {
                setVideoMode(0x1);
            }
        }
    }
    
    private void setVideoMode(int in_invert) {
        ToolsJni.cmd_22_set_video_mode(in_invert);
    }
    
    @Override
    public void refreshVideoParameters() {
    }
    
    @Override
    public void closeVideo() {
    }
    @Override
    public void videoImageSet(int videoType, int eBrightness, int eSaturation, int eContrast) {
        // Type 1 uses a 0..20 range and two writes, other types 0..12 and one write. Example:
        // brightness 25 becomes 20 for type 1 and 12 otherwise.
        if(videoType==1){
            eBrightness = ToolkitMath.clamp(eBrightness, 0, 20);
            eSaturation = ToolkitMath.clamp(eSaturation, 0, 20);
            eContrast = ToolkitMath.clamp(eContrast, 0, 20);
            ToolkitDev.write8288(0, 0xB0, 0x06, 0, 6);
            ToolkitDev.write8288(0, 0xB1, eBrightness, eSaturation, eContrast);
        }else{
            eBrightness = ToolkitMath.clamp(eBrightness, 0, 12);
            eSaturation = ToolkitMath.clamp(eSaturation, 0, 12);
            eContrast = ToolkitMath.clamp(eContrast, 0, 12);
            ToolkitDev.write8288(0, 0xB0, eBrightness, eSaturation, eContrast);
        }
}
}
