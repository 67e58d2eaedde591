/*
 * Reassembles byte chunks from a serial link into checksummed frames and turns each frame's
 * command into updates of shared media-player state and handler calls. onReceive appends each
 * chunk to a fixed buffer, scans it for frames, verifies each checksum and hands the payload to
 * handleFrame, which logs it and passes payloads that begin with 0 to dispatchCommand.
 * dispatchCommand switches on the command byte and routes to helpers that decode track info,
 * folder and file names, source and mode settings, status bytes, text tags, device info and
 * firmware-chunk requests. A frame cut off at the end of a chunk stays in the buffer, and frameEnd
 * keeps its position between calls, so chunks must be delivered in arrival order and never
 * concurrently. applySource stores the disc type and storeTrackName builds the folder tables that
 * showTrackInfo later reads.
 */
package protocol;

import dev.DataDev;
import dev.ToolkitDev;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import app.ObjApp;
import module.dvd.EventDvd;
import module.dvd.HandlerDvd;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.sound.DataSound;
import module.sound.HandlerSound;
import util.JumpPage;
import util.IReceiver;
import app.util.ByteRangeListener;
import util.ToolkitMisc;
import util.ToolkitPlatform;
import util.TimeLock;
import util.Print;
import util.HandlerNotRemove;

/**
 * Parses serial frames (sync {@code FF 55}, 16-bit length, command byte, inverted-sum checksum).
 */
public class FrameParser implements IReceiver {
    /**
     * Source number taken from byte 1 of the last command-64 payload; applySource uses it to
     * choose the page.
     */
    public int src;
    /**
     * Reassembly buffer. A frame's declared length is capped at 512, so one whole frame plus some
     * following bytes fits, and the buffer is cleared if a new chunk would overflow it.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Number of valid bytes in buffer. Consumed bytes are shifted out at the end of each
     * onReceive, so unparsed data always begins at offset 0.
     */
    public int bufferLen = 0;
    /**
     * Scan cursor into buffer during onReceive; it is back to 0 before the method returns.
     */
    public int parsePos = 0;
    /**
     * Index of a frame's checksum byte. It is nonzero between calls only when a frame was
     * incomplete, and then it is measured from offset 0, where that frame's sync bytes have been
     * moved.
     */
    public int frameEnd = 0;
    /**
     * Limits how often command 64 sends a status request; it is also reset whenever a status frame
     * (command 112) arrives.
     */
    public TimeLock heartbeat = new TimeLock();
    public TimeLock idleTimer = new TimeLock();
    /**
     * Last 14 status bytes as unsigned values; the same array is reused for every status frame.
     */
    public int[] statusBytes = new int[14];

