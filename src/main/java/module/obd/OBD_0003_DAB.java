/*
 * Drives a serial device over frames delimited by 0xC0 with 0xDB escapes. cmd records each
 * outgoing request in a 24-entry slot table holding slot id, type, code and record addresses, then
 * writes the escaped bytes to DataDev.SERIAL_OBD. onReceive reassembles incoming frames across
 * calls, checks a two-sum checksum and passes the payload to parseCommand. parseCommand matches
 * replies to slots by id, frees the slot and reports results through HandlerObd.updateDab, using
 * dispatchFrame for record replies. Two channel values are restored from SharedPreferencesHelper
 * keys 1 and 2 in in() and reported as updates 13 and 14.
 */
package module.obd;

import android.os.RemoteException;
import app.ToolkitApp;
import dev.DataDev;
import com.valdetra.ipc.IModuleCallback;
import util.IReceiver;
import util.SharedPreferencesHelper;

public class OBD_0003_DAB extends ObdBase implements IReceiver {
    private static final int BUF_SIZE = 1024;
    /**
     * Raw received bytes kept between calls; rxLength counts the valid ones.
     */
    public final byte[] rxBuffer = new byte[BUF_SIZE];
    /**
     * Holds one unescaped frame. Decoded bytes past index 255 are not stored, and a frame whose
     * payload exceeds 256 bytes fails the length check in onReceive.
     */
    public final byte[] decodeBuffer = new byte[256];
    /**
     * Scratch space that cmd fills with the escaped outgoing frame before copying it into an array
     * of exact size.
     */
    public final byte[] encodeBuffer = new byte[256];
    /**
     * Slot table of pending requests; entries whose frame_id is 0 count as free, and lookups for
     * slot id 0 match them.
     */
    public RegisterNode slots = new RegisterNode();
    public final int minVersion = 1;
    public final int maxVersion = 1;
    public int channelH = 0;
    public int channelI = 0;
    public int rxLength = 0;
    /**
     * Scan position in rxBuffer during onReceive; reset to 0 after each compaction.
     */
    public int readPos = 0;
    /**
     * Index of the last raw byte before a closing delimiter (the checksum, or the 0xDB of its
     * escape); 0 means no closing delimiter was found.
     */
    public int frameEnd = 0;
    /**
     * Set to 1 after a 0xDB and cleared after the byte it escapes; the value is kept across frames
     * and across calls.
     */
    public int escapeState = 0;
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    // ── Start / Stop ───────────────────────────────────────────────────────────

    @Override
    public void in() {
        // Restoring through the setters reports both values at once. Since each value equals what
        // was just read, the setters write nothing back.
        mSph.addTick();
        setChannelH(mSph.get(1, 0));
        setChannelI(mSph.get(2, 0));
    }

    @Override
    public void out() {
        mSph.removeTick();
    }

