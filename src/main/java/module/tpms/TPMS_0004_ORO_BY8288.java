/*
 * Drives a TPMS device whose frames use a three-byte header, a length byte and an additive
 * checksum. onReceive buffers incoming chunks, finds frames that begin AA A1 41, checks the byte
 * sum and passes the command byte and parameters to dispatchFrame. dispatchFrame routes command 98
 * to parseSettings, 99 to parseFullStatus and 102 to parseShortStatus. These parsers store
 * per-tire values in the five-slot arrays or in shared DataTpms.DATA entries and notify
 * DataTpms.MCLS listeners, and parseFullStatus can bring the tire activity forward through
 * checkTirePackage. cmd builds outgoing frames with sendFrame, and register replays stored values
 * to a new listener.
 */
package module.tpms;

import dev.DataDev;
import android.os.RemoteException;

import app.ToolkitApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.JumpPage;
import util.IReceiver;
import util.TimeLock;
import util.ModuleCallbackList;

public class TPMS_0004_ORO_BY8288 extends TpmsBase implements IReceiver {
    /**
     * Reset by dispatchFrame on every verified frame.
     */
    public TimeLock sync = new TimeLock();
    public final byte[] buffer = new byte[1024];
    /**
     * Count of valid bytes in buffer. After each onReceive the unconsumed tail starts at index 0.
     */
    public int writeIndex = 0;
    /**
     * Next index the header scan checks.
     */
    public int frameStart = 0;
    /**
     * 0 when no frame is pending. Otherwise it is the checksum index of an incomplete frame that
     * starts at buffer[0].
     */
    public int frameEnd = 0;
    /**
     * Per-tire arrays with five slots. Status frames fill slots 1 to 4 through their selector
     * byte, a selector of 0 may name any slot below 5 in the next byte, and register replays only
     * slots 1 to 4.
     */
    public final int[] rawValues = new int[5];
    public final int[] auxValues = new int[5];
    public final int[] offsets = new int[5];
    public final int[] states = new int[5];
    public final int[] bitsFour = new int[5];
    public final int[] bitsThree = new int[5];
    public final int[] bitsTwo = new int[5];
    public final int[] lowBits = new int[5];
    public final int[] highBits = new int[5];
    