    /**
     * Stores one folder or file name from a name record. Byte 0 is the record kind (0 file, 1
     * folder), byte 1 the media list (1 audio, 4 video, 2 photo), bytes 2-4 and 5-7 are two 24-bit
     * big-endian numbers, and the rest is the name in DataDvd.sCodePage. Records shorter than 8
     * bytes are ignored. dispatchCommand calls this while holding DataDvd.DVD_INFO_LOCK.
     */
    public final void storeTrackName(byte[] data, int payloadStart, int payloadLen) {
        if (payloadLen < 8) {
            return;
        }
        // The masks strip the sign bits that a negative byte spreads when shifted, so bytes 02 80
        // 00 give 0x028000 instead of a negative number.
        int entryNumber = ((data[payloadStart + 2] << 16) & 16777215) | ((data[payloadStart + 3] << 8) & 65535) | (data[payloadStart + 4] & 255);
        int entryValue = ((data[payloadStart + 5] << 16) & 16777215) | ((data[payloadStart + 6] << 8) & 65535) | (data[payloadStart + 7] & 255);
        String name;
        try {
            // If the code page is unsupported, the name becomes null and is still stored, so the
            // lists can hold null entries.
            name = new String(data, payloadStart + 8, payloadLen - 8, DataDvd.sCodePage);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            name = null;
        }
        switch (data[payloadStart]) {
            case 0:
                // File record: entry number is the file in its folder, value is the folder number
                entryNumber--;
                entryValue--;
                // Both numbers arrive 1-based and were made 0-based above. A 0 in either one makes
                // it negative, and the record is then dropped.
                if (entryNumber >= 0 && entryValue >= 0 && entryValue < 2048) {
                    switch (data[payloadStart + 1]) {
                        case 1: {
                            // Turns the folder-relative index into an absolute one using the
                            // running totals built from folder records. With folders of 5 and 3
                            // files, AUDIO_FILE_ENDS is {5, 8}, so file 2 of folder 2 arrives as
                            // (2, 2), becomes (1, 1) and lands at 1 + 5 = 6. The record for the
                            // previous folder must therefore have been stored first.
                            int absTitleId = entryNumber + (entryValue != 0 ? DataDvd.AUDIO_FILE_ENDS[entryValue - 1] : 0);
                            if (absTitleId >= 0 && absTitleId < 10240) {
                                DataDvd.sAudioFiles[absTitleId] = name;
                                // Counts only grow here: each becomes the highest index stored
                                // plus one, so files that arrive out of order leave null gaps
                                // until they are filled.
                                if (absTitleId + 1 > DataDvd.sAudioFileCnt) {
                                    HandlerDvd.audioFileCnt(absTitleId + 1);
                                }
                                int listState = DataDvd.sListMediaType;
                            }
                            return;
                        }
                        case 4: {
                            // Same absolute-index mapping as the audio case, using the video
                            // folder totals.
                            int absTitleId2 = entryNumber + (entryValue != 0 ? DataDvd.VIDEO_FILE_ENDS[entryValue - 1] : 0);
                            if (absTitleId2 >= 0 && absTitleId2 < 10240) {
                                DataDvd.sVideoFiles[absTitleId2] = name;
                                if (absTitleId2 + 1 > DataDvd.sVideoFileCnt) {
                                    HandlerDvd.videoFileCnt(absTitleId2 + 1);
                                }
                                int listState = DataDvd.sListMediaType;
                            }
                            return;
                        }
                        case 2: {
                            // Same absolute-index mapping as the audio case, using the photo
                            // folder totals.
                            int absTitleId3 = entryNumber + (entryValue != 0 ? DataDvd.PHOTO_FILE_ENDS[entryValue - 1] : 0);
                            if (absTitleId3 >= 0 && absTitleId3 < 10240) {
                                DataDvd.sPhotoFiles[absTitleId3] = name;
                                if (absTitleId3 + 1 > DataDvd.sPhotoFileCnt) {
                                    HandlerDvd.photoFileCnt(absTitleId3 + 1);
                                }
                                int listState = DataDvd.sListMediaType;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 1:
                // Folder record: entry number is the folder, value is its file count
                entryNumber--;
                // Folder numbers 1 to 2048 are accepted. entryValue, the folder's file count, is
                // not decremented.
                if (entryNumber >= 0 && entryNumber < 2048) {
                    switch (data[payloadStart + 1]) {
                        case 1:
                            DataDvd.sAudioFolders[entryNumber] = name;
                            // Stores the running end index, which is this folder's file count plus
                            // the previous folder's end, so folders of 5 then 3 files give ends 5
                            // and 8. A folder stored before its predecessor reads whatever end
                            // that previous slot currently holds.
                            DataDvd.AUDIO_FILE_ENDS[entryNumber] = entryValue + (entryNumber != 0 ? DataDvd.AUDIO_FILE_ENDS[entryNumber - 1] : 0);
                            if (entryNumber + 1 > DataDvd.sAudioFolderCnt) {
                                HandlerDvd.audioFolderCnt(entryNumber + 1);
                            }
                            return;
                        case 4:
                            DataDvd.sVideoFolders[entryNumber] = name;
                            DataDvd.VIDEO_FILE_ENDS[entryNumber] = entryValue + (entryNumber != 0 ? DataDvd.VIDEO_FILE_ENDS[entryNumber - 1] : 0);
                            if (entryNumber + 1 > DataDvd.sVideoFolderCnt) {
                                HandlerDvd.videoFolderCnt(entryNumber + 1);
                            }
                            return;
                        case 2:
                            DataDvd.sPhotoFolders[entryNumber] = name;
                            DataDvd.PHOTO_FILE_ENDS[entryNumber] = entryValue + (entryNumber != 0 ? DataDvd.PHOTO_FILE_ENDS[entryNumber - 1] : 0);
                            if (entryNumber + 1 > DataDvd.sPhotoFolderCnt) {
                                HandlerDvd.photoFolderCnt(entryNumber + 1);
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onReceive(byte[] data) {
        // A null or empty chunk makes the calling thread sleep 100 ms and then returns without
        // touching the buffer; an interrupt is printed and also returns.
        if (data == null || data.length <= 0) {
            try {
                Thread.sleep(100L);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        // On overflow the whole buffer is discarded, including any partial frame, and the new
        // chunk starts a fresh buffer.
        if (this.bufferLen + data.length > 1024) {
            this.bufferLen = 0;
            this.parsePos = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.bufferLen, data.length);
        this.bufferLen += data.length;
        // A frame left incomplete by the previous call starts at offset 0
        if (this.frameEnd != 0) {
            // The checksum byte at frameEnd has not arrived yet, so wait for the next chunk with
            // the state left unchanged.
            if (this.frameEnd >= this.bufferLen) {
                return;
            }
            // The checksum is the 8-bit sum of the bytes after the 4-byte header up to frameEnd,
            // then inverted. A payload of 00 70 sums to 0x70 and needs checksum byte 0x8F.
            byte checksum = 0;
            for (int i = 4; i < this.frameEnd; i++) {
                checksum = (byte) (checksum + this.buffer[i]);
            }
            if (((byte) (~checksum)) == this.buffer[this.frameEnd]) {
                // On success, scanning resumes past the checksum. On failure it resumes at offset
                // 2, skipping only the sync pair, so a real sync inside the bad frame can still be
                // found.
                handleFrame(this.buffer, 4, this.frameEnd - 4);
                this.parsePos = this.frameEnd + 1;
            } else {
                this.parsePos = 2;
            }
            this.frameEnd = 0;
        }
        // A sync pair plus two length bytes needs 4 bytes, so scanning stops where fewer than 4
        // remain; those bytes stay for the next call.
        int end = this.bufferLen - 3;
        while (this.parsePos < end) {
            int start = this.parsePos;
            // -1 and 85 are the signed forms of the sync bytes FF and 55.
            if (this.buffer[start] == -1 && this.buffer[start + 1] == 85) {
                // The big-endian length counts the bytes between the header and the checksum. A
                // frame of length 2 starting at 10 has its payload at 14-15 and its checksum at
                // 16.
                this.frameEnd = ((this.buffer[start + 2] << 8) & 65280) | (this.buffer[start + 3] & 255);
                // A length over 512 is taken as a false sync: frameEnd is cleared and the scan
                // moves on by one byte.
                if (this.frameEnd <= 512) {
                    this.frameEnd += start + 4;
                    if (this.frameEnd >= this.bufferLen) {
                        // Keep the end relative to the frame start until more data arrives
                        this.frameEnd -= start;
                        // break leaves parsePos at the frame start, so the shift below moves the
                        // frame's sync bytes to offset 0, which matches the relative frameEnd.
                        break;
                    }
                    byte checksum = 0;
                    for (int i = start + 4; i < this.frameEnd; i++) {
                        checksum = (byte) (checksum + this.buffer[i]);
                    }
                    if (((byte) (~checksum)) == this.buffer[this.frameEnd]) {
                        // After success, parsePos becomes the checksum index and the increment
                        // below steps past it. After failure it advances by two in total, past the
                        // sync pair.
                        handleFrame(this.buffer, this.parsePos + 4, (this.frameEnd - this.parsePos) - 4);
                        this.parsePos = this.frameEnd;
                    } else {
                        this.parsePos++;
                    }
                    this.frameEnd = 0;
                } else {
                    this.frameEnd = 0;
                }
            }
            this.parsePos++;
        }
        // Removes everything before parsePos and moves the rest to the front, which keeps
        // unconsumed data starting at offset 0.
        if (this.parsePos != 0) {
            this.bufferLen -= this.parsePos;
            if (this.bufferLen != 0) {
                System.arraycopy(this.buffer, this.parsePos, this.buffer, 0, this.bufferLen);
            }
            this.parsePos = 0;
        }
    }

    /**
     * Decodes a playback status payload, updates play state, times, track and folder, then builds
     * the track title according to the disc type that applySource stored. Counting from
     * payloadStart, the state is at byte 2, followed by big-endian 16-bit elapsed, duration,
     * track, track total, folder and folder total in bytes 4 to 15.
     */
    public final void showTrackInfo(byte[] data, int payloadStart, int payloadLen) {
        int i = payloadStart + 1;
        int playState = data[i + 1] & 255;
        int elapsed = ((data[i + 3] << 8) & 65280) | (data[i + 4] & 255);
        int duration = ((data[i + 5] << 8) & 65280) | (data[i + 6] & 255);
        int trackNumber = ((data[i + 7] << 8) & 65280) | (data[i + 8] & 255);
        int trackTotal = ((data[i + 9] << 8) & 65280) | (data[i + 10] & 255);
        int folderNumber = ((data[i + 11] << 8) & 65280) | (data[i + 12] & 255);
        int folderTotal = ((data[i + 13] << 8) & 65280) | (data[i + 14] & 255);
        HandlerDvd.playState(playState);
        // Times are published only when elapsed does not exceed duration, so an inconsistent pair
        // leaves the previous times in place.
        if (elapsed <= duration) {
            HandlerDvd.playTime(elapsed);
            HandlerDvd.totalTime(duration);
        }
        // Track and folder arrive 1-based and are passed on 0-based; the totals are passed as
        // received.
        HandlerDvd.playTrack(trackNumber - 1);
        HandlerDvd.totalTrack(trackTotal);
        HandlerDvd.playFolder(folderNumber - 1);
        switch (DataDvd.sDiscTypeProtocol) {
            // For disc type 1, a single folder holding every track and generated track names are
            // built here instead of from name records. The list is rebuilt only when the track
            // count changes, and the total is capped at the 10240-entry file table.
            case 1:
                if (trackTotal > 10240) {
                    trackTotal = 10240;
                }
                if (DataDvd.sAudioFolderCnt != 1 && trackTotal != 0) {
                    DataDvd.sAudioFolders[0] = "1.\\";
                    DataDvd.AUDIO_FILE_ENDS[0] = trackTotal;
                    HandlerDvd.audioFolderCnt(1);
                }
                if (DataDvd.sAudioFileCnt != trackTotal) {
                    for (int track = 0; track < trackTotal; track++) {
                        DataDvd.sAudioFiles[track] = String.format("CD Track %d ", Integer.valueOf(track + 1));
                    }
                    HandlerDvd.audioFileCnt(trackTotal);
                }
                HandlerDvd.trackTitle(String.format("%d/%d CD Track %d ", Integer.valueOf(trackNumber), Integer.valueOf(trackTotal), Integer.valueOf(trackNumber)));
                break;
            case 3:
            case 4:
            case 5:
                HandlerDvd.trackTitle(String.format("%d/%d", Integer.valueOf(trackNumber), Integer.valueOf(trackTotal)));
                break;
            case 6:
                HandlerDvd.trackTitle(String.format("%s %d/%d %s %d/%d", "/^_^ChApTeR^_^/", Integer.valueOf(trackNumber), Integer.valueOf(trackTotal), "/^-^LiSt^_^/", Integer.valueOf(folderNumber), Integer.valueOf(folderTotal)));
                break;
            default:
                // For other disc types, the title is looked up in the name tables. File 3 of
                // folder 2 with AUDIO_FILE_ENDS[0] = 5 gives absolute number 8 and shows entry 7.
                // Folders must be in 1-2048 and titles in 1-10240; a name not yet received is
                // formatted as the text null.
                switch (DataDvd.sListMediaType) {
                    case 1:
                        if (folderNumber >= 1 && folderNumber <= 2048) {
                            int titleMain = trackNumber + (folderNumber == 1 ? 0 : DataDvd.AUDIO_FILE_ENDS[folderNumber - 2]);
                            if (titleMain >= 1 && titleMain <= 10240) {
                                HandlerDvd.trackTitle(String.format("%d/%d %s", Integer.valueOf(titleMain), Integer.valueOf(DataDvd.sAudioFileCnt), DataDvd.sAudioFiles[titleMain - 1]));
                            }
                        }
                        break;
                    case 3:
                        if (folderNumber >= 1 && folderNumber <= 2048) {
                            int titleMain2 = trackNumber + (folderNumber == 1 ? 0 : DataDvd.VIDEO_FILE_ENDS[folderNumber - 2]);
                            if (titleMain2 >= 1 && titleMain2 <= 10240) {
                                HandlerDvd.trackTitle(String.format("%d/%d %s", Integer.valueOf(titleMain2), Integer.valueOf(DataDvd.sVideoFileCnt), DataDvd.sVideoFiles[titleMain2 - 1]));
                            }
                        }
                        break;
                    case 2:
                        if (folderNumber >= 1 && folderNumber <= 2048) {
                            int titleMain3 = trackNumber + (folderNumber == 1 ? 0 : DataDvd.PHOTO_FILE_ENDS[folderNumber - 2]);
                            if (titleMain3 >= 1 && titleMain3 <= 10240) {
                                HandlerDvd.trackTitle(String.format("%d/%d %s", Integer.valueOf(titleMain3), Integer.valueOf(DataDvd.sPhotoFileCnt), DataDvd.sPhotoFiles[titleMain3 - 1]));
                            }
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Every verified frame clears the no-data tick counter and is logged as hex. Only payloads
     * whose first byte is 0 reach dispatchCommand, with the command byte right after it.
     */
    public final void handleFrame(byte[] data, int pos, int length) {
        DataDvd.sSphe8288NoDataTick = 0;
        ObjApp.getMsgView().msg(Print.hex(data, pos, length));
        if (data[pos] == 0) {
            dispatchCommand(data, pos + 1, length - 1);
        }
    }

    /**
     * Maps the mode byte 0, 1 or 2 to play and list media types 2, 1 and 3. A nonzero byte six
     * places later forces play media type 1, while the list type still follows the mode byte.
     * Other mode values leave the list type unchanged, and also the play type when that later byte
     * is 0.
     */
    public final void applyModeFlags(byte[] data, int optionByte, int payloadLen) {
        int modeUnit = data[optionByte] & 255;
        int status = data[optionByte + 6] & 255;
        if (status != 0) {
            HandlerDvd.playMediaType(1);
        } else {
            switch (modeUnit) {
                case 0:
                    HandlerDvd.playMediaType(2);
                    break;
                case 1:
                    HandlerDvd.playMediaType(1);
                    break;
                case 2:
                    HandlerDvd.playMediaType(3);
                    break;
            }
        }
        switch (modeUnit) {
            case 0:
                HandlerDvd.listMediaType(2);
                break;
            case 1:
                HandlerDvd.listMediaType(1);
                break;
            case 2:
                HandlerDvd.listMediaType(3);
                break;
        }
    }

    /**
     * Routes on the command byte. Java bytes are signed, so cases -128 to -1 are commands 0x80 to
     * 0xFF (-102 is 0x9A, -42 is 0xD6). pos points at the command and length includes it, so
     * helpers get pos + 1 and length - 1.
     */
    public final void dispatchCommand(byte[] frame, int pos, int length) {
        byte command = frame[pos];
        switch (command) {
            case -128:
                showTrackInfo(frame, pos + 1, length - 1);
                return;
            case -102:
                // Name records are stored under DataDvd.DVD_INFO_LOCK, so other code holding that
                // lock sees the folder and file tables change one whole record at a time.
                synchronized (DataDvd.DVD_INFO_LOCK) {
                    storeTrackName(frame, pos + 1, length - 1);
                }
                return;
            case -96: {
                int i = pos + 1;
                // Passes four values: two unsigned bytes, a big-endian 16-bit number, then another
                // unsigned byte.
                HandlerDvd.update(33, new int[]{frame[i] & 255, frame[i + 1] & 255, ((frame[i + 2] << 8) & 65280) | (frame[i + 3] & 255), frame[i + 4] & 255}, null, null);
                return;
            }
            case -83:
                // Stores the raw signed byte with no mapping.
                DataSound.sMixChannelOnly = frame[pos + 1];
                return;
            case -76: {
                int i = pos + 1;
                ToolkitMisc.makeInt(frame[i], frame[i + 1]);
                ToolkitMisc.makeInt(frame[i + 2], frame[i + 3]);
                return;
            }
            case -63: {
                // The raw payload after the command goes to the registered DataDev.dataPort
                // listener; if none is registered, it is dropped.
                ByteRangeListener dataPort = DataDev.dataPort;
                if (dataPort != null) {
                    dataPort.onData(frame, pos + 1, length - 1);
                }
                return;
            }
            case -42: {
                // Firmware upgrade: the device requests 1 KiB chunks by number
                byte[] firmware = DataDvd.sUpgradeBuffer;
                if (firmware != null) {
                    int i = pos + 1;
                    // Chunk numbers are 1-based, and chunk n starts at (n - 1) * 1024. A 2500-byte
                    // image has (2500 + 1023) >> 10 = 3 chunks, and chunk 3 starts at 2048 with
                    // 452 bytes left. Chunk 0 gives a negative offset and is ignored.
                    int chunkIndex = ToolkitMisc.makeInt(frame[i], frame[i + 1]);
                    int maxChunkCount = (firmware.length + 1023) >> 10;
                    int offset = (chunkIndex - 1) << 10;
                    if (offset < 0) {
                        return;
                    }
                    int left = firmware.length - offset;
                    if (left > 0) {
                        if (left > 1024) {
                            left = 1024;
                        }
                        // The reply has header bytes 0 and 214 (the same command value), then the
                        // two request bytes echoed back, then up to 1024 image bytes. Progress
                        // (step 4, chunk, total) is published before the reply is written.
                        int[] requestPacket = new int[left + 4];
                        requestPacket[0] = 0;
                        requestPacket[1] = 214;
                        requestPacket[2] = frame[i];
                        requestPacket[3] = frame[i + 1];
                        for (int j = 0; j < left; j++) {
                            requestPacket[j + 4] = firmware[offset + j];
                        }
                        int[] reqPkt = new int[3];
                        DataDvd.sUpgradeStep = 4;
                        reqPkt[0] = 4;
                        reqPkt[1] = chunkIndex;
                        reqPkt[2] = maxChunkCount;
                        HandlerDvd.update(37, reqPkt);
                        ToolkitDev.write8288(requestPacket);
                        return;
                    }
                    // A request past the end of the image ends the transfer and releases the
                    // buffer. Chunk number 65535 then selects step 5, and 65518 selects step 7,
                    // which returns to 0 after 5 seconds; any other number leaves the step
                    // unchanged.
                    DataDvd.sUpgradeBuffer = null;
                    if (chunkIndex == 65535) {
                        DataDvd.sUpgradeStep = 5;
                        HandlerDvd.update(37, new int[]{5});
                        return;
                    }
                    if (chunkIndex == 65518) {
                        DataDvd.sUpgradeStep = 7;
                        HandlerDvd.update(37, new int[]{7});
                        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataDvd.sUpgradeStep = 0;
                                HandlerDvd.update(37, new int[]{0});
                            }
                        }, 5000L);
                    }
                }
                return;
            }
            case -16:
                // The version text needs at least one byte after the command; decoding failures
                // are printed and ignored.
                if (length > 1) {
                    try {
                        HandlerDvd.dvdVer(new String(frame, pos + 1, length - 1, DataDvd.sCodePage));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            case -15:
                // Device info arrives in five numbered segments copied into one 184-byte block.
                // Segments 0-2 hold 36 bytes each at offsets 0, 36 and 72, segment 3 holds 60
                // bytes at 108, and segment 4 holds 16 bytes at 168. The block is allocated on
                // first use and kept across frames.
                if (DataDvd.sMemData == null) {
                    DataDvd.sMemData = new byte[184];
                }
                switch (frame[pos + 1]) {
                    case 0:
                        copyDeviceInfo(frame, pos + 2, length - 2, 0, 36);
                        break;
                    case 1:
                        copyDeviceInfo(frame, pos + 2, length - 2, 36, 36);
                        break;
                    case 2:
                        copyDeviceInfo(frame, pos + 2, length - 2, 72, 36);
                        break;
                    case 3:
                        copyDeviceInfo(frame, pos + 2, length - 2, 108, 60);
                        break;
                    case 4:
                        copyDeviceInfo(frame, pos + 2, length - 2, 168, 16);
                        break;
                }
                // NE_MEM_SAVE is notified after every segment, even an unknown or too-short one,
                // but only while DataMain.screenMode is 0.
                if (DataMain.screenMode == 0) {
                    EventDvd.NE_MEM_SAVE.onNotify();
                    return;
                }
                return;
            case -1:
                // Handles 0xFF followed by 0xFE. After an upgrade at step 5, the step moves to 6
                // and returns to 0 after 5 seconds; steps 0 and 7 are left alone, and any other
                // step is reset to 0. In every case the chip is then reset, bytes 0, 255, 255 are
                // written and HandlerSound.initIcCmd runs.
                if (frame[pos + 1] == -2) {
                    int state = DataDvd.sUpgradeStep;
                    if (state == 5) {
                        DataDvd.sUpgradeStep = 6;
                        HandlerDvd.update(37, new int[]{6});
                        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DataDvd.sUpgradeStep = 0;
                                HandlerDvd.update(37, new int[]{0});
                            }
                        }, 5000L);
                    } else if (state != 7 && state != 0) {
                        DataDvd.sUpgradeStep = 0;
                        HandlerDvd.update(37, new int[]{0});
                    }
                    ToolkitPlatform.resetChip();
                    ToolkitDev.write8288(0, 255, 255);
                    HandlerSound.initIcCmd();
                }
                return;
            case 64:
                // Sends 0, 112, 1 only when heartbeat.unlock(10000) returns true, and resets the
                // lock at once; incoming command-112 frames reset the same lock. The source
                // payload is applied either way.
                if (this.heartbeat.unlock(10000)) {
                    this.heartbeat.reset();
                    ToolkitDev.write8288(0, 112, 1);
                }
                applySource(frame, pos + 1, length - 1);
                return;
            case 80:
            case 81:
            case 82: {
                String text = null;
                // A text payload is an encoding byte followed by the text. Without at least one
                // text byte, the text stays null and null is passed on.
                if (length > 2) {
                    switch (frame[pos + 1]) {
                        case 1:
                            // Encoding 1 is UTF-16. A leading FF FE byte order mark selects
                            // little-endian and is skipped; otherwise the standard UTF-16 decoder
                            // reads any mark itself and defaults to big-endian.
                            if (length > 4 && frame[pos + 2] == -1 && frame[pos + 3] == -2) {
                                text = new String(frame, pos + 4, length - 4, Charset.forName("UTF-16LE"));
                            } else {
                                text = new String(frame, pos + 2, length - 2, Charset.forName("UTF-16"));
                            }
                            break;
                        case 2:
                            // Encoding 2 uses the platform default charset, 3 uses UTF-8, and any
                            // other value uses DataDvd.sCodePage; an unsupported code page leaves
                            // the text null.
                            text = new String(frame, pos + 2, length - 2);
                            break;
                        case 3:
                            try {
                                text = new String(frame, pos + 2, length - 2, "UTF-8");
                                break;
                            } catch (UnsupportedEncodingException e5) {
                                e5.printStackTrace();
                                break;
                            }
                        default:
                            try {
                                text = new String(frame, pos + 2, length - 2, DataDvd.sCodePage);
                                break;
                            } catch (UnsupportedEncodingException e6) {
                                e6.printStackTrace();
                                break;
                            }
                    }
                }
                // The command byte picks the field: 80 is title, 81 artist and 82 album.
                switch (command) {
                    case 80:
                        HandlerDvd.id3Title(text);
                        return;
                    case 81:
                        HandlerDvd.id3Artist(text);
                        return;
                    case 82:
                        HandlerDvd.id3Album(text);
                        return;
                    default:
                        return;
                }
            }
            case 85:
                applyModeFlags(frame, pos + 1, length - 1);
                return;
            case 96:
                // Byte 6 of the payload after the command holds the repeat mode, remapped from 0-4
                // to repeat states 1, 3, 4, 5 and 2; other values leave the state unchanged. Bit 0
                // of byte 8 is the random flag.
                switch (frame[pos + 7]) {
                    case 0:
                        HandlerDvd.repState(1);
                        break;
                    case 1:
                        HandlerDvd.repState(3);
                        break;
                    case 2:
                        HandlerDvd.repState(4);
                        break;
                    case 3:
                        HandlerDvd.repState(5);
                        break;
                    case 4:
                        HandlerDvd.repState(2);
                        break;
                }
                HandlerDvd.random(frame[pos + 9] & 1);
                return;
            case 112:
                // A status frame resets the heartbeat lock before its 14 bytes are published.
                this.heartbeat.reset();
                updateStatus(frame, pos + 1, length - 1);
                return;
            default:
                return;
        }
    }

    /**
     * Copies a segment only when the payload holds at least count bytes and they lie inside the
     * frame array; otherwise that part of DataDvd.sMemData keeps its previous contents.
     */
    private static void copyDeviceInfo(byte[] frame, int from, int available, int offset, int count) {
        if (available >= count && from + count <= frame.length) {
            System.arraycopy(frame, from, DataDvd.sMemData, offset, count);
        }
    }

    /**
     * Copies the first 14 payload bytes as 0-255 values into the shared statusBytes array and
     * passes that same array to HandlerSound.spectrum, so its contents change with the next status
     * frame.
     */
    public final void updateStatus(byte[] data, int pos, int len) {
        for (int i = 0; i < 14; i++) {
            this.statusBytes[i] = data[pos + i] & 255;
        }
        HandlerSound.spectrum(this.statusBytes);
    }

    /**
     * Decodes a source payload: byte 1 is the source, byte 3 the category, byte 4 the sub-category
     * and byte 5 a config value. The category is stored as DataDvd.sDiscTypeProtocol, which
     * showTrackInfo later uses to choose how titles are built.
     */
    public final void applySource(byte[] data, int pos, int len) {
        this.src = data[pos + 1] & 255;
        int categoryId = data[pos + 3] & 255;
        int subCategoryId = data[pos + 4] & 255;
        int configId = data[pos + 5] & 255;
        DataDvd.sDiscTypeProtocol = categoryId;
        switch (configId) {
            // Config values 176 and 177 each launch a separate app by name; other values launch
            // nothing.
            case 176:
                JumpPage.launchAppByName("com.valdetra.dvd.usb");
                break;
            case 177:
                JumpPage.launchAppByName("com.valdetra.dvd.sd");
                break;
        }
        // The page is chosen from the source first, and the sub-category may then override it:
        // sub-category 2 selects page 0 unless the source is 13, and 11 selects page 2 unless the
        // source is 20.
        switch (this.src) {
            case 3:
                HandlerDvd.page(1);
                break;
            case 9:
            case 10:
                HandlerDvd.page(0);
                break;
            case 13:
                HandlerDvd.page(4);
                break;
            case 18:
                HandlerDvd.page(5);
                break;
            case 20:
                HandlerDvd.page(3);
                break;
        }
        switch (subCategoryId) {
            case 2:
                HandlerDvd.deviceType(1);
                if (this.src != 13) {
                    HandlerDvd.page(0);
                    break;
                }
                break;
            case 3:
                HandlerDvd.deviceType(5);
                break;
            case 4:
                HandlerDvd.deviceType(4);
                break;
            case 5:
                HandlerDvd.deviceType(2);
                break;
            case 11:
                if (this.src != 20) {
                    HandlerDvd.page(2);
                    break;
                }
                break;
            case 13:
                HandlerDvd.deviceType(3);
                break;
        }
        // The category maps to a disc type: 0 to 0, 1 to 1, 6 to 3, 3-5, 7 and 8 to 2, and 2 and
        // 9-11 to 4. Other categories leave the disc type unchanged.
        switch (categoryId) {
            case 0:
                HandlerDvd.discType(0);
                break;
            case 1:
                HandlerDvd.discType(1);
                break;
            case 2:
                HandlerDvd.discType(4);
                break;
            case 3:
                HandlerDvd.discType(2);
                break;
            case 4:
                HandlerDvd.discType(2);
                break;
            case 5:
                HandlerDvd.discType(2);
                break;
            case 6:
                HandlerDvd.discType(3);
                break;
            case 7:
                HandlerDvd.discType(2);
                break;
            case 8:
                HandlerDvd.discType(2);
                break;
            case 9:
                HandlerDvd.discType(4);
                break;
            case 10:
                HandlerDvd.discType(4);
                break;
            case 11:
                HandlerDvd.discType(4);
                break;
        }
        // Only categories 0, 1 and 3-6 set the play and list media types here; category 2 and any
        // others keep whatever applyModeFlags last set.
        switch (categoryId) {
            case 0:
                HandlerDvd.playMediaType(0);
                HandlerDvd.listMediaType(0);
                return;
            case 1:
                HandlerDvd.playMediaType(1);
                HandlerDvd.listMediaType(1);
                return;
            case 2:
            default:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                HandlerDvd.playMediaType(3);
                HandlerDvd.listMediaType(0);
                return;
        }
    }
}
