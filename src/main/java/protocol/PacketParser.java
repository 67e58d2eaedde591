/*
 * Decodes a byte stream from a device. onReceive collects bytes in a fixed 1024-byte buffer, finds
 * frames that start with 0xFF 0x55, checks each frame's inverted byte sum and passes the payload
 * to dispatchPacket, which picks a parser from the payload's first byte. The parsers read fixed
 * byte positions and push results into HandlerDvd and the static fields of DataDvd and DataMain.
 * Several of them depend on what earlier packets stored: the 0x11 packet sets DataDvd.sCodePage
 * and prefix for later text, and the list packets fill the file names that the track packet looks
 * up. Between calls the buffer keeps only unconsumed bytes starting at index 0, and frameEnd marks
 * a frame whose tail has not yet arrived.
 */
package protocol;

import dev.ToolkitDev;
import java.io.UnsupportedEncodingException;

import module.bt.DataBt;
import module.dvd.HandlerDvd;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.IReceiver;
import util.LimitStack;
import util.TickLock;

/**
 * Reassembles frames from a byte stream that may split or join them across onReceive calls, and
 * routes each checked payload to a handler chosen by its first byte. The charset and prefix set by
 * a 0x11 packet decide how later text is decoded and labelled.
 */
public class PacketParser implements IReceiver {
    /**
     * Holds only bytes not yet consumed, and they start at index 0 whenever onReceive returns.
     */
    public final byte[] buffer = new byte[1024];
    /**
     * Number of valid bytes in buffer. It is reset to 0 when a new chunk would not fit, which also
     * drops any partial frame.
     */
    public int fill = 0;
    /**
     * Index where the next header search begins within the current call. onReceive sets it back to
     * 0 after compacting.
     */
    public int scanPos = 0;
    /**
     * 0 when no frame is pending. Otherwise it is the checksum position of a frame whose header
     * sits at index 0 but whose checksum byte has not arrived. That position is 2 plus the length
     * byte, so it is at least 2 and 0 can serve as the empty mark.
     */
    public int frameEnd = 0;
    /**
     * Consulted by parseKeepAlive before a 0xFF byte may reset playback.
     */
    public TickLock timer = new TickLock();
    /**
     * Result of the connected-and-not-in-standby test at the last updateMode call, kept so that
     * only a change to true resets the existence flags.
     */
    public boolean active;
    /**
     * Label built by buildVersionString and put in front of 0x12 text. It stays null until a 0x11
     * packet with at least six bytes arrives.
     */
    public String prefix;