    @Override
    public void in() {
        try {
            // Command 8 writes a bare command 17 frame on entry. The link state in DATA[18] is set
            // to 1 at once rather than after a reply.
            cmd(8, null, null, null);
            DataTpms.DATA[18] = 1;
            ModuleCallbackList.update(DataTpms.MCLS, 18, DataTpms.DATA[18]);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void out() {
        // Only the receiver is cleared, since in() registers no tick that would need removing.
        DataDev.SERIAL_THREAD_TPMS.setReceiver(null);
    }

    /**
     * offset points at the command byte, and typeForDispatch counts that byte plus the parameters
     * before the checksum, so a reply with one parameter arrives with 2. Replies of at most two
     * bytes are handled by testing their single parameter byte.
     */
    public final void dispatchFrame(byte[] data, int offset, int typeForDispatch) {
        this.sync.reset();
        switch (data[offset]) {
            case (byte) 98:
                // A short 98 reply whose parameter is 0xAA triggers cmd 1, which sends a 98, 0
                // frame.
                if (typeForDispatch > 2) {
                    parseSettings(offset + 1, typeForDispatch - 1);
                } else if ((this.buffer[offset + 1] & 255) == 170) {
                    try {
                        cmd(1, null, null, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return;
            case (byte) 99:
                // Command 99 is parsed whatever its length. The count passed on excludes the
                // command byte.
                parseFullStatus(offset + 1, typeForDispatch - 1);
                return;
            case (byte) 102:
                // A short 102 reply with parameter 0xFF clears DATA[15], the flag that
                // parseShortStatus sets to 1.
                if (typeForDispatch > 2) {
                    parseShortStatus(offset + 1, typeForDispatch - 1);
                } else if ((this.buffer[offset + 1] & 255) == 255) {
                    int[] iArr = DataTpms.DATA;
                    iArr[15] = 0;
                    ModuleCallbackList.update(DataTpms.MCLS, 15, iArr[15]);
                }
                return;
            default:
                return;
        }
    }

    /**
     * The frame is AA 41 A1, length, command, parameters and a sum checksum. The length counts all
     * of it, so a frame with no parameters has length 6. The receive scan matches the header bytes
     * in the order AA A1 41.
     */
    public final void sendFrame(int commandID, int... params) {
        final int length = 5 + params.length + 1;
        byte[] frame = new byte[length];
        frame[0] = -86;
        frame[1] = 65;
        frame[2] = -95;
        frame[3] = (byte) (length & 255); // length
        frame[4] = (byte) (commandID & 255);

        for (int i = 0; i < params.length; i++) {
            // Only the low 8 bits of each parameter are sent.
            frame[5 + i] = (byte) params[i];
        }

        // Checksum: sum of all bytes except last
        frame[length - 1] = 0;
        // The compound += casts back to byte, so the sum wraps mod 256. For example, sendFrame(17)
        // gives AA+41+A1+06+11 = 1A3, stored as A3.
        for (int i = 0; i < length - 1; i++) {
            frame[length - 1] += frame[i];
        }

        DataDev.SERIAL_TPMS.write(frame);
    }
    
    /**
     * offset is the first parameter byte, which acts as a selector, and typeForDispatch here
     * counts the parameters.
     */
    public void parseFullStatus(int offset, int typeForDispatch) {
        int index;
        byte[] bArr = this.buffer;
        switch (bArr[offset] & 255) {
            case 0: {
                // Selector 0 carries the slot in the next byte, so every field sits one byte later
                // than for selectors 1 to 4, and the slot is bounds-checked. This case is parsed
                // only when more than two parameter bytes are present.
                if (typeForDispatch != 2 && typeForDispatch > 2) {
                    index = bArr[offset + 1] & 255;
                    if (index >= this.rawValues.length) {
                        break;
                    }
                    // 24-bit big-endian value, sent under code 5: bytes 01 86 A0 give 100000.
                    this.rawValues[index] = (bArr[offset + 4] & 255) | ((bArr[offset + 3] & 255) << 8) | ((bArr[offset + 2] & 255) << 16);
                    ModuleCallbackList.update(DataTpms.MCLS, 5, index, this.rawValues[index]);
                    // 10-bit value made from the low two bits of one byte and all of the next,
                    // sent under code 6: bytes 03 E8 give 1000.
                    this.auxValues[index] = (this.buffer[offset + 6] & 255) | ((this.buffer[offset + 5] & 3) << 8);
                    ModuleCallbackList.update(DataTpms.MCLS, 6, index, this.auxValues[index]);
                    // Stored with 50 subtracted, so a raw 70 gives 20; sent under code 7.
                    this.offsets[index] = (this.buffer[offset + 7] & 255) - 50;
                    ModuleCallbackList.update(DataTpms.MCLS, 7, index, this.offsets[index]);
                    // The status byte is split into bit 7 (code 8), bit 6 (code 13), bits 4, 3 and
                    // 2 (codes 9 to 11) and bits 0-1 (code 12). Each one is sent on every frame,
                    // changed or not.
                    this.states[index] = (this.buffer[offset + 8] >> 7) & 1;
                    ModuleCallbackList.update(DataTpms.MCLS, 8, index, this.states[index]);
                    this.highBits[index] = (this.buffer[offset + 8] >> 6) & 1;
                    ModuleCallbackList.update(DataTpms.MCLS, 13, index, this.highBits[index]);
                    this.bitsFour[index] = (this.buffer[offset + 8] >> 4) & 1;
                    ModuleCallbackList.update(DataTpms.MCLS, 9, index, this.bitsFour[index]);
                    this.bitsThree[index] = (this.buffer[offset + 8] >> 3) & 1;
                    ModuleCallbackList.update(DataTpms.MCLS, 10, index, this.bitsThree[index]);
                    this.bitsTwo[index] = (this.buffer[offset + 8] >> 2) & 1;
                    ModuleCallbackList.update(DataTpms.MCLS, 11, index, this.bitsTwo[index]);
                    this.lowBits[index] = 3 & this.buffer[offset + 8];
                    ModuleCallbackList.update(DataTpms.MCLS, 12, index, this.lowBits[index]);
                    // Bit 6 is not passed on, so it alone never brings the tire activity forward.
                    checkTirePackage((this.buffer[offset + 8] >> 7) & 1, (this.buffer[offset + 8] >> 4) & 1, (this.buffer[offset + 8] >> 3) & 1, (this.buffer[offset + 8] >> 2) & 1, this.buffer[offset + 8] & 3);
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
                // Selectors 1 to 4 are themselves the slot, so every index is below the array size
                // of 5.
                index = bArr[offset] & 255;
                this.rawValues[index] = (bArr[offset + 3] & 255) | ((bArr[offset + 2] & 255) << 8) | ((bArr[offset + 1] & 255) << 16);
                ModuleCallbackList.update(DataTpms.MCLS, 5, index, this.rawValues[index]);
                this.auxValues[index] = (this.buffer[offset + 5] & 255) | ((this.buffer[offset + 4] & 3) << 8);
                ModuleCallbackList.update(DataTpms.MCLS, 6, index, this.auxValues[index]);
                this.offsets[index] = (this.buffer[offset + 6] & 255) - 50;
                ModuleCallbackList.update(DataTpms.MCLS, 7, index, this.offsets[index]);
                this.states[index] = (this.buffer[offset + 7] >> 7) & 1;
                ModuleCallbackList.update(DataTpms.MCLS, 8, index, this.states[index]);
                this.highBits[index] = (this.buffer[offset + 7] >> 6) & 1;
                ModuleCallbackList.update(DataTpms.MCLS, 13, index, this.highBits[index]);
                this.bitsFour[index] = (this.buffer[offset + 7] >> 4) & 1;
                ModuleCallbackList.update(DataTpms.MCLS, 9, index, this.bitsFour[index]);
                this.bitsThree[index] = (this.buffer[offset + 7] >> 3) & 1;
                ModuleCallbackList.update(DataTpms.MCLS, 10, index, this.bitsThree[index]);
                this.bitsTwo[index] = (this.buffer[offset + 7] >> 2) & 1;
                ModuleCallbackList.update(DataTpms.MCLS, 11, index, this.bitsTwo[index]);
                this.lowBits[index] = 3 & this.buffer[offset + 7];
                ModuleCallbackList.update(DataTpms.MCLS, 12, index, this.lowBits[index]);
                // For a status byte of 0x91, bit 7, bit 4 and bits 0-1 are all 1, so
                // checkTirePackage sees a raised flag.
                checkTirePackage((this.buffer[offset + 7] >> 7) & 1, (this.buffer[offset + 7] >> 4) & 1, (this.buffer[offset + 7] >> 3) & 1, (this.buffer[offset + 7] >> 2) & 1, this.buffer[offset + 7] & 3);
                break;
            default:
                break;
        }
    }
    
    /**
     * Uses the same selector scheme as parseFullStatus but carries only the 24-bit value for code
     * 5. Every accepted frame also sets DATA[15] to 1 and reports it under code 15.
     */
    public void parseShortStatus(int offset, int typeForDispatch) {
        int index;
        byte[] bArr = this.buffer;
        switch (bArr[offset] & 255) {
            case 0: {
                if (typeForDispatch != 2 && typeForDispatch > 2) {
                    index = bArr[offset + 1] & 255;
                    if (index >= this.rawValues.length) {
                        break;
                    }
                    this.rawValues[index] = (bArr[offset + 4] & 255) | ((bArr[offset + 3] & 255) << 8) | ((bArr[offset + 2] & 255) << 16);
                    ModuleCallbackList.update(DataTpms.MCLS, 5, index, this.rawValues[index]);
                    DataTpms.DATA[15] = 1;
                    ModuleCallbackList.update(DataTpms.MCLS, 15, DataTpms.DATA[15]);
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
                index = bArr[offset] & 255;
                this.rawValues[index] = (bArr[offset + 3] & 255) | ((bArr[offset + 2] & 255) << 8) | ((bArr[offset + 1] & 255) << 16);
                ModuleCallbackList.update(DataTpms.MCLS, 5, index, this.rawValues[index]);
                DataTpms.DATA[15] = 1;
                ModuleCallbackList.update(DataTpms.MCLS, 15, DataTpms.DATA[15]);
                break;
            default:
                break;
        }
    }
    
    /**
     * The parameter block is selector 0, then four bytes for DATA[2], DATA[3], DATA[19] and
     * DATA[20], six bytes not read here, and a twelfth byte kept raw in DATA[4]. Other selectors
     * are ignored.
     */
    public void parseSettings(int offset, int len) {
        int[] iArr;
        byte[] bArr = this.buffer;
        if (bArr[offset] == 0) {
            iArr = DataTpms.DATA;
            iArr[2] = bArr[offset + 1] & 255;
            iArr[3] = bArr[offset + 2] & 255;
            ModuleCallbackList.update(DataTpms.MCLS, 2, bArr[offset + 1] & 255);
            ModuleCallbackList.update(DataTpms.MCLS, 3, this.buffer[offset + 2] & 255);
            byte[] bArr2 = this.buffer;
            iArr = DataTpms.DATA;
            iArr[19] = bArr2[offset + 3] & 255;
            iArr[20] = bArr2[offset + 4] & 255;
            ModuleCallbackList.update(DataTpms.MCLS, 19, bArr2[offset + 3] & 255);
            ModuleCallbackList.update(DataTpms.MCLS, 20, this.buffer[offset + 4] & 255);
            DataTpms.DATA[4] = this.buffer[offset + 11] & 255;
            // DATA[4] keeps the raw byte while listeners get it minus 50, the same adjustment
            // register applies for code 4.
            ModuleCallbackList.update(DataTpms.MCLS, 4, (this.buffer[offset + 11] & 255) - 50);
        }
    }

    public void checkTirePackage(int bit7, int bit4, int bit3, int bit2, int bits01) {
        // start is true when any of bits 7, 4, 3 or 2 is set, or when bits 0-1 are nonzero.
        boolean start = (bits01 == 1 || bits01 == 2 || bits01 == 3 || bit7 == 1 || bit4 == 1 || bit3 == 1 || bit2 == 1) ? true : false;
        // The activity is launched only when it is not already on top, so repeated status frames
        // do not launch it again.
        if (start && !JumpPage.isAppTop("com.valdetra.tire")) {
            JumpPage.activityByIntentName("com.valdetra.tire");
        }
    }

    @Override
    public void cmd(int id, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // Cases 0, 1 and 4 send commands 99, 98 and 102 with a 0 parameter, the same bytes
        // dispatchFrame uses to route replies.
        switch (id) {
            case 0: sendFrame(99, 0); return;
            case 1: sendFrame(98, 0); return;
            // Selector 1 followed by two caller bytes.
            case 2: sendFrame(98, 1, ints[0], ints[1]); return;
            // Cases 3 and 9 build the twelve-parameter block that parseSettings reads: selector 0,
            // two byte pairs, six zeros and a last byte. Case 3 repeats the stored DATA[2] and
            // DATA[3] in both pairs and takes the last byte from ints[0], while case 9 sends fixed
            // values. Either way the frame is 18 bytes long.
            case 3: sendFrame(98, 0, DataTpms.DATA[2], DataTpms.DATA[3], DataTpms.DATA[2], DataTpms.DATA[3], 0, 0, 0, 0, 0, 0, ints[0]); return;
            case 4: sendFrame(102, 0); return;
            case 5: sendFrame(102, ints[0]); return;
            case 6: sendFrame(102); return;
            // Stores the value in DataTpms.mTpmsWarnning and writes nothing to the device.
            case 7: if (intsOk(ints, 1)) DataTpms.mTpmsWarnning = ints[0]; return;
            case 8: sendFrame(17); return;
            case 9: sendFrame(98, 0, 32, 18, 32, 18, 0, 0, 0, 0, 0, 0, 120); return;
        }
    }

    @Override
    public void onReceive(byte[] data) {
        int i = 0;
        // A null or empty chunk skips all parsing and falls through to the 100 ms sleep at the
        // end.
        if (data != null && data.length > 0) {
            // Overflow drops everything buffered, including a pending partial frame.
            if (this.writeIndex + data.length > 1024) {
                this.writeIndex = 0;
                this.frameStart = 0;
                this.frameEnd = 0;
            }
            System.arraycopy(data, 0, this.buffer, this.writeIndex, data.length);
            this.writeIndex += data.length;
            // A pending frame begins at index 0 and frameEnd holds its checksum index. Until
            // enough bytes arrive, the method returns with the buffer unchanged.
            if (this.frameEnd != 0) {
                if (this.frameEnd >= this.writeIndex) {
                    return;
                }
                byte checksum = this.buffer[0];
                for (i = 1; i < this.frameEnd; i++) {
                    checksum = (byte) (checksum + this.buffer[i]);
                }
                // On a match the payload starts at index 4, after the header and length. On a
                // mismatch scanning resumes at index 3, past the three header bytes.
                if (checksum == this.buffer[this.frameEnd]) {
                    dispatchFrame(this.buffer, 4, this.frameEnd - 4);
                    this.frameStart = this.frameEnd + 1;
                } else {
                    this.frameStart = 3;
                }
                this.frameEnd = 0;
            }
            while (true) {
                int start = this.frameStart;
                // The scan stops three bytes short of the end so that the header and length bytes
                // at frameStart+1 to frameStart+3 are readable.
                int length = this.writeIndex - 3;
                byte[] bArr = this.buffer;
                if (start >= length) {
                    break;
                }
                if (bArr[this.frameStart] == -86 && this.buffer[this.frameStart + 1] == -95 && this.buffer[this.frameStart + 2] == 65) {
                    // The length counts the whole frame, so the checksum sits at frameStart +
                    // length - 1. For example, frameStart 5 with length 7 puts it at 11.
                    this.frameEnd = this.buffer[this.frameStart + 3] & 255;
                    this.frameEnd += this.frameStart - 1;
                    if (this.frameEnd >= this.writeIndex) {
                        // Kept relative to the frame start so that it stays valid after the tail
                        // is shifted to index 0.
                        this.frameEnd -= this.frameStart;
                        break;
                    }
                    byte checksum = this.buffer[this.frameStart];
                    for (int j = start + 1; j < this.frameEnd; j++) {
                        checksum = (byte) (checksum + this.buffer[j]);
                    }
                    if (checksum == this.buffer[this.frameEnd]) {
                        int payloadStart = this.frameStart + 4;
                        dispatchFrame(this.buffer, payloadStart, this.frameEnd - this.frameStart - 4);
                        // With the loop's frameStart++, the scan resumes right after the checksum.
                        this.frameStart = this.frameEnd;
                    } else {
                        // Together with the loop's increment this skips the three header bytes.
                        this.frameStart += 2;
                    }
                    this.frameEnd = 0;
                }
                this.frameStart++;
            }
            // Consumed bytes are dropped and the rest, including any incomplete frame, is moved to
            // index 0. For example, writeIndex 30 with frameStart 24 leaves 6 bytes.
            if (this.frameStart != 0) {
                this.writeIndex -= this.frameStart;
                if (this.writeIndex != 0) {
                    System.arraycopy(this.buffer, this.frameStart, this.buffer, 0, this.writeIndex);
                }
                this.frameStart = 0;
                return;
            }
            return;
        }
        // Reached only for null or empty input.
        ToolkitApp.threadSleep(100L);
    }
    
    /**
     * Nothing to undo here, since register keeps no per-listener state.
     */
    @Override
    public void unregister(IModuleCallback request, int type) {
    }

    /**
     * The first switch replays shared DATA values, with code 4 reduced by 50 as parseSettings
     * reports it. The second replays the per-tire arrays for slots 1 to 4 only. Codes outside both
     * lists send nothing.
     */
    @Override
    public void register(IModuleCallback request, int type, int mask) {
        switch (type) {
            case 2: ModuleCallbackList.update(request, type, DataTpms.DATA[2]); break;
            case 3: ModuleCallbackList.update(request, type, DataTpms.DATA[3]); break;
            case 4: ModuleCallbackList.update(request, type, DataTpms.DATA[4] - 50); break;
            case 15: ModuleCallbackList.update(request, type, DataTpms.DATA[15]); break;
            case 18: ModuleCallbackList.update(request, type, DataTpms.DATA[18]); break;
            case 19: ModuleCallbackList.update(request, type, DataTpms.DATA[19]); break;
            case 20: ModuleCallbackList.update(request, type, DataTpms.DATA[20]); break;
        }
        switch (type) {
            case 5:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, rawValues[i]);
                break;
            case 6:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, auxValues[i]);
                break;
            case 7:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, offsets[i]);
                break;
            case 8:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, states[i]);
                break;
            case 9:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, bitsFour[i]);
                break;
            case 10:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, bitsThree[i]);
                break;
            case 11:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, bitsTwo[i]);
                break;
            case 12:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, lowBits[i]);
                break;
            case 13:
                for (int i = 1; i < 5; i++) ModuleCallbackList.update(request, type, i, highBits[i]);
                break;
        }
    }

    @Override
    public ModuleObject get(int msgId, int[] ints, float[] floats, String[] strings) {
        // Always null, so this module answers nothing through get.
        return null;
    }
}
