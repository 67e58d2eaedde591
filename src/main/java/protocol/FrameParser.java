package protocol;

import dev.DataDev;
import dev.ToolkitDev;
import java.io.UnsupportedEncodingException;

import app.ObjApp;
import app.dvd.ChannelHolder;
import app.dvd.DvdControl;
import app.dvd.TimeState;
import module.main.DataMain;
import sound.SoundConfig;
import app.sound.SoundManager;
import util.JumpPage;
import util.IReceiver;
import app.util.ByteRangeListener;
import util.ToolkitMisc;
import util.TimeLock;
import util.Print;
import util.HandlerNotRemove;

/**
 * Parses serial frames (sync {@code FF 55}, 16-bit length, command byte, inverted-sum checksum).
 */
public class FrameParser implements IReceiver {
    public int src;
    public final byte[] buffer = new byte[1024];
    public int bufferLen = 0;
    public int parsePos = 0;
    public int frameEnd = 0;
    public TimeLock heartbeat = new TimeLock();
    public TimeLock idleTimer = new TimeLock();
    public int[] statusBytes = new int[14];

    public final void storeTrackName(byte[] data, int payloadStart, int payloadLen) {
        if (payloadLen < 8) {
            return;
        }
        int entryNumber = ((data[payloadStart + 2] << 16) & 16777215) | ((data[payloadStart + 3] << 8) & 65535) | (data[payloadStart + 4] & 255);
        int entryValue = ((data[payloadStart + 5] << 16) & 16777215) | ((data[payloadStart + 6] << 8) & 65535) | (data[payloadStart + 7] & 255);
        String name;
        try {
            name = new String(data, payloadStart + 8, payloadLen - 8, TimeState.charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            name = null;
        }
        switch (data[payloadStart]) {
            case 0:
                // File record: entry number is the file in its folder, value is the folder number
                entryNumber--;
                entryValue--;
                if (entryNumber >= 0 && entryValue >= 0 && entryValue < 2048) {
                    switch (data[payloadStart + 1]) {
                        case 1: {
                            int absTitleId = entryNumber + (entryValue != 0 ? TimeState.audioFolderOffsets[entryValue - 1] : 0);
                            if (absTitleId >= 0 && absTitleId < 10240) {
                                TimeState.audioFileNames[absTitleId] = name;
                                if (absTitleId + 1 > TimeState.audioFileCount) {
                                    DvdControl.setAudioFileCount(absTitleId + 1);
                                }
                                int listState = TimeState.listState;
                            }
                            return;
                        }
                        case 2: {
                            int absTitleId2 = entryNumber + (entryValue != 0 ? TimeState.videoFolderOffsets[entryValue - 1] : 0);
                            if (absTitleId2 >= 0 && absTitleId2 < 10240) {
                                TimeState.videoFileNames[absTitleId2] = name;
                                if (absTitleId2 + 1 > TimeState.videoFileCount) {
                                    DvdControl.setVideoFileCount(absTitleId2 + 1);
                                }
                                int listState = TimeState.listState;
                            }
                            return;
                        }
                        case 4: {
                            int absTitleId3 = entryNumber + (entryValue != 0 ? TimeState.photoFolderOffsets[entryValue - 1] : 0);
                            if (absTitleId3 >= 0 && absTitleId3 < 10240) {
                                TimeState.photoFileNames[absTitleId3] = name;
                                if (absTitleId3 + 1 > TimeState.photoFileCount) {
                                    DvdControl.setPhotoFileCount(absTitleId3 + 1);
                                }
                                int listState = TimeState.listState;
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
                if (entryNumber >= 0 && entryNumber < 2048) {
                    switch (data[payloadStart + 1]) {
                        case 1:
                            TimeState.audioFolderNames[entryNumber] = name;
                            TimeState.audioFolderOffsets[entryNumber] = entryValue + (entryNumber != 0 ? TimeState.audioFolderOffsets[entryNumber - 1] : 0);
                            if (entryNumber + 1 > TimeState.audioFolderCount) {
                                DvdControl.setAudioFolderCount(entryNumber + 1);
                            }
                            return;
                        case 2:
                            TimeState.videoFolderNames[entryNumber] = name;
                            TimeState.videoFolderOffsets[entryNumber] = entryValue + (entryNumber != 0 ? TimeState.videoFolderOffsets[entryNumber - 1] : 0);
                            if (entryNumber + 1 > TimeState.videoFolderCount) {
                                DvdControl.setVideoFolderCount(entryNumber + 1);
                            }
                            return;
                        case 4:
                            TimeState.photoFolderNames[entryNumber] = name;
                            TimeState.photoFolderOffsets[entryNumber] = entryValue + (entryNumber != 0 ? TimeState.photoFolderOffsets[entryNumber - 1] : 0);
                            if (entryNumber + 1 > TimeState.photoFolderCount) {
                                DvdControl.setPhotoFolderCount(entryNumber + 1);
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
        if (data == null || data.length <= 0) {
            try {
                Thread.sleep(100L);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        if (this.bufferLen + data.length > 1024) {
            this.bufferLen = 0;
            this.parsePos = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(data, 0, this.buffer, this.bufferLen, data.length);
        this.bufferLen += data.length;
        // A frame left incomplete by the previous call starts at offset 0
        if (this.frameEnd != 0) {
            if (this.frameEnd >= this.bufferLen) {
                return;
            }
            byte checksum = 0;
            for (int i = 4; i < this.frameEnd; i++) {
                checksum = (byte) (checksum + this.buffer[i]);
            }
            if (((byte) (~checksum)) == this.buffer[this.frameEnd]) {
                handleFrame(this.buffer, 4, this.frameEnd - 4);
                this.parsePos = this.frameEnd + 1;
            } else {
                this.parsePos = 2;
            }
            this.frameEnd = 0;
        }
        int end = this.bufferLen - 3;
        while (this.parsePos < end) {
            int start = this.parsePos;
            if (this.buffer[start] == -1 && this.buffer[start + 1] == 85) {
                this.frameEnd = ((this.buffer[start + 2] << 8) & 65280) | (this.buffer[start + 3] & 255);
                if (this.frameEnd <= 512) {
                    this.frameEnd += start + 4;
                    if (this.frameEnd >= this.bufferLen) {
                        // Keep the end relative to the frame start until more data arrives
                        this.frameEnd -= start;
                        break;
                    }
                    byte checksum2 = 0;
                    for (int i3 = start + 4; i3 < this.frameEnd; i3++) {
                        checksum2 = (byte) (checksum2 + this.buffer[i3]);
                    }
                    if (((byte) (~checksum2)) == this.buffer[this.frameEnd]) {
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
        if (this.parsePos != 0) {
            this.bufferLen -= this.parsePos;
            if (this.bufferLen != 0) {
                System.arraycopy(this.buffer, this.parsePos, this.buffer, 0, this.bufferLen);
            }
            this.parsePos = 0;
        }
    }

    public final void showTrackInfo(byte[] data, int payloadStart, int payloadLen) {
        int i = payloadStart + 1;
        int playState = data[i + 1] & 255;
        int elapsed = ((data[i + 3] << 8) & 65280) | (data[i + 4] & 255);
        int duration = ((data[i + 5] << 8) & 65280) | (data[i + 6] & 255);
        int trackNumber = ((data[i + 7] << 8) & 65280) | (data[i + 8] & 255);
        int trackTotal = ((data[i + 9] << 8) & 65280) | (data[i + 10] & 255);
        int folderNumber = ((data[i + 11] << 8) & 65280) | (data[i + 12] & 255);
        int folderTotal = ((data[i + 13] << 8) & 65280) | (data[i + 14] & 255);
        DvdControl.setPlayState(playState);
        if (elapsed <= duration) {
            DvdControl.setElapsedTime(elapsed);
            DvdControl.setDuration(duration);
        }
        DvdControl.setTrackIndex(trackNumber - 1);
        DvdControl.setTrackTotal(trackTotal);
        DvdControl.setFolderIndex(folderNumber - 1);
        switch (TimeState.mediaType) {
            case 1:
                if (trackTotal > 10240) {
                    trackTotal = 10240;
                }
                if (TimeState.audioFolderCount != 1 && trackTotal != 0) {
                    TimeState.audioFolderNames[0] = "1.\\";
                    TimeState.audioFolderOffsets[0] = trackTotal;
                    DvdControl.setAudioFolderCount(1);
                }
                if (TimeState.audioFileCount != trackTotal) {
                    for (int i2 = 0; i2 < trackTotal; i2++) {
                        TimeState.audioFileNames[i2] = String.format("CD Track %d ", Integer.valueOf(i2 + 1));
                    }
                    DvdControl.setAudioFileCount(trackTotal);
                }
                DvdControl.setTrackInfo(String.format("%d/%d CD Track %d ", Integer.valueOf(trackNumber), Integer.valueOf(trackTotal), Integer.valueOf(trackNumber)));
                break;
            case 3:
            case 4:
            case 5:
                DvdControl.setTrackInfo(String.format("%d/%d", Integer.valueOf(trackNumber), Integer.valueOf(trackTotal)));
                break;
            case 6:
                DvdControl.setTrackInfo(String.format("%s %d/%d %s %d/%d", "/^_^ChApTeR^_^/", Integer.valueOf(trackNumber), Integer.valueOf(trackTotal), "/^-^LiSt^_^/", Integer.valueOf(folderNumber), Integer.valueOf(folderTotal)));
                break;
            default:
                switch (TimeState.listType) {
                    case 1:
                        if (folderNumber >= 1 && folderNumber <= 2048) {
                            int titleMain = trackNumber + (folderNumber == 1 ? 0 : TimeState.audioFolderOffsets[folderNumber - 2]);
                            if (titleMain >= 1 && titleMain <= 10240) {
                                DvdControl.setTrackInfo(String.format("%d/%d %s", Integer.valueOf(titleMain), Integer.valueOf(TimeState.audioFileCount), TimeState.audioFileNames[titleMain - 1]));
                            }
                        }
                        break;
                    case 2:
                        if (folderNumber >= 1 && folderNumber <= 2048) {
                            int titleMain2 = trackNumber + (folderNumber == 1 ? 0 : TimeState.videoFolderOffsets[folderNumber - 2]);
                            if (titleMain2 >= 1 && titleMain2 <= 10240) {
                                DvdControl.setTrackInfo(String.format("%d/%d %s", Integer.valueOf(titleMain2), Integer.valueOf(TimeState.videoFileCount), TimeState.videoFileNames[titleMain2 - 1]));
                            }
                        }
                        break;
                    case 3:
                        if (folderNumber >= 1 && folderNumber <= 2048) {
                            int titleMain3 = trackNumber + (folderNumber == 1 ? 0 : TimeState.photoFolderOffsets[folderNumber - 2]);
                            if (titleMain3 >= 1 && titleMain3 <= 10240) {
                                DvdControl.setTrackInfo(String.format("%d/%d %s", Integer.valueOf(titleMain3), Integer.valueOf(TimeState.photoFileCount), TimeState.photoFileNames[titleMain3 - 1]));
                            }
                        }
                        break;
                }
                break;
        }
    }

    public final void handleFrame(byte[] data, int pos, int length) {
        TimeState.noFrameCount = 0;
        ObjApp.getMsgView().msg(Print.hex(data, pos, length));
        if (data[pos] == 0) {
            dispatchCommand(data, pos + 1, length - 1);
        }
    }

    public final void applyModeFlags(byte[] data, int optionByte, int payloadLen) {
        int modeUnit = data[optionByte] & 255;
        int status = data[optionByte + 6] & 255;
        if (status != 0) {
            DvdControl.setDisplayMode(1);
        } else {
            switch (modeUnit) {
                case 0:
                    DvdControl.setDisplayMode(2);
                    break;
                case 1:
                    DvdControl.setDisplayMode(1);
                    break;
                case 2:
                    DvdControl.setDisplayMode(3);
                    break;
            }
        }
        switch (modeUnit) {
            case 0:
                DvdControl.setPlayMode(2);
                break;
            case 1:
                DvdControl.setPlayMode(1);
                break;
            case 2:
                DvdControl.setPlayMode(3);
                break;
        }
    }

    public final void dispatchCommand(byte[] frame, int pos, int arg) {
        byte command = frame[pos];
        switch (command) {
            case -128:
                showTrackInfo(frame, pos + 1, arg - 1);
                return;
            case -102:
                synchronized (TimeState.listLock) {
                    storeTrackName(frame, pos + 1, arg - 1);
                }
                return;
            case -96: {
                int i = pos + 1;
                DvdControl.notifyStateWithExtras(33, new int[]{frame[i] & 255, frame[i + 1] & 255, ((frame[i + 2] << 8) & 65280) | (frame[i + 3] & 255), frame[i + 4] & 255}, null, null);
                return;
            }
            case -83:
                SoundConfig.moduleMode = frame[pos + 1];
                return;
            case -76: {
                int i2 = pos + 1;
                ToolkitMisc.makeInt(frame[i2], frame[i2 + 1]);
                ToolkitMisc.makeInt(frame[i2 + 2], frame[i2 + 3]);
                return;
            }
            case -63: {
                ByteRangeListener dataPort = DataDev.dataPort;
                if (dataPort != null) {
                    dataPort.onData(frame, pos + 1, arg - 1);
                }
                return;
            }
            case -42: {
                // Firmware upgrade: the device requests 1 KiB chunks by number
                byte[] firmware = TimeState.upgradeData;
                if (firmware != null) {
                    int i3 = pos + 1;
                    int chunkIndex = ToolkitMisc.makeInt(frame[i3], frame[i3 + 1]);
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
                        int[] requestPacket = new int[left + 4];
                        requestPacket[0] = 0;
                        requestPacket[1] = 214;
                        requestPacket[2] = frame[i3];
                        requestPacket[3] = frame[i3 + 1];
                        for (int i4 = 0; i4 < left; i4++) {
                            requestPacket[i4 + 4] = firmware[offset + i4];
                        }
                        int[] reqPkt = new int[3];
                        TimeState.upgradeState = 4;
                        reqPkt[0] = 4;
                        reqPkt[1] = chunkIndex;
                        reqPkt[2] = maxChunkCount;
                        DvdControl.notifyState(37, reqPkt);
                        ToolkitDev.write8288(requestPacket);
                        return;
                    }
                    TimeState.upgradeData = null;
                    if (chunkIndex == 65535) {
                        TimeState.upgradeState = 5;
                        DvdControl.notifyState(37, new int[]{5});
                        return;
                    }
                    if (chunkIndex == 65518) {
                        TimeState.upgradeState = 7;
                        DvdControl.notifyState(37, new int[]{7});
                        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TimeState.upgradeState = 0;
                                DvdControl.notifyState(37, new int[]{0});
                            }
                        }, 5000L);
                    }
                }
                return;
            }
            case -16:
                if (arg > 1) {
                    try {
                        DvdControl.setModuleVersion(new String(frame, pos + 1, arg - 1, TimeState.charset));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                return;
            case -15:
                if (TimeState.deviceInfo == null) {
                    TimeState.deviceInfo = new byte[184];
                }
                switch (frame[pos + 1]) {
                    case 0:
                        copyDeviceInfo(frame, pos + 2, arg - 2, 0, 36);
                        break;
                    case 1:
                        copyDeviceInfo(frame, pos + 2, arg - 2, 36, 36);
                        break;
                    case 2:
                        copyDeviceInfo(frame, pos + 2, arg - 2, 72, 36);
                        break;
                    case 3:
                        copyDeviceInfo(frame, pos + 2, arg - 2, 108, 60);
                        break;
                    case 4:
                        copyDeviceInfo(frame, pos + 2, arg - 2, 168, 16);
                        break;
                }
                if (DataMain.screenMode == 0) {
                    ChannelHolder.channelB.onNotify();
                    return;
                }
                return;
            case -1:
                if (frame[pos + 1] == -2) {
                    int state = TimeState.upgradeState;
                    if (state == 5) {
                        TimeState.upgradeState = 6;
                        DvdControl.notifyState(37, new int[]{6});
                        HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TimeState.upgradeState = 0;
                                DvdControl.notifyState(37, new int[]{0});
                            }
                        }, 5000L);
                    } else if (state != 7 && state != 0) {
                        TimeState.upgradeState = 0;
                        DvdControl.notifyState(37, new int[]{0});
                    }
                    TimeState.device.restart();
                    ToolkitDev.write8288(0, 255, 255);
                    SoundManager.releaseModule();
                }
                return;
            case 64:
                if (this.heartbeat.unlock(10000)) {
                    this.heartbeat.reset();
                    ToolkitDev.write8288(0, 112, 1);
                }
                applySource(frame, pos + 1, arg - 1);
                return;
            case 80:
            case 81:
            case 82: {
                String str = null;
                if (arg > 2) {
                    switch (frame[pos + 1]) {
                        case 1:
                            if (arg > 4 && frame[pos + 2] == -1 && frame[pos + 3] == -2) {
                                str = new String(frame, pos + 4, arg - 4);
                            } else {
                                str = new String(frame, pos + 2, arg - 2);
                            }
                            break;
                        case 2:
                            str = new String(frame, pos + 2, arg - 2);
                            break;
                        case 3:
                            try {
                                str = new String(frame, pos + 2, arg - 2, "UTF-8");
                                break;
                            } catch (UnsupportedEncodingException e5) {
                                e5.printStackTrace();
                                break;
                            }
                        default:
                            try {
                                str = new String(frame, pos + 2, arg - 2, TimeState.charset);
                                break;
                            } catch (UnsupportedEncodingException e6) {
                                e6.printStackTrace();
                                break;
                            }
                    }
                }
                switch (command) {
                    case 80:
                        DvdControl.setTitle(str);
                        return;
                    case 81:
                        DvdControl.setArtist(str);
                        return;
                    case 82:
                        DvdControl.setAlbum(str);
                        return;
                    default:
                        return;
                }
            }
            case 85:
                applyModeFlags(frame, pos + 1, arg - 1);
                return;
            case 96:
                switch (frame[pos + 7]) {
                    case 0:
                        DvdControl.setRepeatMode(1);
                        break;
                    case 1:
                        DvdControl.setRepeatMode(3);
                        break;
                    case 2:
                        DvdControl.setRepeatMode(4);
                        break;
                    case 3:
                        DvdControl.setRepeatMode(5);
                        break;
                    case 4:
                        DvdControl.setRepeatMode(2);
                        break;
                }
                DvdControl.setShuffle(frame[pos + 9] & 1);
                return;
            case 112:
                this.heartbeat.reset();
                updateStatus(frame, pos + 1, arg - 1);
                return;
            default:
                return;
        }
    }

    private static void copyDeviceInfo(byte[] frame, int from, int available, int offset, int count) {
        if (available >= count && from + count <= frame.length) {
            System.arraycopy(frame, from, TimeState.deviceInfo, offset, count);
        }
    }

    public final void updateStatus(byte[] data, int pos, int len) {
        for (int i = 0; i < 14; i++) {
            this.statusBytes[i] = data[pos + i] & 255;
        }
        SoundManager.sendSoundArray(this.statusBytes);
    }

    public final void applySource(byte[] data, int pos, int len) {
        this.src = data[pos + 1] & 255;
        int categoryId = data[pos + 3] & 255;
        int subCategoryId = data[pos + 4] & 255;
        int configId = data[pos + 5] & 255;
        TimeState.mediaType = categoryId;
        switch (configId) {
            case 176:
                JumpPage.launchAppByName("com.valdetra.dvd.usb");
                break;
            case 177:
                JumpPage.launchAppByName("com.valdetra.dvd.sd");
                break;
        }
        switch (this.src) {
            case 3:
                DvdControl.setPlayStatus(1);
                break;
            case 9:
            case 10:
                DvdControl.setPlayStatus(0);
                break;
            case 13:
                DvdControl.setPlayStatus(4);
                break;
            case 18:
                DvdControl.setPlayStatus(5);
                break;
            case 20:
                DvdControl.setPlayStatus(3);
                break;
        }
        switch (subCategoryId) {
            case 2:
                DvdControl.setDeviceType(1);
                if (this.src != 13) {
                    DvdControl.setPlayStatus(0);
                    break;
                }
                break;
            case 3:
                DvdControl.setDeviceType(5);
                break;
            case 4:
                DvdControl.setDeviceType(4);
                break;
            case 5:
                DvdControl.setDeviceType(2);
                break;
            case 11:
                if (this.src != 20) {
                    DvdControl.setPlayStatus(2);
                    break;
                }
                break;
            case 13:
                DvdControl.setDeviceType(3);
                break;
        }
        switch (categoryId) {
            case 0:
                DvdControl.setMediaKind(0);
                break;
            case 1:
                DvdControl.setMediaKind(1);
                break;
            case 2:
                DvdControl.setMediaKind(4);
                break;
            case 3:
                DvdControl.setMediaKind(2);
                break;
            case 4:
                DvdControl.setMediaKind(2);
                break;
            case 5:
                DvdControl.setMediaKind(2);
                break;
            case 6:
                DvdControl.setMediaKind(3);
                break;
            case 7:
                DvdControl.setMediaKind(2);
                break;
            case 8:
                DvdControl.setMediaKind(2);
                break;
            case 9:
                DvdControl.setMediaKind(4);
                break;
            case 10:
                DvdControl.setMediaKind(4);
                break;
            case 11:
                DvdControl.setMediaKind(4);
                break;
        }
        switch (categoryId) {
            case 0:
                DvdControl.setDisplayMode(0);
                DvdControl.setPlayMode(0);
                return;
            case 1:
                DvdControl.setDisplayMode(1);
                DvdControl.setPlayMode(1);
                return;
            case 2:
            default:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
                DvdControl.setDisplayMode(3);
                DvdControl.setPlayMode(0);
                return;
        }
    }
}