    /**
     * Appends data, finishes any frame left pending by an earlier call, scans for new frames, then
     * shifts the unconsumed tail to index 0. Worked frame: FF 55 03 01 AA 51 gives frameEnd = 0 +
     * 2 + 3 = 5. The sum 03 + 01 + AA = AE inverts to 51 and matches, so dispatchPacket gets the
     * two bytes 01 AA. The length byte thus counts the payload plus one.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }

        // When the chunk does not fit behind the bytes already held, everything buffered is
        // discarded, including a partial frame. The new chunk then starts a fresh scan at index 0.
        if (fill + data.length > 1024) {
            fill = 0;
            scanPos = 0;
            frameEnd = 0;
        }

        System.arraycopy(data, 0, buffer, fill, data.length);
        fill += data.length;

        // A frame left incomplete by the previous call now starts at index 0
        if (frameEnd != 0) {
            // The checksum byte is still missing, so wait for more data. The bytes stay at index 0
            // and frameEnd keeps its value.
            if (frameEnd >= fill) {
                return;
            }
            byte sum = 0;
            // Summing starts at index 2, the length byte, because the pending frame's header was
            // moved to index 0.
            int i = 2;
            while (i < frameEnd) {
                sum += buffer[i];
                i++;
            }
            byte checksum = (byte) ~sum;
            if (checksum == buffer[frameEnd]) {
                dispatchPacket(buffer, 3, frameEnd - 3);
                // Scanning resumes just past the checksum byte.
                scanPos = frameEnd + 1;
            } else {
                // On a bad sum only the two header bytes are skipped, so a real header inside the
                // rejected bytes can still be found.
                scanPos = 2;
            }
            // Clearing here stops the scan below from treating the finished frame as still
            // pending.
            frameEnd = 0;
        }

        // Frame: 0xFF 0x55, length, payload, then the inverted byte sum from the length byte on
        int limit = fill - 3;
        // The loop bound fill - 3 ensures that the two header bytes, the length byte and at least
        // one byte after it are present before a header is tested.
        int index = scanPos;
        while (index < limit) {
            if (buffer[index] == (byte) 0xFF && buffer[index + 1] == 0x55) {
                // The checksum sits at header + 2 + length. The & 0xFF reads the length byte as 0
                // to 255.
                frameEnd = index + 2 + (buffer[index + 2] & 0xFF);
                if (frameEnd >= fill) {
                    // Store the position relative to the header, because the compaction below
                    // moves the header to index 0 and the next call reads frameEnd from there.
                    frameEnd -= index;
                    break;
                }
                byte sum = 0;
                for (int i = index + 2; i < frameEnd; i++) {
                    sum += buffer[i];
                }
                byte checksum = (byte) ~sum;
                if (checksum == buffer[frameEnd]) {
                    dispatchPacket(buffer, index + 3, frameEnd - index - 3);
                    // Set to the checksum index so that the step at the end of the loop moves to
                    // the byte after it.
                    scanPos = frameEnd;
                } else {
                    // Together with the step below, this skips both header bytes.
                    scanPos = index + 1;
                }
                frameEnd = 0;
            }
            // Advances one byte when no header matched. scanPos and index stay equal for the next
            // pass.
            index = scanPos + 1;
            scanPos = index;
        }

        // Move unconsumed bytes to the start of the buffer
        if (index != 0) {
            int remaining = fill - index;
            fill = remaining;
            if (remaining != 0) {
                System.arraycopy(buffer, index, buffer, 0, remaining);
            }
            scanPos = 0;
        }
    }

    /**
     * Reads the type from the first payload byte and hands each parser the bytes after it, so a
     * parser's offset + 0 is the second payload byte. The negative cases are bytes 0xCC to 0xDB
     * read as signed: for example, -52 is 0xCC and -43 is 0xD5. Unknown types are ignored.
     */
    public final void dispatchPacket(byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        byte type = data[offset];
        switch (type) {
            case 1:
                // Mode packets are ignored while DataDvd.sExistDiscDetectByMcu is nonzero.
                if (DataDvd.sExistDiscDetectByMcu == 0) {
                    updateMode(data, offset + 1, length - 1);
                }
                return;
            case 2:
                handleNoop(data, offset + 1, length - 1);
                return;
            case -52:
                parseModeFlags(data, offset + 1, length - 1);
                return;
            case -51:
                parseStatus(data, offset + 1, length - 1);
                return;
            case -50:
                parseTimeInfo(data, offset + 1, length - 1);
                return;
            case -49:
                parseTrackInfo(data, offset + 1, length - 1);
                return;
            case -46:
                storeTertiaryTitle(data, offset + 1, length - 1);
                return;
            case -45:
                storeSecondaryTitle(data, offset + 1, length - 1);
                return;
            case -44:
                storeTitle(data, offset + 1, length - 1);
                return;
            case -43:
                parseTextPacket(data, offset + 1, length - 1);
                return;
            case -41:
                parseKeepAlive(data, offset + 1, length - 1);
                return;
            default:
                switch (type) {
                    case 0x11:
                        buildVersionString(data, offset + 1, length - 1);
                        return;
                    case 0x12:
                        try {
                            // Decoded with DataDvd.sCodePage. If that charset name is not
                            // supported, the exception is printed and dvdVer is not called.
                            String text = new String(data, offset + 1, length - 1, DataDvd.sCodePage);
                            HandlerDvd.dvdVer(prefix + text);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return;
                    case 0x14:
                        HandlerDvd.page(5);
                        return;
                    default:
                        if (type == -37) {
                            // Type 0xDB needs the type byte plus two more, and only the second
                            // byte after the type is read.
                            if (length < 3) {
                                return;
                            }
                            byte flag = data[offset + 2];
                            // Flags 0x01 to 0x05 give speed modes 1 to 5 and flags 0x11 to 0x15
                            // give modes 6 to 10, so 0x13 gives 8. Any other flag is ignored.
                            switch (flag) {
                                case 0x1:
                                    HandlerDvd.speedMode(1);
                                    return;
                                case 0x2:
                                    HandlerDvd.speedMode(2);
                                    return;
                                case 0x3:
                                    HandlerDvd.speedMode(3);
                                    return;
                                case 0x4:
                                    HandlerDvd.speedMode(4);
                                    return;
                                case 0x5:
                                    HandlerDvd.speedMode(5);
                                    return;
                                default:
                                    switch (flag) {
                                        case 0x11:
                                            HandlerDvd.speedMode(6);
                                            return;
                                        case 0x12:
                                            HandlerDvd.speedMode(7);
                                            return;
                                        case 0x13:
                                            HandlerDvd.speedMode(8);
                                            return;
                                        case 0x14:
                                            HandlerDvd.speedMode(9);
                                            return;
                                        case 0x15:
                                            HandlerDvd.speedMode(10);
                                            return;
                                        default:
                                            return;
                                    }
                            }
                        }
                        return;
                }
        }

    }
    /**
     * Takes presence bits for three sources from bit 0 of bytes 0 to 2 and reacts to what changed.
     * An insertion switches to that source; a removal falls back to another present source or
     * reports the eject. Changes are found by comparing the DataDvd flags after the HandlerDvd
     * calls with copies taken before them. Nothing past the active check runs while the device is
     * disconnected or in standby.
     */
    public final void updateMode(byte[] data, int offset, int length) {
        if (length < 3) {
            return;
        }
        boolean state = DataMain.dvdConnected != 0 && DataMain.sStandby == 0;

        // On each change to active, all four flags are set to 1, so the comparison below starts
        // from every source present.
        if (active != state ) {
            active = state;
            if (state) {
                DataDvd.sExistDeviceOnDvd = 1;
                DataDvd.sExistDiscOnDvd = 1;
                DataDvd.sExistSdOnDvd = 1;
                DataDvd.sExistUsbOnDvd = 1;
            }
        }
        if (!state) {
            return;
        }
        int oldDisc = DataDvd.sExistDiscOnDvd;
        int oldAuto = DataDvd.sExistSdOnDvd;
        int oldLight = DataDvd.sExistUsbOnDvd;
        int oldDvd = DataDvd.sExistDeviceOnDvd;
        HandlerDvd.existDiscOnDvd(data[offset + 0] & 1);
        HandlerDvd.existSdOnDvd(data[offset + 1] & 1);
        HandlerDvd.existUsbOnDvd(data[offset + 2] & 1);
        int mode = 0;
        int dvdIn = 0;
        // Between reading oldDvd and this test, only the three HandlerDvd calls run.
        if (DataDvd.sExistDeviceOnDvd == 0 && oldDvd != 0) {
            LimitStack stack = DataMain.recentApps;
            // The same value from DataMain.recentApps goes to both sCmd.appId and writeMcu, so the two
            // stay in step.
            if (stack.peekOrDefault( - 1) == 16) {
                stack.pop( - 1);
                // Once 16 is removed, the next entry becomes the app id, and peekOrDefault
                // supplies 27 as its fallback.
                int allowed = stack.peekOrDefault(27);
                DataMain.sCmd.appId(allowed);
                ToolkitDev.writeMcu(1, 0, allowed);
            }
        }
        // Insertion checks run disc, SD, USB in that order and each overwrites mode, so with
        // several insertions at once USB wins over SD and SD over disc. Removals likewise leave
        // the last one in dvdIn.
        if (DataDvd.sExistDiscOnDvd != oldDisc) {
            if (DataDvd.sExistDiscOnDvd == 0) {
                dvdIn = 1;
            } else {
                // A newly present disc switches only when bit 4 of byte 0 is clear. For example,
                // byte 0x11 reports a disc but leaves mode at 0.
                boolean ready = ((data[offset + 0] >> 4) & 1) == 0;
                if (ready) {
                    mode = 1;
                }
            }
        }
        if (DataDvd.sExistSdOnDvd != oldAuto) {
            if (DataDvd.sExistSdOnDvd != 0) {
                mode = 2;
            } else {
                dvdIn = 2;
            }
        }
        if (DataDvd.sExistUsbOnDvd != oldLight) {
            if (DataDvd.sExistUsbOnDvd != 0) {
                mode = 3;
            } else {
                dvdIn = 3;
            }
        }
        // Any insertion takes precedence over removals in the same packet, so inserting a disc
        // while USB is pulled switches to the disc and skips the fallback.
        if (mode != 0) {
            // While DataBt.sPhoneWork is nonzero no screen is opened, but the device still
            // switches and page 1 is still set.
            if (DataBt.sPhoneWork == 0) {
                switch (mode) {
                    case 1:
                        JumpPage.dvd();
                        break;
                    case 2:
                        JumpPage.launchAppByName("com.valdetra.dvd.sd");
                        break;
                    case 3:
                        JumpPage.launchAppByName("com.valdetra.dvd.usb");
                        break;
                    default:
                        break;
                }
            }
            DataDvd.sCmd.switch2Device(mode);
            HandlerDvd.page(1);
        } else if (dvdIn != 0) {
            // A removal is handled only when the top of DataMain.recentApps is 16 and the removed source is
            // the last one used, or no last source was recorded.
            if (DataMain.recentApps.peekOrDefault( - 1) != 16) {
                return;
            }
            int lastDvd = DataDvd.sDeviceType;
            if (lastDvd != dvdIn && lastDvd != 0) {
                return;
            }
            HandlerDvd.emptyDvdInfo();
            boolean handled = false;
            // Fall back to the most recent source that is still present
            while (true) {
                // Each pass removes one entry, so entries for sources no longer present, and
                // values other than 1 to 3, are discarded. The loop ends when pop returns the
                // value passed to it.
                int source = DataDvd.DEVICE_STACK.pop( - 132465789);
                if (source == - 132465789) {
                    break;
                }
                // The break inside each case leaves only the switch, so handled decides whether
                // the loop ends.
                switch (source) {
                    case 1:
                        if (DataDvd.sExistDiscOnDvd != 0) {
                            handled = true;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (DataDvd.sExistSdOnDvd != 0) {
                            handled = true;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (DataDvd.sExistUsbOnDvd != 0) {
                            handled = true;
                            break;
                        } else {
                            break;
                        }
                }
                if (handled) {
                    DataDvd.sCmd.switch2Device(source);
                    HandlerDvd.page(1);
                    break;
                }
            }
            // With no usable history, the first present source in the order disc, SD, USB is
            // chosen. With none present, the eject of dvdIn is reported and page 2 is set.
            if (!handled) {
                if (DataDvd.sExistDiscOnDvd != 0) {
                    handled = true;
                    mode = 1;
                } else if (DataDvd.sExistSdOnDvd != 0) {
                    handled = true;
                    mode = 2;
                } else if (DataDvd.sExistUsbOnDvd != 0) {
                    handled = true;
                    mode = 3;
                }
                if (handled) {
                    DataDvd.sCmd.switch2Device(mode);
                    HandlerDvd.page(1);
                    return;
                }
                HandlerDvd.ejectingDevice(dvdIn);
                HandlerDvd.page(2);
            }
        }
    }

    /**
     * Needs four bytes. Byte 0 sets play state or page, byte 1 is not read, byte 2 sets repeat
     * state and bit 0 of byte 3 sets random. Byte 0 values without a case change nothing, while
     * byte 2 values without a case set repeat state 0. Example: bytes 02 00 03 01 give play state
     * 1, page 0 unless in standby, repeat state 2 and random 1.
     */
    public final void parseModeFlags(byte[] data, int offset, int length) {
        if (length < 4) {
            return;
        }
        switch (data[offset + 0] & 255) {
            case 0:
                HandlerDvd.playState(0);
                break;
            case 2:
                HandlerDvd.playState(1);
                if (DataMain.sStandby == 0 ) {
                    HandlerDvd.page(0);
                }
                break;
            case 5:
                HandlerDvd.playState(4);
                break;
            case 7:
                HandlerDvd.playState(5);
                break;
            case 8:
                HandlerDvd.playState(2);
                break;
            case 9:
                HandlerDvd.page(1);
                break;
            case 10:
                HandlerDvd.page(2);
                break;
            case 12:
                HandlerDvd.playState(3);
                break;
            case 13:
                HandlerDvd.page(4);
                break;
        }

        switch (data[offset + 2] & 255) {
            case 0:
                HandlerDvd.repState(1);
                break;
            case 3:
                HandlerDvd.repState(2);
                break;
            case 4:
                HandlerDvd.repState(3);
                break;
            case 8:
                HandlerDvd.repState(4);
                break;
            default:
                HandlerDvd.repState(0);
                break;
        }

        HandlerDvd.random(data[offset + 3] & 1);
    }

    /**
     * Reads the disc type protocol, a device type code and the touch state from bytes 0 to 2.
     * Media and disc types are pushed only when byte 0 differs from the stored
     * DataDvd.sDiscTypeProtocol, while device type and touch state are pushed on every packet.
     * Example: byte 0 of 3 gives play and list media type 1 and disc type 4.
     */
    public final void parseStatus(byte[] data, int offset, int length) {
        if (length < 3) {
            return;
        }
        int mode = data[offset + 0] & 255;
        int vol = data[offset + 1] & 255;
        int region = data[offset + 2] & 255;
        // Every status packet clears DataDvd.sSphe8202NoMediaAndDeviceInfoTick.
        DataDvd.sSphe8202NoMediaAndDeviceInfoTick = 0;
        int old = DataDvd.sDiscTypeProtocol;
        // A mode above 10 is stored but matches no case, so no media or disc type is sent.
        if (old != mode) {
            DataDvd.sDiscTypeProtocol = mode;
            switch (mode) {
                case 0:
                    HandlerDvd.playMediaType(0);
                    HandlerDvd.listMediaType(0);
                    break;
                case 1:
                case 2:
                case 5:
                case 6:
                    HandlerDvd.playMediaType(3);
                    HandlerDvd.listMediaType(0);
                    break;
                case 3:
                case 4:
                case 9:
                case 10:
                    HandlerDvd.playMediaType(1);
                    HandlerDvd.listMediaType(1);
                    break;
                case 7:
                    HandlerDvd.playMediaType(2);
                    HandlerDvd.listMediaType(2);
                    break;
                case 8:
                    HandlerDvd.playMediaType(3);
                    HandlerDvd.listMediaType(3);
                    break;
            }
            switch (mode) {
                case 0:
                    HandlerDvd.discType(0);
                    break;
                case 1:
                case 2:
                    HandlerDvd.discType(3);
                    break;
                case 3:
                case 4:
                case 7:
                case 8:
                    HandlerDvd.discType(4);
                    break;
                case 5:
                case 6:
                    HandlerDvd.discType(2);
                    break;
                case 9:
                case 10:
                    HandlerDvd.discType(1);
                    break;
            }
        }
        // Codes 2 and 3 map crosswise to device types 3 and 2, code 4 gives 5, and unknown codes
        // fall back to 0.
        switch (vol) {
            case 0:
                HandlerDvd.deviceType(0);
                break;
            case 1:
                HandlerDvd.deviceType(1);
                break;
            case 2:
                HandlerDvd.deviceType(3);
                break;
            case 3:
                HandlerDvd.deviceType(2);
                break;
            case 4:
                HandlerDvd.deviceType(5);
                break;
            default:
                HandlerDvd.deviceType(0);
                break;
        }
        // Reads the list media type as the calls above left it.
        if (DataDvd.sPage == 1 && DataDvd.sListMediaType != 0) {
            HandlerDvd.page(0);
        }
        HandlerDvd.touchState(region);
    }

    /**
     * Bytes 0 to 2 are hours, minutes and seconds elapsed, a byte 3 of 0 clears the three ID3
     * fields, and bytes 4 to 7 form the total as a big-endian number. Example: 01 02 03 gives 3600
     * + 120 + 3 = 3723, and 00 00 0E 10 gives a total of 3600.
     */
    public final void parseTimeInfo(byte[] data, int offset, int length) {
        if (length < 8) {
            return;
        }
        int elapsed = (data[offset + 0 + 0] & 255) * 3600
                + (data[offset + 0 + 1] & 255) * 60
                + (data[offset + 0 + 2] & 255);
        boolean paused = data[offset + 0 + 3] == 0;
        // The mask 2130706432 is 0x7F000000, so the top bit of byte 4 is dropped and total is
        // never negative.
        int total = (data[offset + 0 + 4] << 24 & 2130706432)
                | (data[offset + 0 + 5] << 16 & 16711680)
                | (data[offset + 0 + 6] << 8 & 65280)
                | (data[offset + 0 + 7] & 255);
        // This also applies when total is 0 and elapsed is not.
        if (elapsed > total) {
            elapsed = 0;
        }
        HandlerDvd.playTime(elapsed);
        HandlerDvd.totalTime(total);
        if (paused) {
            HandlerDvd.id3Title((String)null);
            HandlerDvd.id3Artist((String)null);
            HandlerDvd.id3Album((String)null);
        }
    }

    /**
     * Needs ten bytes: track number in bytes 1 and 2 big-endian, track count in bytes 5 and 6
     * big-endian, and chapter number in bytes 8 and 9 with byte 9 as the high part. Bytes 0, 3, 4
     * and 7 are not read. Track and chapter are 1-based and are sent as 0-based indexes, then the
     * title text is built from the list that matches DataDvd.sDiscTypeProtocol. Example: bytes 8
     * and 9 of 05 01 give chapter 0x0105 = 261.
     */
    public final void parseTrackInfo(byte[] data, int offset, int length) {
        if (length < 10) {
            return;
        }
        int track = (data[offset + 0 + 1] << 8 & '\uff00') | (data[offset + 0 + 2] & 255);
        int trackCount = (data[offset + 0 + 5] << 8 & '\uff00') | (data[offset + 0 + 6] & 255);
        int chapters = (data[offset + 0 + 9] << 8 & '\uff00') | (data[offset + 0 + 8] & 255);
        int index = track - 1;
        int chapterIndex = chapters - 1;
        HandlerDvd.playTrack(index);
        HandlerDvd.totalTrack(trackCount);
        HandlerDvd.playFolder(chapterIndex);
        switch (DataDvd.sDiscTypeProtocol) {
            case 1:
            case 2:
                HandlerDvd.trackTitle(String.format("%s %d/%d %s %d", "/^_^ChApTeR^_^/", track, trackCount, "/^-^LiSt^_^/", chapters));
                break;
            case 3:
            case 4:
                // The range test keeps index between 0 and 10239 before it reads the audio name.
                // Outside the range, or for chapters above 2048, no title is sent.
                if (chapters >= 1 && chapters <= 2048 && track >= 1 && track <= 10240) {
                    HandlerDvd.trackTitle(String.format("%d/%d %s", track, DataDvd.sAudioFileCnt, DataDvd.sAudioFiles[index]));
                }
                break;
            case 5:
            case 6:
                HandlerDvd.trackTitle(String.format("%d/%d", track, trackCount));
                break;
            case 7:
                if (chapters >= 1 && chapters <= 2048 && track >= 1 && track <= 10240) {
                    HandlerDvd.trackTitle(String.format("%d/%d %s", track, DataDvd.sPhotoFileCnt, DataDvd.sPhotoFiles[index]));
                }
                break;
            case 8:
                if (chapters >= 1 && chapters <= 2048 && track >= 1 && track <= 10240) {
                    HandlerDvd.trackTitle(String.format("%d/%d %s", track, DataDvd.sVideoFileCnt, DataDvd.sVideoFiles[index]));
                }
                break;
            case 9:
            case 10:
                // For types 9 and 10 the list is rebuilt from the count alone: one folder and one
                // generated name per track. For example, track 3 of 12 gives the title 3/12 CD
                // Track 3 followed by a space.
                if (trackCount > 10240) {
                    trackCount = 10240;
                }
                if (DataDvd.sAudioFolderCnt != 1) {
                    DataDvd.sAudioFolders[0] = "1.\\";
                    DataDvd.AUDIO_FILE_ENDS[0] = trackCount;
                    HandlerDvd.audioFolderCnt(1);
                }
                // Names are rewritten only when the count changed. The count is set to 0 while
                // they are filled and to trackCount afterwards.
                if (DataDvd.sAudioFileCnt != trackCount) {
                    HandlerDvd.audioFileCnt(0);
                    for (int i = 0; i < trackCount; i++) {
                        DataDvd.sAudioFiles[i] = String.format("CD Track %d ", new Object[]{i + 1});
                    }
                    HandlerDvd.audioFileCnt(trackCount);
                }
                HandlerDvd.trackTitle(String.format("%d/%d CD Track %d ", track, trackCount, track));
                break;
        }
    }

    /**
     * A byte 0 of 3 or 16 may raise playback state 4 when the list selected by DataDvd.sListMediaType has
     * entries. A 16 also sets countdown to 5, unless countdown is still above 0.
     */
    public final void parseKeepAlive(byte[] data, int offset, int length) {
        if (length < 1) {
            return;
        }
        switch (data[offset + 0]) {
            case 3:
            case 16:
                if (data[offset + 0] == 16 && DataDvd.sUnsupportTrackTick <= 0) {
                    DataDvd.sUnsupportTrackTick = 5;
                    HandlerDvd.trackUnsupport(1);
                    HandlerDvd.add1STick(HandlerDvd.CLEAR_TRACK_UNSUPPORT_TICK);
                }
                // The list media type picks which count is checked. A value of 1 never changes the
                // page, 2 uses the photo count and every other value uses the video count.
                switch (DataDvd.sListMediaType) {
                    case 1:
                        break;
                    case 2:
                        if (DataDvd.sPhotoFileCnt > 0) {
                            HandlerDvd.page(4);
                        }
                        break;
                    default:
                        if (DataDvd.sVideoFileCnt > 0) {
                            HandlerDvd.page(4);
                        }
                        break;
                }
        }
        // 0xFF resets and restarts playback only when timer.unlock(500) returns true.
        if (data[offset + 0] == -1) {
            if (timer.unlock(500)) {
                HandlerDvd.emptyDvdInfo();
                HandlerDvd.page(1);
            }
        }
    }

    /**
     * Builds prefix, which goes in front of menu-language text, and sets DataDvd.sCodePage, which
     * every later decode in the device charset uses. Six bytes are needed.
     */
    public final void buildVersionString(byte[] data, int offset, int length) {
        if (length < 6) {
            return;
        }
        int modelRaw = data[offset + 0] & 255;
        int regionFlag = data[offset + 1] & 255;
        int langCode = data[offset + 5] & 255;
        StringBuilder suffix = new StringBuilder(100);

        // The high nibble of byte 0 picks the first part. Unknown nibbles give 9024_, the same as
        // 0x20.
        switch (modelRaw & 0xF0) {
            case 0x10:
                suffix.append("9023_");
                break;
            case 0x20:
                suffix.append("9024_");
                break;
            case 0x30:
                suffix.append("9000_");
                break;
            case 0x40:
                suffix.append("9002_");
                break;
            case 0x50:
                suffix.append("9025_");
                break;
            case 0x60:
                suffix.append("9026_");
                break;
            default:
                suffix.append("9024_");
                break;
        }

        // The low nibble adds a second part only for values 1 to 3. Other values add nothing.
        switch (modelRaw & 0x0F) {
            case 0x01:
                suffix.append("Sanyo_");
                break;
            case 0x02:
                suffix.append("1200XH_");
                break;
            case 0x03:
                suffix.append("1200W_");
                break;
        }

        // Bit 0 of byte 1 chooses between S_ and NS_.
        if ((regionFlag & 1) != 0) {
            suffix.append("S_");
        } else {
            suffix.append("NS_");
        }

        // The language code also selects the charset used to decode text packets
        switch (langCode) {
            case 0x01:
                DataDvd.sCodePage = "Windows-936";
                suffix.append("Chs_");
                break;
            case 0x02:
                DataDvd.sCodePage = "Windows-950";
                suffix.append("Cht_");
                break;
            case 0x03:
                DataDvd.sCodePage = "Windows-874";
                suffix.append("Thai_");
                break;
            case 0x04:
                DataDvd.sCodePage = "Windows-949";
                suffix.append("Korea_");
                break;
            case 0x05:
                DataDvd.sCodePage = "Windows-932";
                suffix.append("Japan_");
                break;
            case 0x06:
                DataDvd.sCodePage = "Windows-1256";
                suffix.append("Arabia_");
                break;
            case 0x07:
                DataDvd.sCodePage = "Windows-1255";
                suffix.append("Hebrew_");
                break;
            case 0x08:
                DataDvd.sCodePage = "Windows-1251";
                suffix.append("Russia_");
                break;
            // Unknown codes fall back to Windows-1252 and add no language part.
            default:
                DataDvd.sCodePage = "Windows-1252";
                break;
        }

        // When bytes 2 and 3 are both 0, the version part is left out. Otherwise bytes 2, 3 and 4
        // are printed with a fixed .00. Example: high nibble 2, low nibble 0, region bit 1 and
        // bytes 2 to 5 of 12, 5, 3, 1 give 9024_S_Chs_1205_V3.00 with a trailing space.
        if (data[offset + 2] == 0 && data[offset + 3] == 0) {
            suffix.append(" ");
            prefix = suffix.toString();
        } else {
            prefix = suffix.append(String.format("%02d%02d_V%d.%02d ", new Object[]{
                    data[offset + 2] & 255,
                    data[offset + 3] & 255,
                    data[offset + 4] & 255,
                    0
            })).toString();
        }
    }

    /**
     * Handles type 0xD4. Bytes 1 to 4 are ASCII hex digits giving a 1-based entry number, bytes 0
     * and 5 are not read, and the name starts at byte 6 in the device charset. Example: digits 0 0
     * 1 A give 0x1A = 26, stored at audio index 25. The count is only ever raised, so entries may
     * arrive in any order.
     */
    public final void storeTitle(byte[] data, int offset, int length) {
        if (length < 6) {
            return;
        }
        int n1 = hexDigitValue(data[offset + 1] & 255);
        int n2 = hexDigitValue(data[offset + 2] & 255);
        int n3 = hexDigitValue(data[offset + 3] & 255);
        int n4 = hexDigitValue(data[offset + 4] & 255);
        int index = (n1 << 12 & '\uf000') | (n2 << 8 & 3840) | (n3 << 4 & 240) | (n4 & 15);
        index--;
        // Entry numbers outside 1 to 10240 are dropped.
        if (index >= 0 && index < 10240) {
            String title = null;
            try {
                // If the charset is unsupported, the exception is printed and null is stored at
                // the index.
                title = new String(data, offset + 6, length - 6, DataDvd.sCodePage);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            DataDvd.sAudioFiles[index] = title;
            int newCount = index + 1;
            if (newCount > DataDvd.sAudioFileCnt) {
                HandlerDvd.audioFileCnt(newCount);
            }
            int listState = DataDvd.sListMediaType;
        }
    }

    /**
     * Same layout as storeTitle, for type 0xD3, writing photo names and raising the photo count.
     */
    public final void storeSecondaryTitle(byte[] data, int offset, int length) {
        if (length < 6) {
            return;
        }
        int n1 = hexDigitValue(data[offset + 1] & 255);
        int n2 = hexDigitValue(data[offset + 2] & 255);
        int n3 = hexDigitValue(data[offset + 3] & 255);
        int n4 = hexDigitValue(data[offset + 4] & 255);
        int index = (n1 << 12 & '\uf000') | (n2 << 8 & 3840) | (n3 << 4 & 240) | (n4 & 15);
        index--;
        if (index >= 0 && index < 10240) {
            String title = null;
            try {
                title = new String(data, offset + 6, length - 6, DataDvd.sCodePage);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            DataDvd.sPhotoFiles[index] = title;
            int newCount = index + 1;
            if (newCount > DataDvd.sPhotoFileCnt) {
                HandlerDvd.photoFileCnt(newCount);
            }
            int listState = DataDvd.sListMediaType;
        }
    }

    /**
     * Same layout as storeTitle, for type 0xD2, writing video names and raising the video count.
     */
    public final void storeTertiaryTitle(byte[] data, int offset, int length) {
        if (length < 6) {
            return;
        }
        int n1 = hexDigitValue(data[offset + 1] & 255);
        int n2 = hexDigitValue(data[offset + 2] & 255);
        int n3 = hexDigitValue(data[offset + 3] & 255);
        int n4 = hexDigitValue(data[offset + 4] & 255);
        int index = (n1 << 12 & '\uf000') | (n2 << 8 & 3840) | (n3 << 4 & 240) | (n4 & 15);
        index--;
        if (index >= 0 && index < 10240) {
            String title = null;
            try {
                title = new String(data, offset + 6, length - 6, DataDvd.sCodePage);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            DataDvd.sVideoFiles[index] = title;
            int newCount = index + 1;
            if (newCount > DataDvd.sVideoFileCnt) {
                HandlerDvd.videoFileCnt(newCount);
            }
            int listState = DataDvd.sListMediaType;
        }
    }

    /**
     * Handles type 0xD5, whose byte 0 chooses between a folder entry and an ID3 text field. Folder
     * entries need eleven bytes: byte 1 picks the audio, photo or video list, bytes 4 and 5 give a
     * little-endian value stored as that folder's file end, bytes 6 to 9 are hex digits for a
     * 1-based folder number, and the name starts at byte 11. Any other first byte gives an ID3
     * field whose encoding and target come from its two nibbles.
     */
    public final void parseTextPacket(byte[] data, int offset, int length) {
        String text;
        int split;
        int n3;
        int n4;
        int page;
        if (length < 1) {
            return;
        }
        if (data[offset + 0] == 2) {
            if (length < 11) {
                return;
            }
            int n1 = hexDigitValue(data[offset + 6] & 255);
            int n2 = hexDigitValue(data[offset + 7] & 255);
            n3 = hexDigitValue(data[offset + 8] & 255);
            int n5 = hexDigitValue(data[offset + 9] & 255);
            page = (n1 << 12 & '\uf000') | (n2 << 8 & 3840) | (n3 << 4 & 240) | (n5 & 15);
            page--;
            // Only folders 1 to 2048 are kept.
            if (page < 0 || page >= 2048) {
                return;
            }
            text = null;
            try {
                text = new String(data, offset + 11, length - 11, DataDvd.sCodePage);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int low = data[offset + 4] & 255;
            int high = data[offset + 5] << 8 & '\uff00';
            // Example: bytes 4 and 5 of 10 01 give 0x0110 = 272.
            split = low | high;
            // A byte 1 other than 0 to 2 decodes the name but stores nothing.
            switch (data[offset + 1]) {
                case 0:
                    DataDvd.sAudioFolders[page] = text;
                    DataDvd.AUDIO_FILE_ENDS[page] = split;
                    n4 = page + 1;
                    if (n4 > DataDvd.sAudioFolderCnt) {
                        HandlerDvd.audioFolderCnt(n4);
                    }
                    break;
                case 1:
                    DataDvd.sPhotoFolders[page] = text;
                    DataDvd.PHOTO_FILE_ENDS[page] = split;
                    n4 = page + 1;
                    if (n4 > DataDvd.sPhotoFolderCnt) {
                        HandlerDvd.photoFolderCnt(n4);
                    }
                    break;
                case 2:
                    DataDvd.sVideoFolders[page] = text;
                    DataDvd.VIDEO_FILE_ENDS[page] = split;
                    n4 = page + 1;
                    if (n4 > DataDvd.sVideoFolderCnt) {
                        HandlerDvd.videoFolderCnt(n4);
                    }
            }

        } else {
            // High nibble: text encoding, low nibble: target field
            int msgType = data[offset + 0] >> 4 & 15;
            split = data[offset + 0] & 15;
            text = null;
            // After the mask msgType is 0 to 15, so this keeps encodings 0 to 3, and the field
            // must be 5, 6 or 7. Example: a first byte of 0x16 decodes UTF-8 into the artist.
            if (msgType < 0 || msgType > 3) {
                return;
            }
            if (split < 5 || split > 7) {
                return;
            }
            switch (msgType) {
                case 0:
                    try {
                        text = new String(data, offset + 1, length - 1, DataDvd.sCodePage);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        text = new String(data, offset + 1, length - 1, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    // Type 2 uses the platform default charset.
                    text = new String(data, offset + 1, length - 1);
                    break;
                case 3:
                    // Swap each byte pair before decoding
                    n3 = offset + 1;
                    // Here page holds the index of the last text byte.
                    page = offset + length - 1;
                    // The swap edits the caller's array in place. With an odd byte count the last
                    // byte stays put. The result is decoded as big-endian UTF-16.
                    for (n4 = n3; n4 < page; n4 += 2) {
                        int tmp = data[n4];
                        data[n4] = data[n4 + 1];
                        data[n4 + 1] = (byte)tmp;
                    }
                    try {
                        // Example: the little-endian pair 41 00 becomes 00 41 and decodes as A.
                        text = new String(data, n3, length - 1, "UTF-16BE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
            }

            switch (split) {
                case 5:
                    HandlerDvd.id3Title(text);
                    break;
                case 6:
                    HandlerDvd.id3Artist(text);
                    break;
                case 7:
                    HandlerDvd.id3Album(text);
            }

        }
    }

    // Maps an ASCII hex digit to its value; a space counts as 0
    public final int hexDigitValue(int c) {
        if (c == 32) {
            return 0;
        } else if (c >= 48 && c <= 57) {
            return c - 48;
        } else {
            // Uppercase A to F give 10 to 15. Any other code is returned unchanged, and callers
            // keep only its low four bits.
            return (c >= 65 && c <= 70) ? c - 55 : c;
        }
    }

    /**
     * Type 2 packets end here without effect.
     */
    public final void handleNoop(byte[] data, int offset, int length) {
    }
}