    /**
     * Parse a decoded frame payload: two bytes of slot id, one byte of frame type, then the body.
     *
     * @param data   decoded byte array
     * @param offset start index of the frame's content
     * @param length length of the decoded payload
     */
    public final void parseCommand(byte[] data, int offset, int length) {
        int end = offset + length;
        // A payload needs two id bytes and a type byte; shorter payloads, or views that fall
        // outside the array, are ignored.
        if (length < 3 || offset < 0 || end > data.length) {
            return;
        }
        int frameType = data[offset + 2] & 0xff;
        switch (frameType) {
            case 0x80: {
                // Big-endian slot id, e.g. bytes 0x01 0x02 give 258.
                int slotId = (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
                int slotCode = lookupSlotCode(slotId);
                // The code is read before the slot is freed, because removeSlot clears the id that
                // lookupSlotCode matches on.
                removeSlot(slotId);
                if (slotCode == android.R.attr.theme || slotCode == 33619968) {
                    HandlerObd.updateDab(0, new int[]{slotCode, data[offset + 4], data[length - 1]});
                } else if (slotCode == 34866177) {
                    // At offset+5 a two-byte length comes before the name bytes; both the length
                    // field and the name must fit before end.
                    int cursor = offset + 5;
                    if (cursor + 2 > end) {
                        return;
                    }
                    int nameLength = (data[cursor] & 0xff) << 8 | data[cursor + 1] & 0xff;
                    if (nameLength > end - cursor - 2) {
                        return;
                    }
                    byte[] stringBuffer = new byte[nameLength];
                    System.arraycopy(data, cursor + 2, stringBuffer, 0, nameLength);
                    String text = new String(stringBuffer);
                    HandlerObd.updateDab(15, data[offset + 4], text);
                }
            }
            break;
            case 0x81: { // Records for a registered slot
                int slotId = (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
                // A reply with no registered slot (index 255) is ignored and leaves the table
                // unchanged.
                int slotIndex = findSlotIndex(slotId);
                if (slotIndex != 255) {
                    int cursor = offset + 3;
                    if (cursor >= end) {
                        return;
                    }
                    // Sub-type 0 carries a 32-bit key, a record count and length-prefixed records;
                    // any other sub-type is dispatched with its status only.
                    byte subType = data[cursor++];
                    ListGetResponseNode frame = new ListGetResponseNode();
                    frame.status = subType;
                    frame.command = this.slots.command[slotIndex];
                    frame.address = this.slots.node_addr[slotIndex];
                    if (subType == 0) {
                        if (cursor + 5 > end) {
                            return;
                        }
                        frame.key = (data[cursor] & 0xff) << 24 | (data[cursor + 1] & 0xff) << 16
                                | (data[cursor + 2] & 0xff) << 8 | data[cursor + 3] & 0xff;
                        cursor += 4;
                        frame.num_of_fields = data[cursor++];
                        for (int r = 0; r < frame.num_of_fields; r++) {
                            // Stops at the first record that would overrun the record arrays, the
                            // registered addresses or the payload. The whole frame is then dropped
                            // and the slot stays registered.
                            if (r >= frame.field_node.length || r >= this.slots.field_addr[slotIndex].address.length
                                    || cursor + 2 > end) {
                                return;
                            }
                            int recordLength = (data[cursor] & 0xff) << 8 | data[cursor + 1] & 0xff;
                            cursor += 2;
                            frame.field_node[r] = new ListFieldNode();
                            if (recordLength > frame.field_node[r].data.length || recordLength > end - cursor) {
                                return;
                            }
                            // Record r takes the r-th address registered for this slot, so records
                            // are matched to addresses by position.
                            frame.field_node[r].address = this.slots.field_addr[slotIndex].address[r];
                            frame.field_node[r].length = recordLength;
                            System.arraycopy(data, cursor, frame.field_node[r].data, 0, recordLength);
                            cursor = recordLength + cursor;
                        }
                    }
                    // Dispatched before the slot is freed; the frame already holds the slot's type
                    // and code, so freeing afterwards does not affect it.
                    dispatchFrame(frame);
                    removeSlot(slotId);
                }
            }
            break;
            case 0x84: { // Remove slot
                int slotId = (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
                int slotCode = lookupSlotCode(slotId);
                removeSlot(slotId);
                // The code sent is 255 when no slot had this id.
                HandlerObd.updateDab(3, data[length - 1], slotCode);
            }
            break;
            case 0x88: {
                // A zero in byte 3 selects the form that carries a big-endian 32-bit value in
                // bytes 4 to 7.
                if (data[offset + 3] == 0) {
                    int cursor = offset + 4;
                    int value = (data[cursor] & 0xff) << 24 | (data[cursor + 1] & 0xff) << 16
                            | (data[cursor + 2] & 0xff) << 8 | data[cursor + 3] & 0xff;
                    HandlerObd.updateDab(2, value);
                }
            }
            break;
            case 0xC6: {
                // At least five bytes must follow the type byte: four address bytes and one value
                // byte.
                if (length - 3 >= 5) {
                    int cursor = offset + 3;
                    int frameAddr = (data[cursor] & 0xff) << 24 | (data[cursor + 1] & 0xff) << 16
                            | (data[cursor + 2] & 0xff) << 8 | data[cursor + 3] & 0xff;
                    cursor += 4;
                    if (frameAddr == 34210304) {
                        int value = (data[cursor] & 0xff) << 24 | (data[cursor + 1] & 0xff) << 16
                                | (data[cursor + 2] & 0xff) << 8 | data[cursor + 3] & 0xff;
                        int extra = (data[cursor + 4] & 0xff) << 8 | data[cursor + 5] & 0xff;
                        HandlerObd.updateDab(1, new int[]{value, extra, frameAddr});
                    } else if (frameAddr == 34668544) {
                        // The text runs from byte 7 to the end: the length minus three header
                        // bytes and four address bytes.
                        int textLength = length - 7;
                        byte[] subString = new byte[textLength];
                        System.arraycopy(data, cursor, subString, 0, textLength);
                        String text = new String(subString);
                        HandlerObd.updateDab(1, frameAddr, text);
                    } else if (frameAddr == 34868480) {
                        HandlerObd.updateDab(1, data[cursor], frameAddr);
                    }
                }
            }
            break;
        }
    }

    /**
     * Report the records of a frame according to the code stored for its slot.
     */
    public void dispatchFrame(ListGetResponseNode frame) {
        String string = "";
        // Switches on the code stored at registration; codes not listed here report nothing.
        switch (frame.address) {
            case 34866432:
                if (frame.status == 0) {
                    HandlerObd.updateDab(4, frame.key);

                    byte[] bArr3 = new byte[17];
                    int i8 = 0;
                    int c4 = 0;
                    byte c5 = 0;
                    byte c6 = 0;
                    // Records are matched by address, not position. A repeated address 2, 3, 7 or
                    // 12 replaces the earlier value, while each address-6 record sends its own
                    // update 6.
                    for (int i = 0; i < frame.num_of_fields; i++) {
                        if (frame.field_node[i].address == 2) {
                            c4 = (frame.field_node[i].data[0] & 0xFF) << 24 | (frame.field_node[i].data[1] & 0xFF) << 16 | (frame.field_node[i].data[2] & 0xFF) << 8 | (frame.field_node[i].data[3] & 0xFF);
                        } else if (frame.field_node[i].address == 3) {
                            c5 = frame.field_node[i].data[0];
                        } else if (frame.field_node[i].address == 6) {
                            int i10 = (frame.field_node[i].data[0] & 0xFF) << 8 | i8;
                            i8 = (frame.field_node[i].data[1] & 0xFF) | i10;
                            HandlerObd.updateDab(6, i8);
                        } else if (frame.field_node[i].address == 7) {
                            // At most 17 bytes of the record are copied; bytes that are not
                            // overwritten stay zero in the 17-byte array.
                            for (int j = 0; j < frame.field_node[i].length && j < bArr3.length; j++) {
                                bArr3[j] = frame.field_node[i].data[j];
                                string = new String(bArr3);
                            }
                        } else if (frame.field_node[i].address == 12) {
                            c6 = frame.field_node[i].data[0];
                        }
                    }
                    // A reply with no records reports update 12; otherwise the collected values go
                    // out together as update 8.
                    if (frame.num_of_fields == 0) {
                        HandlerObd.updateDab(12, 1);
                    } else {
                        HandlerObd.updateDab(8, new int[]{c4, c5, c6}, new String[]{string});
                    }
                } else if (frame.status == 1) {
                    HandlerObd.updateDab(10, 1);
                }
                return;
            case 34866944:
                if (frame.status == 0) {
                    int c = 0;
                    // c keeps the last address-1 value seen, so an address-2 record reports the
                    // value of the nearest earlier address-1 record, or 0 if none came before it.
                    for (int i = 0; i < frame.num_of_fields; i++) {
                        if (frame.field_node[i].address == 1) {
                            for (int j = 0; j < frame.field_node[i].length; j++) {
                                c = (frame.field_node[i].data[0] & 0xFF) << 24 | (frame.field_node[i].data[1] & 0xFF) << 16 | (frame.field_node[i].data[2] & 0xFF) << 8 | (frame.field_node[i].data[3] & 0xFF);
                            }
                        } else if (frame.field_node[i].address == 2) {
                            HandlerObd.updateDab(11, c, frame.field_node[i].data[0]);
                        }
                    }
                }
                return;
            case 34868224:
                if (frame.status == 0) {
                    HandlerObd.updateDab(7, frame.key);

                    int c3 = 0;
                    byte[] bArr2 = new byte[17];
                    for (int i = 0; i < frame.num_of_fields; i++) {
                        if (frame.field_node[i].address == 3) {
                            for (int j = 0; j < frame.field_node[i].length && j < bArr2.length; j++) {
                                bArr2[j] = frame.field_node[i].data[j];
                                string = new String(bArr2);
                            }
                        } else if (frame.field_node[i].address == 6) {
                            c3 = (frame.field_node[i].data[0] & 0xFF) << 24 | (frame.field_node[i].data[1] & 0xFF) << 16 | (frame.field_node[i].data[2] & 0xFF) << 8 | (frame.field_node[i].data[3] & 0xFF);
                        }
                    }
                    // Sent once after all records. c3 stays 0 and string stays empty when their
                    // records are missing.
                    HandlerObd.updateDab(9, c3, string);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Every call reports update 13, but the value is persisted with putDelay only when it differs
     * from the stored one.
     */
    public final void setChannelH(int value) {
        channelH = value;
        HandlerObd.updateDab(13, channelH);
        if (mSph.get(1, 0) != channelH) {
            mSph.putDelay(1, channelH);
        }
    }

    public final void setChannelI(int value) {
        channelI = value;
        HandlerObd.updateDab(14, channelI);
        if (mSph.get(2, 0) != channelI) {
            mSph.putDelay(2, channelI);
        }
    }

    /**
     * Remove an entry from the slot table.
     *
     * @param key slot id of the entry
     */
    public void removeSlot(int key) {
        // Only the first matching entry is freed, so a slot id registered twice needs two
        // removals.
        for (int i = 0; i < 24; i++) {
            if (slots.frame_id[i] == key) {
                slots.frame_id[i] = 0;
                return;
            }
        }
    }

    /**
     * Compute the checksum of a decoded frame.
     *
     * @param data byte array
     * @param len  number of bytes to include
     * @return checksum
     */
    public byte checksum(byte[] data, int len) {
        // Two running sums over the first len bytes, both wrapping at 8 bits, are returned XORed.
        // E.g. bytes 1, 2: sum1 goes 1, 3 and sum2 goes 1, 4, giving 3 ^ 4 = 7.
        byte sum1 = 0;
        byte sum2 = 0;
        for (int i = len; i > 0; i--) {
            byte b = data[len - i];
            sum1 = (byte) (b + sum1);
            sum2 = (byte) (sum1 + sum2);
        }
        return (byte) (sum1 ^ sum2);
    }

    /**
     * Look up the code stored for the given slot id.
     *
     * @return code, or 255 if not found
     */
    public int lookupSlotCode(int slotId) {
        for (int i = 0; i < 24; i++) {
            if (slots.frame_id[i] == slotId) {
                return slots.node_addr[i];
            }
        }
        // A stored code of 255 looks the same as a miss.
        return 255;
    }

    /**
     * Find a slot by its slot id in the slot table.
     *
     * @return array index, or 255 if not found
     */
    public int findSlotIndex(int slotId) {
        for (int i = 0; i < 24; i++) {
            if (slots.frame_id[i] == slotId) {
                return i;
            }
        }
        return 255;
    }

    /**
     * Register a slot from outgoing command data: slot id, slot type, code and,
     * for types 1 to 3, the record flags.
     */
    public void parseRegistration(int[] data) {
        // The id and the code use only the low 8 bits of each int, e.g. 0x01, 0x02 give slot id
        // 258.
        int slotId = (data[0] & 0xff) << 8 | data[1] & 0xff;
        int slotType = data[2];
        switch (slotType) {
            case 1:
            case 2:
            case 3: {
                ListNode block = new ListNode();
                int slotCode = (data[3] & 0xff) << 24 | (data[4] & 0xff) << 16 | (data[5] & 0xff) << 8 | data[6] & 0xff;
                // For types 1 to 3 the code sits in data[3..6], the record count in data[11], and
                // one record address per value from data[12] on.
                int pos = 12;
                block.num_of_fields = (byte) data[11];
                int i = 0;
                while (i < block.num_of_fields) {
                    block.field_node[i] = new ListFieldNode();
                    block.field_node[i].address = (byte) data[pos];
                    i++;
                    pos++;
                }
                registerSlot(slotCode, slotType, slotId, block);
                return;
            }
            case 0:
            case 4:
                // Types 0 and 4 take the code from data[4..7] and register no record addresses.
                registerSlot((data[4] & 0xff) << 24 | (data[5] & 0xff) << 16 | (data[6] & 0xff) << 8 | data[7] & 0xff, slotType, slotId, null);
                return;
            default:
                return;
        }
    }

    /**
     * Types 3 and 4 set the channel values; any other type registers a slot and
     * sends the values as a 0xC0-delimited frame with 0xDB escapes.
     *
     * @param type command type
     * @param data command values
     */
    @Override
    public void cmd(int type, int[] data, float[] unused1, String[] unused2) {
        switch (type) {
            case 3:
                setChannelH(data[0]);
                break;
            case 4:
                setChannelI(data[0]);
                break;
            default: {
                // The slot is in the table before the bytes are written, so a reply parsed
                // afterwards can find it. Every value, including the id and type, then goes into
                // the frame.
                parseRegistration(data);
                int outLen = 1;
                encodeBuffer[0] = -64;
                for (int i = 0; i < data.length; i++) {
                    // Example: values 0x01, 0xC0 encode as C0 01 DB DC C0.
                    switch (data[i] & 0xFF) {
                        case 192:
                            encodeBuffer[outLen++] = -37;
                            encodeBuffer[outLen++] = -36;
                            break;
                        case 219:
                            encodeBuffer[outLen++] = -37;
                            encodeBuffer[outLen++] = -35;
                            break;
                        default:
                            encodeBuffer[outLen++] = (byte) data[i];
                            break;
                    }
                }
                encodeBuffer[outLen++] = -64;
                byte[] buffer = new byte[outLen];
                System.arraycopy(encodeBuffer, 0, buffer, 0, buffer.length);
                sendBytes(buffer);
            }
            break;
        }
    }

    /**
     * Store a slot in the first free entry of the slot table.
     */
    public void registerSlot(int slotCode, int slotType, int slotId, ListNode dataBlock) {
        // When all 24 entries are in use, the registration is dropped and later lookups for that
        // id miss.
        for (int slotIndex = 0; slotIndex < 24; slotIndex++) {
            if (slots.frame_id[slotIndex] != 0) {
                continue;
            }
            slots.field_addr[slotIndex] = new AddressNode();
            slots.frame_id[slotIndex] = slotId;
            slots.node_addr[slotIndex] = slotCode;
            slots.command[slotIndex] = (byte) slotType;
            if (dataBlock != null) {
                for (int slotArrayIndex = 0; slotArrayIndex < dataBlock.num_of_fields; slotArrayIndex++) {
                    slots.field_addr[slotIndex].address[slotArrayIndex] = dataBlock.field_node[slotArrayIndex].address;
                }
            }
            return;
        }
    }

    /**
     * Queue raw bytes for sending.
     *
     * @param data byte array to send
     */
    public synchronized void sendBytes(byte[] data) {
        // Calls are serialized on this object, so one frame is written before the next starts.
        if (data != null) {
            DataDev.SERIAL_OBD.write(data);
        }
    }

    /**
     * Collect incoming bytes, split them into 0xC0-delimited frames with 0xDB escapes,
     * verify each checksum and parse the frame. An empty call sleeps briefly.
     */
    @Override
    public void onReceive(byte[] payload) {
        if (payload != null && payload.length > 0) {
            // A chunk that would not fit drops everything buffered, including a partial frame.
            if (payload.length + rxLength > BUF_SIZE) {
                rxLength = 0;
                readPos = 0;
                frameEnd = 0;
            }

            System.arraycopy(payload, 0, rxBuffer, rxLength, payload.length);
            rxLength += payload.length;

            int end = rxLength;
            for (; readPos < end; readPos++) {
                // Bytes before an opening 0xC0 are skipped.
                if (!(rxBuffer[readPos] == -64)) continue;

                int i = 0;
                for (int j = readPos + 1; j < end; j++) {
                    if (escapeState == 0) {
                        if (rxBuffer[j] == -37) {
                            escapeState = 1;
                            continue;
                        }
                        // A closing 0xC0 ends the frame; frameEnd points at the byte before it,
                        // which holds the checksum.
                        if (rxBuffer[j] == -64) {
                            j--;
                            frameEnd = j;
                            break;
                        }

                        if (i < decodeBuffer.length) {
                            decodeBuffer[i] = rxBuffer[j];
                        }
                    } else if (escapeState == 1) {
                        if (rxBuffer[j] == -35) {
                            // An escaped checksum sits right before the closing 0xC0. frameEnd
                            // points at its 0xDB, which already equals the value compared, and
                            // escapeState stays 1 so that readPos is advanced one byte further.
                            if (j + 1 < rxBuffer.length && rxBuffer[j + 1] == -64) {
                                j--;
                                frameEnd = j;
                                i++;
                                break;
                            }
                            if (i < decodeBuffer.length) {
                                decodeBuffer[i] = -37;
                            }
                        } else if (rxBuffer[j] == -36) {
                            if (j + 1 < rxBuffer.length && rxBuffer[j + 1] == -64) {
                                j--;
                                frameEnd = j;
                                // The 0xDB byte is overwritten with 0xC0 so that the compare at
                                // frameEnd sees the unescaped checksum.
                                rxBuffer[j] = -64;
                                i++;
                                break;
                            }
                            if (i < decodeBuffer.length) {
                                decodeBuffer[i] = -64;
                            }
                        } else if (i < decodeBuffer.length) {
                            decodeBuffer[i] = rxBuffer[j];
                        }
                        escapeState = 0;
                    } else {
                        continue;
                    }
                    i++;
                }

                // No closing delimiter yet: the scan stops and the frame is kept from its opening
                // 0xC0 for the next call.
                if (frameEnd == 0) break;

                // i counts decoded bytes including the checksum, so len is the payload size. E.g.
                // C0 a b cs C0 gives i 3 and len 2, and the compare reads cs at index 3.
                int len = i - 1;
                if (len <= decodeBuffer.length && checksum(decodeBuffer, len) == rxBuffer[frameEnd]) {
                    parseCommand(decodeBuffer, 0, len);
                    if (escapeState == 1) {
                        escapeState = 0;
                        // With the loop increment, readPos ends up just past the closing 0xC0.
                        readPos = frameEnd + 2;
                    } else {
                        readPos = frameEnd + 1;
                    }
                } else {
                    // On a checksum or length mismatch the frame is not parsed, and scanning moves
                    // on past its opening byte.
                    readPos++;
                }
                frameEnd = 0;
            }

            // Consumed bytes are dropped by shifting the rest to index 0; after a full scan
            // readPos equals rxLength and the buffer empties.
            if (readPos != 0) {
                rxLength -= readPos;
                if (rxLength != 0) {
                    System.arraycopy(rxBuffer, readPos, rxBuffer, 0, rxLength);
                }
                readPos = 0;
            }
            return;
        }

        // Null or empty input only sleeps for 100 ms.
        ToolkitApp.threadSleep(100L);
    }

    /**
     * Re-report the channel value matching the requested type.
     */
    @Override
    public void register(IModuleCallback request, int updateCode, int value) throws RemoteException {
        // After the normal registration, a request for update 13 or 14 receives the current value
        // right away.
        super.register(request, updateCode, value);
        switch (updateCode) {
            case 13:
                HandlerObd.updateDab(13, channelH);
                break;
            case 14:
                HandlerObd.updateDab(14, channelI);
                break;
        }
    }

}
