/*
 * Drives a video-input chip over I2C for the ImageDevice2 framework. flushParams replays a fixed
 * register sequence, including a 256-byte table at 0x8C00–0x8CFF, and stores the outcome with
 * setLoaded, which setup later returns. checkSignal is polled: it reads the signal bit, reads the
 * frame size when the signal state changes, and sends a new size to HandlerMain under message 173
 * only after it has held for one more poll. When debug() is true, I2C is bypassed: reads return 1,
 * writes report success, and openVideo takes its size from system properties. closeVideo clears
 * all size state and publishes the cleared size before the superclass closes.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;

import com.valdetra.jni.ToolsJni;

import java.util.Arrays;

import module.main.HandlerMain;

import util.I2c;
import util.TimeLock;
import util.Utils;
import util.log.Marker;

public class Chip3587 extends ImageDevice2 {
    static final String TAG = "Chip3587";
    final boolean DEBUG = true;
    /**
     * The size checkSignal last compared against and later publishes; -1 in both fields means no
     * video is reported.
     */
    Size videoSize = new Size(-1, -1);
    Size outputVideoCfg = new Size(-1, -1);
    /**
     * The size measured from the chip, or taken from properties in debug mode; -1 whenever there
     * is no valid signal. checkSignal copies it into videoSize when the two differ.
     */
    int videoWidth = -1;
    int videoHeight = -1;

    /**
     * Receives one 0/1 sample per checkSignal call; its push result decides hasSignal and its
     * isChanged result decides whether the size registers are read on that call.
     */
    Marker mSignalMarker = new Marker(0, 4);
    /**
     * Rate-limits the CHECK SIGNAL log in checkSignal; it is reset each time it opens, so the log
     * line repeats at most once per unlock(200) interval.
     */
    TimeLock logLock = new TimeLock();
    /**
     * Set when videoSize takes a new value and cleared one call later when the update is sent, or
     * by closeVideo; it links two consecutive checkSignal calls.
     */
    boolean delayUpdate = false;

    public Chip3587(int index, I2c i2c, int slave, Handler handle) {
        // The first argument 0x10 is passed unchanged to ImageDevice2, together with the caller's
        // index, bus, slave address and handler.
        super(0x10, index, i2c, slave, handle);
    }

    @Override
    public int getImageChannel(int type) {
        // Looks up the channel for an image type in mVideoChannels. Types that defChannel did not
        // map fall back to channel 0; for example, type 12 gives 2 and type 5 gives 0.
        return mVideoChannels.get(type, 0);
    }

    @Override
    boolean flushNtscPal(int ntcsPal) {
        // Reports success without touching the chip; the argument is ignored.
        return true;
    }

    @Override
    boolean setup() {
        // On hardware, marks the device as reset and returns the loaded flag that flushParams
        // stores through setLoaded, so setup reports false until a flushParams run has stored
        // true. In debug mode it returns true without changing state.
        if (!debug()) {
            setReseted(true);
            return loaded;
        }
        return true;
    }

    @Override
    public void reset() {
        // Skipped entirely in debug mode. Otherwise the superclass reset runs first, then the
        // native reset command for this chipId, with a log line before and after the native call.
        if (!debug()) {
            super.reset();
            Log.e(TAG, "==============================>> RESET  Waiting onUEvent START 1 chipid : " + chipId);
            ToolsJni.cmd_33_reset_videoIc(chipId);
            Log.e(TAG, "==============================>> RESET Waiting onUEvent END 1 chipid : " + chipId);
        }
    }

    @Override
    public synchronized void openVideo(int imgType) {
        // super.openVideo runs first, so the comparison below sees imagType as the superclass left
        // it. A new type is stored only when the current id is not the reverse one; in that case
        // imagType keeps its old value.
        super.openVideo(imgType);
        if (super.imagType != imgType) {
            if (!currentIsReverseId()) {
                if (debug()) {
                    // Only debug mode sets a size here, from the properties, with a default of
                    // 1280x720. On hardware the size comes from checkSignal reading the chip.
                    videoWidth = Utils.getPropForInt("sys.c8918.w", 1280);
                    videoHeight = Utils.getPropForInt("sys.c8918.h", 720);
                }
                super.imagType = imgType;
            }
        }
    }

    @Override
    public void closeVideo() {
        // Clears the measured size, the published size, the marker and the pending update, so the
        // next checkSignal starts from no signal and must see a change again before it reads the
        // size.
        videoHeight = -1;
        videoWidth = -1;
        videoSize.width = -1;
        videoSize.height = -1;
        mSignalMarker.clear();
        delayUpdate = false;
        Log.e(TAG, "==============================>> 03 update "
                + videoSize + " chipid : " + chipId);
        // Both fields are -1 at this point, so the packed size sent under message 173 is the
        // cleared size. This runs before super.closeVideo.
        HandlerMain.update(173, pack(videoSize.width, videoSize.width));
        super.closeVideo();
    }

    @Override
    int checkSignal() {
        // Bit 4 of register 0x8520 is the raw signal flag; for example, 0x15 >> 4 & 1 = 1.
        // A failed read (-1) counts as no signal.
        int value = debug() ? 1 : (Math.max(i2c_read_8bit(0x8520), 0) >> 4) & 0x01;
        // hasSignal is true only when the Marker's push returns 1, so a single raw sample does not
        // flip it directly.
        boolean hasSignal = mSignalMarker.push(value == 1 ? 1 : 0) == 1;
        boolean videoIs = hasSignal;
        // The size registers are read only on hardware and only on a call where the marker reports
        // a change, so a steady state costs a single I2C read per call.
        if (!debug() && mSignalMarker.isChanged()) {
            if (hasSignal) {
                // Width comes from registers 0x8583/0x8582 and height from 0x8589/0x8588, each
                // pair passed to Utils.make16Int as the high part and then the low part.
                int wh = i2c_read_8bit(0x8583);
                int wl = i2c_read_8bit(0x8582);
                int width = Utils.make16Int(wh, wl);

                int hh = i2c_read_8bit(0x8589);
                int hl = i2c_read_8bit(0x8588);
                int height = Utils.make16Int(hh, hl);
                // A size of 100 or less in either dimension counts as no video, so the block below
                // clears the measured size even though the signal bit was set.
                videoIs = width > 100 && height > 100;

                if (videoIs) {
                    if (videoHeight != height || width != videoWidth) {
                        videoHeight = height;
                        videoWidth = width;
                    }
                }
            }
            // Reached on a change to no signal or to an implausible size; the -1 values then make
            // the comparison below publish a cleared size two calls later.
            if (!videoIs) {
                videoHeight = -1;
                videoWidth = -1;
            }
        }
        // Logs the state at most once per lock interval, no matter how often checkSignal is
        // polled.
        if (logLock.unlock(200)) {
            logLock.reset();
            Log.e(TAG, "  CHECK SIGNAL :"
                    + " imagType :  " + imagType
                    + " last "
                    + " imagFormat :  " + imagFormat
                    + "  hasSignal  : " + hasSignal
                    + " mSignalMarker: " + mSignalMarker
                    + " chipid : " + chipId
            );
        }
        // Two-step publish. On call N the new size is copied into videoSize, delayUpdate is set,
        // and imagFormat becomes 14, or -1 if either dimension is -1. If call N+1 sees the same
        // size, the else branch sends it. If the size changed again at N+1, this branch runs again
        // and the wait restarts. For example, 1280x720 first seen at N is sent at N+1.
        if (!(videoSize.width == videoWidth && videoSize.height == videoHeight)) {
            videoSize.width = videoWidth;
            videoSize.height = videoHeight;
            delayUpdate = true;
            imagFormat = videoWidth != -1 && videoHeight != -1 ? 14 : -1;
        } else if (delayUpdate) {
            // the new size is reported once it has stayed stable for one more check
            delayUpdate = false;
            Log.e(TAG, "==============================>> 00 SET "
                    + videoSize
                    + " videoWidth : " + videoWidth
                    + " videoHeight : " + videoHeight
                    + " chipid : " + chipId);
            HandlerMain.update(173, pack(videoSize.width, videoSize.height));
        }

        // On calls where the marker did not change, this equals hasSignal. The width/height test
        // affects only the call on which the change was seen.
        return videoIs ? 1 : 0;
    }

    @Override
    void flushParams() {
        boolean result = true;
        {
            // The block has no branches, so every call replays the whole sequence in this order.
            // s720x480 follows the same order and differs only in the values of registers 0x20,
            // 0x04 and 0x06, a few table bytes, 0x14C/0x150, the 0x210–0x234 group and 0x500.
            i2c_write_16bit(0x02, 0xF00);
            i2c_write_16bit(0x02, 0x000);
            // 16-bit writes send the low byte first. For example, 0x3063 goes out as 63 30 after
            // the two address bytes 00 20.
            i2c_write_16bit(0x20, 0x3063);
            i2c_write_16bit(0x22, 0x203);
            i2c_write_16bit(0x22, 0x213);
            i2c_write_16bit(0x16, 0x073F);
            i2c_write_8bit(0x8502, 0xFF);
            i2c_write_8bit(0x850B, 0x1F);
            i2c_write_16bit(0x14, 0x073F);
            i2c_write_8bit(0x8512, 0xFE);
            i2c_write_8bit(0x851B, 0x1D);
            i2c_write_8bit(0x8532, 0x80);
            i2c_write_8bit(0x8536, 0x40);
            i2c_write_8bit(0x853F, 0x0A);
            i2c_write_8bit(0x8537, 0x02);
            i2c_write_8bit(0x8543, 0x32);
            i2c_write_8bit(0x8544, 0x10);
            i2c_write_8bit(0x8545, 0x31);
            i2c_write_8bit(0x8546, 0x2D);
            i2c_write_8bit(0x85D1, 0x01);
            i2c_write_8bit(0x8560, 0x24);
            i2c_write_8bit(0x8563, 0x11);
            i2c_write_8bit(0x8564, 0x0F);
            i2c_write_8bit(0x8531, 0x01);
            i2c_write_8bit(0x8532, 0x80);
            i2c_write_8bit(0x8540, 0x8C);
            i2c_write_8bit(0x8541, 0x0A);
            i2c_write_8bit(0x8630, 0xB0);
            i2c_write_8bit(0x8631, 0x1E);
            i2c_write_8bit(0x8632, 0x04);
            i2c_write_8bit(0x8670, 0x01);
            i2c_write_8bit(0x8600, 0x00);
            i2c_write_8bit(0x8602, 0xF3);
            i2c_write_8bit(0x8603, 0x02);
            i2c_write_8bit(0x8604, 0x0C);
            i2c_write_8bit(0x8606, 0x05);
            i2c_write_8bit(0x8607, 0x00);
            i2c_write_8bit(0x8620, 0x22);
            i2c_write_8bit(0x8640, 0x01);
            i2c_write_8bit(0x8641, 0x65);
            i2c_write_8bit(0x8642, 0x07);
            i2c_write_8bit(0x8652, 0x02);
            i2c_write_8bit(0x85AA, 0x50);
            i2c_write_8bit(0x85AF, 0xC6);
            i2c_write_8bit(0x85AB, 0x00);
            i2c_write_8bit(0x8665, 0x10);
            i2c_write_8bit(0x8709, 0xFF);
            i2c_write_8bit(0x870B, 0x2C);
            i2c_write_8bit(0x870C, 0x53);
            i2c_write_8bit(0x870D, 0x01);
            i2c_write_8bit(0x870E, 0x30);
            i2c_write_8bit(0x9007, 0x10);
            i2c_write_8bit(0x85C7, 0x01);
            i2c_write_8bit(0x85CA, 0x00);
            i2c_write_8bit(0x85CB, 0x01);
            // EDID data
            i2c_write_8bit(0x8C00, 0x00);
            i2c_write_8bit(0x8C01, 0xFF);
            i2c_write_8bit(0x8C02, 0xFF);
            i2c_write_8bit(0x8C03, 0xFF);
            i2c_write_8bit(0x8C04, 0xFF);
            i2c_write_8bit(0x8C05, 0xFF);
            i2c_write_8bit(0x8C06, 0xFF);
            i2c_write_8bit(0x8C07, 0x00);
            i2c_write_8bit(0x8C08, 0x52);
            i2c_write_8bit(0x8C09, 0x62);
            i2c_write_8bit(0x8C0A, 0x88);
            i2c_write_8bit(0x8C0B, 0x88);
            i2c_write_8bit(0x8C0C, 0x00);
            i2c_write_8bit(0x8C0D, 0x88);
            i2c_write_8bit(0x8C0E, 0x88);
            i2c_write_8bit(0x8C0F, 0x88);
            i2c_write_8bit(0x8C10, 0x1C);
            i2c_write_8bit(0x8C11, 0x15);
            i2c_write_8bit(0x8C12, 0x01);
            i2c_write_8bit(0x8C13, 0x03);
            i2c_write_8bit(0x8C14, 0x80);
            i2c_write_8bit(0x8C15, 0x00);
            i2c_write_8bit(0x8C16, 0x00);
            i2c_write_8bit(0x8C17, 0x78);
            i2c_write_8bit(0x8C18, 0x0A);
            i2c_write_8bit(0x8C19, 0x0D);
            i2c_write_8bit(0x8C1A, 0xC9);
            i2c_write_8bit(0x8C1B, 0xA0);
            i2c_write_8bit(0x8C1C, 0x57);
            i2c_write_8bit(0x8C1D, 0x47);
            i2c_write_8bit(0x8C1E, 0x98);
            i2c_write_8bit(0x8C1F, 0x27);
            i2c_write_8bit(0x8C20, 0x12);
            i2c_write_8bit(0x8C21, 0x48);
            i2c_write_8bit(0x8C22, 0x4C);
            i2c_write_8bit(0x8C23, 0x00);
            i2c_write_8bit(0x8C24, 0x00);
            i2c_write_8bit(0x8C25, 0x00);
            i2c_write_8bit(0x8C26, 0x01);
            i2c_write_8bit(0x8C27, 0x01);
            i2c_write_8bit(0x8C28, 0x01);
            i2c_write_8bit(0x8C29, 0x01);
            i2c_write_8bit(0x8C2A, 0x01);
            i2c_write_8bit(0x8C2B, 0x01);
            i2c_write_8bit(0x8C2C, 0x01);
            i2c_write_8bit(0x8C2D, 0x01);
            i2c_write_8bit(0x8C2E, 0x01);
            i2c_write_8bit(0x8C2F, 0x01);
            i2c_write_8bit(0x8C30, 0x01);
            i2c_write_8bit(0x8C31, 0x01);
            i2c_write_8bit(0x8C32, 0x01);
            i2c_write_8bit(0x8C33, 0x01);
            i2c_write_8bit(0x8C34, 0x01);
            i2c_write_8bit(0x8C35, 0x01);
            i2c_write_8bit(0x8C36, 0x02);
            i2c_write_8bit(0x8C37, 0x3A);
            i2c_write_8bit(0x8C38, 0x80);
            i2c_write_8bit(0x8C39, 0x18);
            i2c_write_8bit(0x8C3A, 0x71);
            i2c_write_8bit(0x8C3B, 0x38);
            i2c_write_8bit(0x8C3C, 0x2D);
            i2c_write_8bit(0x8C3D, 0x40);
            i2c_write_8bit(0x8C3E, 0x58);
            i2c_write_8bit(0x8C3F, 0x2C);
            i2c_write_8bit(0x8C40, 0x45);
            i2c_write_8bit(0x8C41, 0x00);
            i2c_write_8bit(0x8C42, 0xC0);
            i2c_write_8bit(0x8C43, 0x6C);
            i2c_write_8bit(0x8C44, 0x00);
            i2c_write_8bit(0x8C45, 0x00);
            i2c_write_8bit(0x8C46, 0x00);
            i2c_write_8bit(0x8C47, 0x1E);
            i2c_write_8bit(0x8C48, 0x01);
            i2c_write_8bit(0x8C49, 0x1D);
            i2c_write_8bit(0x8C4A, 0x00);
            i2c_write_8bit(0x8C4B, 0x72);
            i2c_write_8bit(0x8C4C, 0x51);
            i2c_write_8bit(0x8C4D, 0xD0);
            i2c_write_8bit(0x8C4E, 0x1E);
            i2c_write_8bit(0x8C4F, 0x20);
            i2c_write_8bit(0x8C50, 0x6E);
            i2c_write_8bit(0x8C51, 0x28);
            i2c_write_8bit(0x8C52, 0x55);
            i2c_write_8bit(0x8C53, 0x00);
            i2c_write_8bit(0x8C54, 0xC0);
            i2c_write_8bit(0x8C55, 0x6C);
            i2c_write_8bit(0x8C56, 0x00);
            i2c_write_8bit(0x8C57, 0x00);
            i2c_write_8bit(0x8C58, 0x00);
            i2c_write_8bit(0x8C59, 0x1E);
            i2c_write_8bit(0x8C5A, 0x00);
            i2c_write_8bit(0x8C5B, 0x00);
            i2c_write_8bit(0x8C5C, 0x00);
            i2c_write_8bit(0x8C5D, 0xFC);
            i2c_write_8bit(0x8C5E, 0x00);
            i2c_write_8bit(0x8C5F, 0x54);
            i2c_write_8bit(0x8C60, 0x6F);
            i2c_write_8bit(0x8C61, 0x73);
            i2c_write_8bit(0x8C62, 0x68);
            i2c_write_8bit(0x8C63, 0x69);
            i2c_write_8bit(0x8C64, 0x62);
            i2c_write_8bit(0x8C65, 0x61);
            i2c_write_8bit(0x8C66, 0x2D);
            i2c_write_8bit(0x8C67, 0x48);
            i2c_write_8bit(0x8C68, 0x32);
            i2c_write_8bit(0x8C69, 0x43);
            i2c_write_8bit(0x8C6A, 0x0A);
            i2c_write_8bit(0x8C6B, 0x20);
            i2c_write_8bit(0x8C6C, 0x00);
            i2c_write_8bit(0x8C6D, 0x00);
            i2c_write_8bit(0x8C6E, 0x00);
            i2c_write_8bit(0x8C6F, 0xFD);
            i2c_write_8bit(0x8C70, 0x00);
            i2c_write_8bit(0x8C71, 0x14);
            i2c_write_8bit(0x8C72, 0x78);
            i2c_write_8bit(0x8C73, 0x01);
            i2c_write_8bit(0x8C74, 0xFF);
            i2c_write_8bit(0x8C75, 0x10);
            i2c_write_8bit(0x8C76, 0x00);
            i2c_write_8bit(0x8C77, 0x0A);
            i2c_write_8bit(0x8C78, 0x20);
            i2c_write_8bit(0x8C79, 0x20);
            i2c_write_8bit(0x8C7A, 0x20);
            i2c_write_8bit(0x8C7B, 0x20);
            i2c_write_8bit(0x8C7C, 0x20);
            i2c_write_8bit(0x8C7D, 0x20);
            i2c_write_8bit(0x8C7E, 0x01);
            i2c_write_8bit(0x8C7F, 0x8B);
            i2c_write_8bit(0x8C80, 0x02);
            i2c_write_8bit(0x8C81, 0x03);
            i2c_write_8bit(0x8C82, 0x1A);
            i2c_write_8bit(0x8C83, 0x76);
            i2c_write_8bit(0x8C84, 0x47);
            i2c_write_8bit(0x8C85, 0x90);
            i2c_write_8bit(0x8C86, 0x84);
            i2c_write_8bit(0x8C87, 0xA2);
            i2c_write_8bit(0x8C88, 0x82);
            i2c_write_8bit(0x8C89, 0x93);
            i2c_write_8bit(0x8C8A, 0x9F);
            i2c_write_8bit(0x8C8B, 0x20);
            i2c_write_8bit(0x8C8C, 0x23);
            i2c_write_8bit(0x8C8D, 0x09);
            i2c_write_8bit(0x8C8E, 0x07);
            i2c_write_8bit(0x8C8F, 0x01);
            i2c_write_8bit(0x8C90, 0x83);
            i2c_write_8bit(0x8C91, 0x01);
            i2c_write_8bit(0x8C92, 0x00);
            i2c_write_8bit(0x8C93, 0x00);
            i2c_write_8bit(0x8C94, 0x65);
            i2c_write_8bit(0x8C95, 0x03);
            i2c_write_8bit(0x8C96, 0x0C);
            i2c_write_8bit(0x8C97, 0x00);
            i2c_write_8bit(0x8C98, 0x10);
            i2c_write_8bit(0x8C99, 0x00);
            i2c_write_8bit(0x8C9A, 0x01);
            i2c_write_8bit(0x8C9B, 0x1D);
            i2c_write_8bit(0x8C9C, 0x80);
            i2c_write_8bit(0x8C9D, 0x18);
            i2c_write_8bit(0x8C9E, 0x71);
            i2c_write_8bit(0x8C9F, 0x38);
            i2c_write_8bit(0x8CA0, 0x2D);
            i2c_write_8bit(0x8CA1, 0x40);
            i2c_write_8bit(0x8CA2, 0x58);
            i2c_write_8bit(0x8CA3, 0x2C);
            i2c_write_8bit(0x8CA4, 0x45);
            i2c_write_8bit(0x8CA5, 0x00);
            i2c_write_8bit(0x8CA6, 0xC0);
            i2c_write_8bit(0x8CA7, 0x6C);
            i2c_write_8bit(0x8CA8, 0x00);
            i2c_write_8bit(0x8CA9, 0x00);
            i2c_write_8bit(0x8CAA, 0x00);
            i2c_write_8bit(0x8CAB, 0x1E);
            i2c_write_8bit(0x8CAC, 0x8C);
            i2c_write_8bit(0x8CAD, 0x0A);
            i2c_write_8bit(0x8CAE, 0xD0);
            i2c_write_8bit(0x8CAF, 0x8A);
            i2c_write_8bit(0x8CB0, 0x20);
            i2c_write_8bit(0x8CB1, 0xE0);
            i2c_write_8bit(0x8CB2, 0x2D);
            i2c_write_8bit(0x8CB3, 0x10);
            i2c_write_8bit(0x8CB4, 0x10);
            i2c_write_8bit(0x8CB5, 0x3E);
            i2c_write_8bit(0x8CB6, 0x96);
            i2c_write_8bit(0x8CB7, 0x00);
            i2c_write_8bit(0x8CB8, 0xC0);
            i2c_write_8bit(0x8CB9, 0x6C);
            i2c_write_8bit(0x8CBA, 0x00);
            i2c_write_8bit(0x8CBB, 0x00);
            i2c_write_8bit(0x8CBC, 0x00);
            i2c_write_8bit(0x8CBD, 0x18);
            i2c_write_8bit(0x8CBE, 0x01);
            i2c_write_8bit(0x8CBF, 0x1D);
            i2c_write_8bit(0x8CC0, 0x00);
            i2c_write_8bit(0x8CC1, 0xBC);
            i2c_write_8bit(0x8CC2, 0x52);
            i2c_write_8bit(0x8CC3, 0xD0);
            i2c_write_8bit(0x8CC4, 0x1E);
            i2c_write_8bit(0x8CC5, 0x20);
            i2c_write_8bit(0x8CC6, 0xB8);
            i2c_write_8bit(0x8CC7, 0x28);
            i2c_write_8bit(0x8CC8, 0x55);
            i2c_write_8bit(0x8CC9, 0x40);
            i2c_write_8bit(0x8CCA, 0xC0);
            i2c_write_8bit(0x8CCB, 0x6C);
            i2c_write_8bit(0x8CCC, 0x00);
            i2c_write_8bit(0x8CCD, 0x00);
            i2c_write_8bit(0x8CCE, 0x00);
            i2c_write_8bit(0x8CCF, 0x1E);
            i2c_write_8bit(0x8CD0, 0x02);
            i2c_write_8bit(0x8CD1, 0x3A);
            i2c_write_8bit(0x8CD2, 0x80);
            i2c_write_8bit(0x8CD3, 0xD0);
            i2c_write_8bit(0x8CD4, 0x72);
            i2c_write_8bit(0x8CD5, 0x38);
            i2c_write_8bit(0x8CD6, 0x2D);
            i2c_write_8bit(0x8CD7, 0x40);
            i2c_write_8bit(0x8CD8, 0x10);
            i2c_write_8bit(0x8CD9, 0x2C);
            i2c_write_8bit(0x8CDA, 0x45);
            i2c_write_8bit(0x8CDB, 0x80);
            i2c_write_8bit(0x8CDC, 0xC0);
            i2c_write_8bit(0x8CDD, 0x6C);
            i2c_write_8bit(0x8CDE, 0x00);
            i2c_write_8bit(0x8CDF, 0x00);
            i2c_write_8bit(0x8CE0, 0x00);
            i2c_write_8bit(0x8CE1, 0x1E);
            i2c_write_8bit(0x8CE2, 0x00);
            i2c_write_8bit(0x8CE3, 0x00);
            i2c_write_8bit(0x8CE4, 0x00);
            i2c_write_8bit(0x8CE5, 0x00);
            i2c_write_8bit(0x8CE6, 0x00);
            i2c_write_8bit(0x8CE7, 0x00);
            i2c_write_8bit(0x8CE8, 0x00);
            i2c_write_8bit(0x8CE9, 0x00);
            i2c_write_8bit(0x8CEA, 0x00);
            i2c_write_8bit(0x8CEB, 0x00);
            i2c_write_8bit(0x8CEC, 0x00);
            i2c_write_8bit(0x8CED, 0x00);
            i2c_write_8bit(0x8CEE, 0x00);
            i2c_write_8bit(0x8CEF, 0x00);
            i2c_write_8bit(0x8CF0, 0x00);
            i2c_write_8bit(0x8CF1, 0x00);
            i2c_write_8bit(0x8CF2, 0x00);
            i2c_write_8bit(0x8CF3, 0x00);
            i2c_write_8bit(0x8CF4, 0x00);
            i2c_write_8bit(0x8CF5, 0x00);
            i2c_write_8bit(0x8CF6, 0x00);
            i2c_write_8bit(0x8CF7, 0x00);
            i2c_write_8bit(0x8CF8, 0x00);
            i2c_write_8bit(0x8CF9, 0x00);
            i2c_write_8bit(0x8CFA, 0x00);
            i2c_write_8bit(0x8CFB, 0x00);
            i2c_write_8bit(0x8CFC, 0x00);
            i2c_write_8bit(0x8CFD, 0x00);
            i2c_write_8bit(0x8CFE, 0x00);
            // Last table byte. It is the only byte of the upper 128 that differs from s720x480
            // apart from 0x8C83 and 0x8C86–0x8C8A.
            i2c_write_8bit(0x8CFF, 0x43);
            // The results are discarded; these reads only issue bus transactions and log the
            // values.
            i2c_read_8bit(0x8520);
            i2c_read_8bit(0x8520);
            i2c_read_8bit(0x8520);
            // This stretch toggles 0x16 between 0x53F and 0x73F and pulses 0x02. It also rewrites
            // 0x8502, 0x850B and 0x14 with the same values as at the start of the sequence.
            i2c_write_16bit(0x16, 0x53F);
            i2c_write_16bit(0x02, 0x001);
            i2c_write_16bit(0x02, 0x000);
            i2c_read_16bit(0x14);
            i2c_read_8bit(0x8502);
            i2c_read_8bit(0x850B);
            i2c_read_8bit(0x8520);
            i2c_write_16bit(0x16, 0x73F);
            i2c_write_8bit(0x8502, 0xFF);
            i2c_write_8bit(0x850B, 0x1F);
            i2c_write_16bit(0x14, 0x73F);
            i2c_write_16bit(0x16, 0x53F);
            i2c_write_8bit(0x854A, 0x01);
            i2c_write_16bit(0x02, 0x000);
            i2c_read_16bit(0x14);
            i2c_read_8bit(0x8502);
            i2c_read_8bit(0x850B);
            i2c_read_8bit(0x8520);
            i2c_write_16bit(0x16, 0x73F);
            i2c_write_8bit(0x8502, 0xFF);
            i2c_write_8bit(0x850B, 0x1F);
            i2c_write_16bit(0x14, 0x73F);
            // Among these reads are 0x8582/0x8583 and 0x8588/0x8589, the pairs checkSignal
            // combines into width and height. Here the values are only logged.
            i2c_read_8bit(0x852E);
            i2c_read_8bit(0x852F);
            i2c_read_8bit(0x858A);
            i2c_read_8bit(0x858B);
            i2c_read_8bit(0x8582);
            i2c_read_8bit(0x8583);
            i2c_read_8bit(0x858C);
            i2c_read_8bit(0x858D);
            i2c_read_8bit(0x8588);
            i2c_read_8bit(0x8589);
            i2c_read_8bit(0x8528);
            i2c_read_8bit(0x8522);
            i2c_read_8bit(0x8525);
            i2c_read_8bit(0x8526);
            // Register 0x04 is written 0xEDC here and 0xEDC with the two low bits set (0xEDF) as
            // the last step of the sequence.
            i2c_write_16bit(0x04, 0xEDC);
            i2c_write_16bit(0x02, 0x200);
            i2c_write_16bit(0x02, 0x000);
            i2c_write_16bit(0x02, 0x001);
            i2c_write_16bit(0x20, 0x3063);
            i2c_write_16bit(0x22, 0x203);
            i2c_write_16bit(0x22, 0x213);
            i2c_write_16bit(0x02, 0x000);
            i2c_write_8bit(0x8573, 0xC1);
            i2c_write_8bit(0x8574, 0x08);
            i2c_write_8bit(0x8576, 0xA0);
            // s720x480 writes 0x03C here, half of this 0x078.
            i2c_write_16bit(0x06, 0x078);
            // 32-bit writes send four data bytes, low byte first, after a two-byte address. For
            // example, 0x00001770 to 0x00210 goes out as address 02 10 and data 70 17 00 00.
            i2c_write_32bit(0x00140, 0x00000000);
            i2c_write_32bit(0x00144, 0x00000000);
            i2c_write_32bit(0x00148, 0x00000000);
            i2c_write_32bit(0x0014C, 0x00000000);
            i2c_write_32bit(0x00150, 0x00000000);
            // This group from 0x210 to 0x234 holds different values in s720x480; for example,
            // 0x210 is 0x1770 (6000) here and 0x0FA0 (4000) there.
            i2c_write_32bit(0x00210, 0x00001770);
            i2c_write_32bit(0x00214, 0x00000004);
            i2c_write_32bit(0x00218, 0x00001E03);
            i2c_write_32bit(0x0021C, 0x00000001);
            i2c_write_32bit(0x00220, 0x00000405);
            i2c_write_32bit(0x00224, 0x00004E20);
            i2c_write_32bit(0x00228, 0x0000000A);
            i2c_write_32bit(0x0022C, 0x00000003);
            i2c_write_32bit(0x00230, 0x00000005);
            i2c_write_32bit(0x00234, 0x0000001F);
            i2c_write_32bit(0x00238, 0x00000000);
            i2c_write_32bit(0x00204, 0x00000001);
            i2c_write_32bit(0x00518, 0x00000001);
            // s720x480 writes 0xA3008083 here; the values differ only in the lowest byte.
            i2c_write_32bit(0x00500, 0xA3008087);
            i2c_write_8bit(0x8502, 0xFF);
            i2c_write_8bit(0x8503, 0x7F);
            i2c_write_8bit(0x8504, 0xFF);
            i2c_write_8bit(0x8505, 0xFF);
            i2c_write_8bit(0x8506, 0xFF);
            i2c_write_8bit(0x850B, 0x1F);
            i2c_write_16bit(0x14, 0x73F);
            i2c_write_16bit(0x16, 0x53F);
            i2c_write_16bit(0x04, 0xEDF);
        }
        // result is logged and passed to setLoaded; setup returns that flag on hardware.
        Log.e(TAG, "==============================>> flushParams() result : " + result + " chipid : " + chipId);
        setLoaded(result);
    }

    /**
     * In debug mode, returns true without touching the bus. Otherwise it sends the register
     * address as two bytes, high first (0x8C5D becomes 8C 5D), then one data byte. It returns true
     * only when the write status is above 0, and a null or invalid bus leaves the status at -1,
     * giving false. Every hardware-mode attempt is logged, including ones that never reach the
     * bus.
     */
    private boolean i2c_write_8bit(int addr, int data) {
        boolean result = debug();
        if (!result) {
            int[] bs = {(addr >> 8) & 0xFF, addr & 0xFF};
            int stat = -1;
            if (i2c != null && !i2cInvalid) {
                stat = i2c.write(slave, bs, new int[]{data});
            }
            Log.e(TAG, String.format("WRITE [%02X  - ", slave) + Arrays.toString(Utils.ints2Hex(bs)) + " - " + String.format("%02X", data) + "]  result : " + stat + " chipid : " + chipId);
            result = stat > 0;
        }
        return result;
    }

    /**
     * Address bytes are high first and data bytes low first. For example, register 0x16 with
     * 0x073F sends 00 16 and then 3F 07. Return value and logging follow i2c_write_8bit.
     */
    private boolean i2c_write_16bit(int addr, int data) {
        boolean result = debug();
        if (!result) {
            int[] bs = {(addr >> 8) & 0xFF, addr & 0xFF};
            int[] ds = {data & 0xFF, (data >> 8) & 0xFF};
            int stat = -1;
            if (i2c != null && !i2cInvalid) {
                stat = i2c.write(slave, bs, ds);
            }
            Log.e(TAG, String.format("WRITE [%02X  - ", slave) + Arrays.toString(Utils.ints2Hex(bs)) + " - " + Arrays.toString(Utils.ints2Hex(ds)) + "]  result : " + stat + " chipid : " + chipId);

            result = stat > 0;
        }
        return result;
    }

    /**
     * Only the low 16 bits of the address are sent, so 0x00500 goes out as 05 00 and bits above 16
     * would be lost. The data is split into four bytes, lowest first: 0xA3008087 becomes 87 80 00
     * A3.
     */
    private boolean i2c_write_32bit(int addr, int data) {
        boolean result = debug();
        if (!result) {
            int[] bs = {(addr >> 8) & 0xFF, addr & 0xFF};
            int[] ds = {(data) & 0x000000FF, (data >> 8) & 0x000000FF, (data >> 16) & 0x000000FF, (data >> 24) & 0x000000FF};
            int stat = -1;
            if (i2c != null && !i2cInvalid) {
                stat = i2c.write(slave, bs, ds);
            }
            Log.e(TAG, String.format("WRITE [%02X  - ", slave) + Arrays.toString(Utils.ints2Hex(bs)) + " - " + Arrays.toString(Utils.ints2Hex(ds)) + "]  result : " + stat + " chipid : " + chipId);
            result = stat > 0;
        }
        return result;
    }

    /**
     * In debug mode, always returns 1. On hardware it returns the first reply byte as 0–255, or -1
     * when the bus is null or invalid or the reply is null or empty. The log masks the value to a
     * byte, so a failed read logs as FF while the caller receives -1.
     */
    private int i2c_read_8bit(int regAddr) {
        if (!debug()) {
            synchronized (i2c) {
                if (i2c != null && !i2cInvalid) {
                    int[] addrs = {(regAddr >> 8) & 0xFF, regAddr & 0xFF};
                    // The two address bytes are sent high first, as in the write helpers.
                    int[] value = i2c.read(1, slave, false, addrs);
                    int _value = value == null || value.length == 0 ? -1 : ((value[0]) & 0xFF);
                    Log.e(TAG, String.format("READ [%02X  - %04X] -- value : %02X", slave, regAddr, _value & 0xFF) + "  " + " i2c: " + i2c);
                    return _value;
                }
                return -1;
            }
        }
        return 1;
    }

    /**
     * Uses the same read request as i2c_read_8bit. A one-byte reply is returned as is, and a
     * two-byte reply is combined low byte first, so {0x3F, 0x07} gives 0x073F. Empty or failed
     * replies and an unusable bus give -1, and debug mode gives 1. Unlike the 8-bit read, nothing
     * is logged.
     */
    private int i2c_read_16bit(int regAddr) {
        if (!debug()) {
            synchronized (i2c) {
                if (i2c != null && !i2cInvalid) {
                    int[] addrs = {(regAddr >> 8) & 0xFF, regAddr & 0xFF};
                    int[] value = i2c.read(1, slave, false, addrs);
                    int _value = value == null || value.length <= 0 ? -1 : (value.length == 1 ? (value[0] & 0xFF)
                            : ((value[0] & 0xFF) | (value[1] << 8 & 0xFF00)));
                    return _value;
                }
                return -1;
            }
        }
        return 1;
    }

    @Override
    void defChannel() {
        // Maps image types 0, 11, 12, 13 and 14 to channels 0 to 4, which getImageChannel reads
        // back. Any other type falls back to channel 0 there.
        setImageChannel(0, 0);
        setImageChannel(11, 1);
        setImageChannel(12, 2);
        setImageChannel(13, 3);
        setImageChannel(14, 4);
    }

    /**
     * Replays the same register order as flushParams with a second set of values. Unlike
     * flushParams, it neither logs a result nor calls setLoaded, so the loaded flag that setup
     * reports is unchanged by it.
     */
    private void s720x480() {
        i2c_write_16bit(0x02, 0xF00);
        i2c_write_16bit(0x02, 0x000);
        // 0x3057 here, against 0x3063 in flushParams; the same pair of values is written again
        // near the end of each sequence.
        i2c_write_16bit(0x20, 0x3057);
        i2c_write_16bit(0x22, 0x203);
        i2c_write_16bit(0x22, 0x213);

        i2c_write_16bit(0x16, 0x073F);
        i2c_write_8bit(0x8502, 0xFF);
        i2c_write_8bit(0x850B, 0x1F);
        i2c_write_16bit(0x14, 0x073F);
        i2c_write_8bit(0x8512, 0xFE);
        i2c_write_8bit(0x851B, 0x1D);
        i2c_write_8bit(0x8532, 0x80);
        i2c_write_8bit(0x8536, 0x40);
        i2c_write_8bit(0x853F, 0x0A);
        i2c_write_8bit(0x8537, 0x02);
        i2c_write_8bit(0x8543, 0x32);
        i2c_write_8bit(0x8544, 0x10);
        i2c_write_8bit(0x8545, 0x31);
        i2c_write_8bit(0x8546, 0x2D);
        i2c_write_8bit(0x8531, 0x01);
        i2c_write_8bit(0x8532, 0x80);
        i2c_write_8bit(0x8540, 0x8C);
        i2c_write_8bit(0x8541, 0x0A);
        i2c_write_8bit(0x8630, 0xB0);
        i2c_write_8bit(0x8631, 0x1E);
        i2c_write_8bit(0x8632, 0x04);
        i2c_write_8bit(0x8670, 0x01);
        i2c_write_8bit(0x8600, 0x00);
        i2c_write_8bit(0x8602, 0xF3);
        i2c_write_8bit(0x8603, 0x02);
        i2c_write_8bit(0x8604, 0x0C);
        i2c_write_8bit(0x8606, 0x05);
        i2c_write_8bit(0x8607, 0x00);
        i2c_write_8bit(0x8620, 0x22);
        i2c_write_8bit(0x8640, 0x01);
        i2c_write_8bit(0x8641, 0x65);
        i2c_write_8bit(0x8642, 0x07);
        i2c_write_8bit(0x8652, 0x02);
        i2c_write_8bit(0x85AA, 0x50);
        i2c_write_8bit(0x85AF, 0xC6);
        i2c_write_8bit(0x85AB, 0x00);
        i2c_write_8bit(0x8665, 0x10);
        i2c_write_8bit(0x8709, 0xFF);
        i2c_write_8bit(0x870B, 0x2C);
        i2c_write_8bit(0x870C, 0x53);
        i2c_write_8bit(0x870D, 0x01);
        i2c_write_8bit(0x870E, 0x30);
        i2c_write_8bit(0x9007, 0x10);
        i2c_write_8bit(0x85C7, 0x01);
        i2c_write_8bit(0x85CA, 0x00);
        i2c_write_8bit(0x85CB, 0x01);

        // EDID data
        i2c_write_8bit(0x8C00, 0x00);
        i2c_write_8bit(0x8C01, 0xFF);
        i2c_write_8bit(0x8C02, 0xFF);
        i2c_write_8bit(0x8C03, 0xFF);
        i2c_write_8bit(0x8C04, 0xFF);
        i2c_write_8bit(0x8C05, 0xFF);
        i2c_write_8bit(0x8C06, 0xFF);
        i2c_write_8bit(0x8C07, 0x00);
        i2c_write_8bit(0x8C08, 0x52);
        i2c_write_8bit(0x8C09, 0x62);
        i2c_write_8bit(0x8C0A, 0x88);
        i2c_write_8bit(0x8C0B, 0x88);
        i2c_write_8bit(0x8C0C, 0x00);
        i2c_write_8bit(0x8C0D, 0x88);
        i2c_write_8bit(0x8C0E, 0x88);
        i2c_write_8bit(0x8C0F, 0x88);
        i2c_write_8bit(0x8C10, 0x1C);
        i2c_write_8bit(0x8C11, 0x15);
        i2c_write_8bit(0x8C12, 0x01);
        i2c_write_8bit(0x8C13, 0x03);
        i2c_write_8bit(0x8C14, 0x80);
        i2c_write_8bit(0x8C15, 0x00);
        i2c_write_8bit(0x8C16, 0x00);
        i2c_write_8bit(0x8C17, 0x78);
        i2c_write_8bit(0x8C18, 0x0A);
        i2c_write_8bit(0x8C19, 0x0D);
        i2c_write_8bit(0x8C1A, 0xC9);
        i2c_write_8bit(0x8C1B, 0xA0);
        i2c_write_8bit(0x8C1C, 0x57);
        i2c_write_8bit(0x8C1D, 0x47);
        i2c_write_8bit(0x8C1E, 0x98);
        i2c_write_8bit(0x8C1F, 0x27);
        i2c_write_8bit(0x8C20, 0x12);
        i2c_write_8bit(0x8C21, 0x48);
        i2c_write_8bit(0x8C22, 0x4C);
        i2c_write_8bit(0x8C23, 0x00);
        i2c_write_8bit(0x8C24, 0x00);
        i2c_write_8bit(0x8C25, 0x00);
        i2c_write_8bit(0x8C26, 0x01);
        i2c_write_8bit(0x8C27, 0x01);
        i2c_write_8bit(0x8C28, 0x01);
        i2c_write_8bit(0x8C29, 0x01);
        i2c_write_8bit(0x8C2A, 0x01);
        i2c_write_8bit(0x8C2B, 0x01);
        i2c_write_8bit(0x8C2C, 0x01);
        i2c_write_8bit(0x8C2D, 0x01);
        i2c_write_8bit(0x8C2E, 0x01);
        i2c_write_8bit(0x8C2F, 0x01);
        i2c_write_8bit(0x8C30, 0x01);
        i2c_write_8bit(0x8C31, 0x01);
        i2c_write_8bit(0x8C32, 0x01);
        i2c_write_8bit(0x8C33, 0x01);
        i2c_write_8bit(0x8C34, 0x01);
        i2c_write_8bit(0x8C35, 0x01);
        i2c_write_8bit(0x8C36, 0x02);
        i2c_write_8bit(0x8C37, 0x3A);
        i2c_write_8bit(0x8C38, 0x80);
        i2c_write_8bit(0x8C39, 0x18);
        i2c_write_8bit(0x8C3A, 0x71);
        i2c_write_8bit(0x8C3B, 0x38);
        i2c_write_8bit(0x8C3C, 0x2D);
        i2c_write_8bit(0x8C3D, 0x40);
        i2c_write_8bit(0x8C3E, 0x58);
        i2c_write_8bit(0x8C3F, 0x2C);
        i2c_write_8bit(0x8C40, 0x45);
        i2c_write_8bit(0x8C41, 0x00);
        i2c_write_8bit(0x8C42, 0xC0);
        i2c_write_8bit(0x8C43, 0x6C);
        i2c_write_8bit(0x8C44, 0x00);
        i2c_write_8bit(0x8C45, 0x00);
        i2c_write_8bit(0x8C46, 0x00);
        i2c_write_8bit(0x8C47, 0x1E);
        i2c_write_8bit(0x8C48, 0x01);
        i2c_write_8bit(0x8C49, 0x1D);
        i2c_write_8bit(0x8C4A, 0x00);
        i2c_write_8bit(0x8C4B, 0x72);
        i2c_write_8bit(0x8C4C, 0x51);
        i2c_write_8bit(0x8C4D, 0xD0);
        i2c_write_8bit(0x8C4E, 0x1E);
        i2c_write_8bit(0x8C4F, 0x20);
        i2c_write_8bit(0x8C50, 0x6E);
        i2c_write_8bit(0x8C51, 0x28);
        i2c_write_8bit(0x8C52, 0x55);
        i2c_write_8bit(0x8C53, 0x00);
        i2c_write_8bit(0x8C54, 0xC0);
        i2c_write_8bit(0x8C55, 0x6C);
        i2c_write_8bit(0x8C56, 0x00);
        i2c_write_8bit(0x8C57, 0x00);
        i2c_write_8bit(0x8C58, 0x00);
        i2c_write_8bit(0x8C59, 0x1E);
        i2c_write_8bit(0x8C5A, 0x00);
        i2c_write_8bit(0x8C5B, 0x00);
        i2c_write_8bit(0x8C5C, 0x00);
        i2c_write_8bit(0x8C5D, 0xFC);
        i2c_write_8bit(0x8C5E, 0x00);
        i2c_write_8bit(0x8C5F, 0x54);
        i2c_write_8bit(0x8C60, 0x6F);
        i2c_write_8bit(0x8C61, 0x73);
        i2c_write_8bit(0x8C62, 0x68);
        i2c_write_8bit(0x8C63, 0x69);
        i2c_write_8bit(0x8C64, 0x62);
        i2c_write_8bit(0x8C65, 0x61);
        i2c_write_8bit(0x8C66, 0x2D);
        i2c_write_8bit(0x8C67, 0x48);
        i2c_write_8bit(0x8C68, 0x32);
        i2c_write_8bit(0x8C69, 0x43);
        i2c_write_8bit(0x8C6A, 0x0A);
        i2c_write_8bit(0x8C6B, 0x20);
        i2c_write_8bit(0x8C6C, 0x00);
        i2c_write_8bit(0x8C6D, 0x00);
        i2c_write_8bit(0x8C6E, 0x00);
        i2c_write_8bit(0x8C6F, 0xFD);
        i2c_write_8bit(0x8C70, 0x00);
        i2c_write_8bit(0x8C71, 0x14);
        i2c_write_8bit(0x8C72, 0x78);
        i2c_write_8bit(0x8C73, 0x01);
        i2c_write_8bit(0x8C74, 0xFF);
        i2c_write_8bit(0x8C75, 0x10);
        i2c_write_8bit(0x8C76, 0x00);
        i2c_write_8bit(0x8C77, 0x0A);
        i2c_write_8bit(0x8C78, 0x20);
        i2c_write_8bit(0x8C79, 0x20);
        i2c_write_8bit(0x8C7A, 0x20);
        i2c_write_8bit(0x8C7B, 0x20);
        i2c_write_8bit(0x8C7C, 0x20);
        i2c_write_8bit(0x8C7D, 0x20);
        i2c_write_8bit(0x8C7E, 0x01);
        i2c_write_8bit(0x8C7F, 0x8B);
        i2c_write_8bit(0x8C80, 0x02);
        i2c_write_8bit(0x8C81, 0x03);
        i2c_write_8bit(0x8C82, 0x1A);
        i2c_write_8bit(0x8C83, 0x71);
        i2c_write_8bit(0x8C84, 0x47);
        i2c_write_8bit(0x8C85, 0x90);
        i2c_write_8bit(0x8C86, 0x04);
        i2c_write_8bit(0x8C87, 0x22);
        i2c_write_8bit(0x8C88, 0x02);
        i2c_write_8bit(0x8C89, 0x13);
        i2c_write_8bit(0x8C8A, 0x1F);
        i2c_write_8bit(0x8C8B, 0x20);
        i2c_write_8bit(0x8C8C, 0x23);
        i2c_write_8bit(0x8C8D, 0x09);
        i2c_write_8bit(0x8C8E, 0x07);
        i2c_write_8bit(0x8C8F, 0x01);
        i2c_write_8bit(0x8C90, 0x83);
        i2c_write_8bit(0x8C91, 0x01);
        i2c_write_8bit(0x8C92, 0x00);
        i2c_write_8bit(0x8C93, 0x00);
        i2c_write_8bit(0x8C94, 0x65);
        i2c_write_8bit(0x8C95, 0x03);
        i2c_write_8bit(0x8C96, 0x0C);
        i2c_write_8bit(0x8C97, 0x00);
        i2c_write_8bit(0x8C98, 0x10);
        i2c_write_8bit(0x8C99, 0x00);
        i2c_write_8bit(0x8C9A, 0x01);
        i2c_write_8bit(0x8C9B, 0x1D);
        i2c_write_8bit(0x8C9C, 0x80);
        i2c_write_8bit(0x8C9D, 0x18);
        i2c_write_8bit(0x8C9E, 0x71);
        i2c_write_8bit(0x8C9F, 0x38);
        i2c_write_8bit(0x8CA0, 0x2D);
        i2c_write_8bit(0x8CA1, 0x40);
        i2c_write_8bit(0x8CA2, 0x58);
        i2c_write_8bit(0x8CA3, 0x2C);
        i2c_write_8bit(0x8CA4, 0x45);
        i2c_write_8bit(0x8CA5, 0x00);
        i2c_write_8bit(0x8CA6, 0xC0);
        i2c_write_8bit(0x8CA7, 0x6C);
        i2c_write_8bit(0x8CA8, 0x00);
        i2c_write_8bit(0x8CA9, 0x00);
        i2c_write_8bit(0x8CAA, 0x00);
        i2c_write_8bit(0x8CAB, 0x1E);
        i2c_write_8bit(0x8CAC, 0x8C);
        i2c_write_8bit(0x8CAD, 0x0A);
        i2c_write_8bit(0x8CAE, 0xD0);
        i2c_write_8bit(0x8CAF, 0x8A);
        i2c_write_8bit(0x8CB0, 0x20);
        i2c_write_8bit(0x8CB1, 0xE0);
        i2c_write_8bit(0x8CB2, 0x2D);
        i2c_write_8bit(0x8CB3, 0x10);
        i2c_write_8bit(0x8CB4, 0x10);
        i2c_write_8bit(0x8CB5, 0x3E);
        i2c_write_8bit(0x8CB6, 0x96);
        i2c_write_8bit(0x8CB7, 0x00);
        i2c_write_8bit(0x8CB8, 0xC0);
        i2c_write_8bit(0x8CB9, 0x6C);
        i2c_write_8bit(0x8CBA, 0x00);
        i2c_write_8bit(0x8CBB, 0x00);
        i2c_write_8bit(0x8CBC, 0x00);
        i2c_write_8bit(0x8CBD, 0x18);
        i2c_write_8bit(0x8CBE, 0x01);
        i2c_write_8bit(0x8CBF, 0x1D);
        i2c_write_8bit(0x8CC0, 0x00);
        i2c_write_8bit(0x8CC1, 0xBC);
        i2c_write_8bit(0x8CC2, 0x52);
        i2c_write_8bit(0x8CC3, 0xD0);
        i2c_write_8bit(0x8CC4, 0x1E);
        i2c_write_8bit(0x8CC5, 0x20);
        i2c_write_8bit(0x8CC6, 0xB8);
        i2c_write_8bit(0x8CC7, 0x28);
        i2c_write_8bit(0x8CC8, 0x55);
        i2c_write_8bit(0x8CC9, 0x40);
        i2c_write_8bit(0x8CCA, 0xC0);
        i2c_write_8bit(0x8CCB, 0x6C);
        i2c_write_8bit(0x8CCC, 0x00);
        i2c_write_8bit(0x8CCD, 0x00);
        i2c_write_8bit(0x8CCE, 0x00);
        i2c_write_8bit(0x8CCF, 0x1E);
        i2c_write_8bit(0x8CD0, 0x02);
        i2c_write_8bit(0x8CD1, 0x3A);
        i2c_write_8bit(0x8CD2, 0x80);
        i2c_write_8bit(0x8CD3, 0xD0);
        i2c_write_8bit(0x8CD4, 0x72);
        i2c_write_8bit(0x8CD5, 0x38);
        i2c_write_8bit(0x8CD6, 0x2D);
        i2c_write_8bit(0x8CD7, 0x40);
        i2c_write_8bit(0x8CD8, 0x10);
        i2c_write_8bit(0x8CD9, 0x2C);
        i2c_write_8bit(0x8CDA, 0x45);
        i2c_write_8bit(0x8CDB, 0x80);
        i2c_write_8bit(0x8CDC, 0xC0);
        i2c_write_8bit(0x8CDD, 0x6C);
        i2c_write_8bit(0x8CDE, 0x00);
        i2c_write_8bit(0x8CDF, 0x00);
        i2c_write_8bit(0x8CE0, 0x00);
        i2c_write_8bit(0x8CE1, 0x1E);
        i2c_write_8bit(0x8CE2, 0x00);
        i2c_write_8bit(0x8CE3, 0x00);
        i2c_write_8bit(0x8CE4, 0x00);
        i2c_write_8bit(0x8CE5, 0x00);
        i2c_write_8bit(0x8CE6, 0x00);
        i2c_write_8bit(0x8CE7, 0x00);
        i2c_write_8bit(0x8CE8, 0x00);
        i2c_write_8bit(0x8CE9, 0x00);
        i2c_write_8bit(0x8CEA, 0x00);
        i2c_write_8bit(0x8CEB, 0x00);
        i2c_write_8bit(0x8CEC, 0x00);
        i2c_write_8bit(0x8CED, 0x00);
        i2c_write_8bit(0x8CEE, 0x00);
        i2c_write_8bit(0x8CEF, 0x00);
        i2c_write_8bit(0x8CF0, 0x00);
        i2c_write_8bit(0x8CF1, 0x00);
        i2c_write_8bit(0x8CF2, 0x00);
        i2c_write_8bit(0x8CF3, 0x00);
        i2c_write_8bit(0x8CF4, 0x00);
        i2c_write_8bit(0x8CF5, 0x00);
        i2c_write_8bit(0x8CF6, 0x00);
        i2c_write_8bit(0x8CF7, 0x00);
        i2c_write_8bit(0x8CF8, 0x00);
        i2c_write_8bit(0x8CF9, 0x00);
        i2c_write_8bit(0x8CFA, 0x00);
        i2c_write_8bit(0x8CFB, 0x00);
        i2c_write_8bit(0x8CFC, 0x00);
        i2c_write_8bit(0x8CFD, 0x00);
        i2c_write_8bit(0x8CFE, 0x00);
        i2c_write_8bit(0x8CFF, 0xC8);
        // The same discarded status reads and 0x16/0x02 toggling as in flushParams follow here
        // unchanged.
        i2c_read_8bit(0x8520);
        i2c_read_8bit(0x8520);
        i2c_read_8bit(0x8520);
        i2c_write_16bit(0x16, 0x53F);
        i2c_write_16bit(0x02, 0x001);
        i2c_write_16bit(0x02, 0x000);
        i2c_read_16bit(0x14);
        i2c_read_8bit(0x8502);
        i2c_read_8bit(0x850B);
        i2c_read_8bit(0x8520);
        i2c_write_16bit(0x16, 0x73F);
        i2c_write_8bit(0x8502, 0xFF);
        i2c_write_8bit(0x850B, 0x1F);
        i2c_write_16bit(0x14, 0x73F);
        i2c_write_16bit(0x16, 0x53F);
        i2c_write_8bit(0x854A, 0x01);
        i2c_write_16bit(0x02, 0x000);
        i2c_read_16bit(0x14);
        i2c_read_8bit(0x8502);
        i2c_read_8bit(0x850B);
        i2c_read_8bit(0x8520);
        i2c_write_16bit(0x16, 0x73F);
        i2c_write_8bit(0x8502, 0xFF);
        i2c_write_8bit(0x850B, 0x1F);
        i2c_write_16bit(0x14, 0x73F);
        i2c_read_8bit(0x852E);
        i2c_read_8bit(0x852F);
        i2c_read_8bit(0x858A);
        i2c_read_8bit(0x858B);
        i2c_read_8bit(0x8582);
        i2c_read_8bit(0x8583);
        i2c_read_8bit(0x858C);
        i2c_read_8bit(0x858D);
        i2c_read_8bit(0x8588);
        i2c_read_8bit(0x8589);
        i2c_read_8bit(0x8528);
        i2c_read_8bit(0x8522);
        i2c_read_8bit(0x8525);
        i2c_read_8bit(0x8526);
        // 0xCD4 here, against 0xEDC in flushParams; as there, the sequence ends by writing this
        // value with its two low bits set.
        i2c_write_16bit(0x04, 0xCD4);
        i2c_write_16bit(0x02, 0x200);
        i2c_write_16bit(0x02, 0x000);
        i2c_write_16bit(0x02, 0x001);
        i2c_write_16bit(0x20, 0x3057);
        i2c_write_16bit(0x22, 0x203);
        i2c_write_16bit(0x22, 0x213);
        i2c_write_16bit(0x02, 0x000);
        i2c_write_8bit(0x8573, 0xC1);
        i2c_write_8bit(0x8574, 0x08);
        i2c_write_8bit(0x8576, 0xA0);
        // 0x03C, half of the 0x078 written at this step in flushParams.
        i2c_write_16bit(0x06, 0x03C);
        i2c_write_32bit(0x00140, 0x00000000);
        i2c_write_32bit(0x00144, 0x00000000);
        i2c_write_32bit(0x00148, 0x00000000);
        // 0x14C and 0x150 are set to 1 here, while flushParams writes 0 to both.
        i2c_write_32bit(0x0014C, 0x00000001);
        i2c_write_32bit(0x00150, 0x00000001);
        // Values in 0x210–0x234 differ from flushParams; for example, 0x224 is 0x3A98 (15000) here
        // and 0x4E20 (20000) there, and 0x234 is 0x07 here and 0x1F there.
        i2c_write_32bit(0x00210, 0x00000FA0);
        i2c_write_32bit(0x00214, 0x00000012);
        i2c_write_32bit(0x00218, 0x00001503);
        i2c_write_32bit(0x0021C, 0x00000001);
        i2c_write_32bit(0x00220, 0x00005003);
        i2c_write_32bit(0x00224, 0x00003A98);
        i2c_write_32bit(0x00228, 0x00000008);
        i2c_write_32bit(0x0022C, 0x00000002);
        i2c_write_32bit(0x00230, 0x00000005);
        i2c_write_32bit(0x00234, 0x00000007);
        i2c_write_32bit(0x00238, 0x00000000);
        i2c_write_32bit(0x00204, 0x00000001);
        i2c_write_32bit(0x00518, 0x00000001);
        // Differs from the flushParams value 0xA3008087 only in the lowest byte.
        i2c_write_32bit(0x00500, 0xA3008083);
        i2c_write_8bit(0x8502, 0xFF);
        i2c_write_8bit(0x8503, 0x7F);
        i2c_write_8bit(0x8504, 0xFF);
        i2c_write_8bit(0x8505, 0xFF);
        i2c_write_8bit(0x8506, 0xFF);
        i2c_write_8bit(0x850B, 0x1F);
        i2c_write_16bit(0x14, 0x73F);
        i2c_write_16bit(0x16, 0x53F);
        // Final write of 0x04 with 0xCD7, which is 0xCD4 with the two low bits set, matching how
        // flushParams closes with 0xEDF after 0xEDC.
        i2c_write_16bit(0x04, 0xCD7);
    }
}
