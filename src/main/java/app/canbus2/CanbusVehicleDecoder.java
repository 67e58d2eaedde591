/*
 * Works out which of two framed protocols the incoming byte stream uses, reads a text field
 * carried by certain frames, and publishes a packed vehicle code through CanBusState.lastLevel and
 * CanbusFactory.sendParam. In modes 112 and 140, handleCanData counts incoming chunks and
 * alternates between parseFramesA (0x2E header, inverted-sum checksum) and parseFramesB (AA 55 or
 * 5A A5 header, sum-minus-one checksum) until one of them validates a frame and sets the static
 * protocolMode. The two parsers share one buffer and the same readPos, writePos and frameEnd
 * fields, and each compacts unparsed bytes to index 0 at the end of its call. send reads
 * protocolMode to wrap outgoing commands in the header and checksum of the detected protocol.
 */
package app.canbus2;

import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.CanbusManager;

import mode.ModeState;

import app.util.SystemUtil;

import app.core.AppContext;

import app.util.HexFormatter;

import util.log.LogType;

public class CanbusVehicleDecoder extends  CanBusHandler {

    /**
     * Per-instance reassembly area used by both parseFramesA and parseFramesB; at the end of each
     * parse call the bytes already parsed are shifted out and the rest move to index 0.
     */
    public final byte[] buffer = new byte[1024];
    public int writePos = 0;    // 缓冲区当前写入位置
    public int readPos = 0;     // 缓冲区当前解析实时位置
    public int frameEnd = 0;    // 缓冲区当前实时帧结束位置

    // 协议检测状态（-1=未知，1=offsetB 协议，2=offsetA 协议）
    public static int protocolMode = -1;
    /**
     * Static, so every instance shares it; while protocolMode is -1, its value decides which
     * parser handleCanData tries.
     */
    public static int frameCounter = 0; // 上电后接收到数据的计数
    /**
     * Top byte of the published code: parseFramesB sets it to 2, and parseFramesA sets it to 3
     * when the text field contains RZ.
     */
    public static int vehicleSeries = 0; // 车型系列
    /**
     * Low 24 bits of the published code, filled by parseVehicleInfo or parseVehicleInfoAlt; it
     * persists, so a later frame without a text field republishes the last value.
     */
    public static int vehicleInfo = 0;

    @Override
    public void handleCanData(byte[] values) {
        super.handleCanData(values);

        // While CanbusManager reports isPendingFlagged, every raw chunk is also forwarded
        // unchanged as unsigned ints under parameter 1019, whatever the mode.
        if (CanbusManager.getInstance().isPendingFlagged()) {
            CanbusFactory.sendParam(1019, SystemUtil.bytesToUnsignedInts(values));
        }

        if ((values != null) && (values.length > 0)) {
            // Schedule while protocolMode is -1: the counter wraps from 11 to 0, so counts 0-4 go
            // to parseFramesA, 5-9 to parseFramesB and 10 to neither, and the first chunk counted
            // from zero gets count 1. Once a parser validates a frame and sets protocolMode, only
            // that parser's branch runs.
            frameCounter++;
            if((protocolMode == -1) && (frameCounter > 10)){
                frameCounter = 0;
            }
            // Outside modes 112 and 140 the bytes are not parsed here at all.
            if(ModeState.modeId == 112
                    || ModeState.modeId == 140) {
                if(((protocolMode == -1) && (frameCounter < 5)) || (protocolMode == 2)){
                    this.parseFramesA(values);
                }else if(((protocolMode == -1) && (frameCounter < 10)) || (protocolMode == 1)){
                    this.parseFramesB(values);
                }
            }
        } else {
            // A null or empty chunk restarts detection from the beginning.
            frameCounter = 0;
            protocolMode = -1;
        }
    }

    @Override
    public void send(int... values){
        // Outside modes 112 and 140 the values go out unchanged.
        if((ModeState.modeId == 112)
                || (ModeState.modeId == 140)){
            if (protocolMode == 1) {
                // protocolMode 1 layout: [233, 90, 165, values[1]..values[n-1], checksum]. 90 and
                // 165 are the 5A A5 pair that parseFramesB accepts as a header, and values[0] is
                // not copied.
                int[] combinedFrame = new int[values.length + 3];

                combinedFrame[0] = 233;
                combinedFrame[1] = 90;
                combinedFrame[2] = 165;
                for (int i = 3; i < combinedFrame.length - 1; i++) {
                    combinedFrame[i] = values[i - 2];
                }

                // Recalculate checksum
                combinedFrame[combinedFrame.length - 1] = 0;
                for (int i = 1; i < values.length; i++) {
                    combinedFrame[combinedFrame.length - 1]+= values[i];
                }
                // The checksum is the sum of values[1] onward, minus one, masked to a byte;
                // send(0x00, 0x10, 0x20) sends 233 90 165 0x10 0x20 0x2F.
                combinedFrame[combinedFrame.length - 1] = (combinedFrame[combinedFrame.length - 1] - 1) & 0xFF;

                CanBusHandler.sendFrame(combinedFrame);
                AppContext.getSettingsStore().log(LogType.CANBUS, "WR---->: " + app.util.HexFormatter.formatRange(combinedFrame, 1, combinedFrame.length - 1));

            } else if (protocolMode == 2) {
                // protocolMode 2 layout: [233, 46, values[1]..values[n-1], checksum], where 46 is
                // the 0x2E header that parseFramesA scans for.
                int[] combinedFrame = new int[values.length + 2];

                combinedFrame[0] = 233;
                combinedFrame[1] = 46;
                for (int i = 2; i < combinedFrame.length - 1; i++) {
                    combinedFrame[i] = values[i - 1];
                }

                // Recalculate checksum
                combinedFrame[combinedFrame.length - 1] = 0;
                for (int i = 1; i < values.length; i++) {
                    combinedFrame[combinedFrame.length - 1]+= values[i];
                }
                // The checksum is the sum of values[1] onward with its low eight bits inverted;
                // send(0x00, 0x10, 0x20) ends with 0x30 ^ 0xFF = 0xCF.
                combinedFrame[combinedFrame.length - 1] ^= 0xFF;
                CanBusHandler.sendFrame(combinedFrame);
                AppContext.getSettingsStore().log(LogType.CANBUS, "WR---->: " + app.util.HexFormatter.formatRange(combinedFrame, 1, combinedFrame.length - 1));
            } else {
                // While the protocol is still unknown, commands use the same layout and checksum
                // as protocolMode 2.
                int[] combinedFrame = new int[values.length + 2];

                combinedFrame[0] = 233;
                combinedFrame[1] = 46;
                for (int i = 2; i < combinedFrame.length - 1; i++) {
                    combinedFrame[i] = values[i - 1];
                }

                // Recalculate checksum
                combinedFrame[combinedFrame.length - 1] = 0;
                for (int i = 1; i < values.length; i++) {
                    combinedFrame[combinedFrame.length - 1] += values[i];
                }
                combinedFrame[combinedFrame.length - 1] ^= 0xFF;
                CanBusHandler.sendFrame(combinedFrame);
                AppContext.getSettingsStore().log(LogType.CANBUS, "WR---->: " + app.util.HexFormatter.formatRange(combinedFrame, 1, combinedFrame.length - 1));

            }
        } else {
            CanBusHandler.sendFrame(values);
        }
    }

    /**
     * Maps a text field to a code using the first substring that matches in the fixed order below,
     * so the order decides between tokens that overlap; no match gives 0, and a null string throws
     * NullPointerException. The result packs brandId into bits 0-7, subId into 8-15 and noneId
     * into 16-23. For example, a string whose first match is DF gives 0x07 | 0x15<<8 | 0x3A<<16 =
     * 0x3A1507.
     */
    public static int parseVehicleInfo(String info) {
        int brandId = 0;
        int subId = 0;
        int noneId = 0;

        if (info.contains("VW")) {
            brandId = 0x02;
        } else if (info.contains("AUDI")) {
            brandId = 0x27;
        } else if (info.contains("Benz")) {
            brandId = 0x25;
        } else if (info.contains("BMW")) {
            brandId = 0x24;
        } else if (info.contains("OP")) {
            brandId = 0x70;
        } else if (info.contains("GM")) {
            brandId = 0x03;
        } else if (info.contains("FD")) {
            brandId = 0x04;
        } else if (info.contains("JEEP")) {
            brandId = 0x23;
            subId = 0x29;
        } else if (info.contains("AR")) {
            brandId = 0x62;
        } else if (info.contains("FIAT")) {
            brandId = 0x21;
        } else if (info.contains("PSA")) {
            brandId = 0x37;
        } else if (info.contains("Renault")) {
            brandId = 0x1F;
        } else if (info.contains("DF") && !info.contains("DFMC")) {
            brandId = 0x07;
            subId = 0x15;
            noneId = 0x3A;
        } else if (info.contains("FT")) {
            brandId = 0x06;
        } else if (info.contains("HD")) {
            brandId = 0x05;
        } else if (info.contains("MZD")) {
            brandId = 0x2D;
        } else if (info.contains("MB")) {
            brandId = 0x22;
        } else if (info.contains("LM")) {
            brandId = 0x32;
        } else if (info.contains("HYK")) {
            brandId = 0x08;
        } else if (info.contains("SL")) {
            brandId = 0x5F;
        } else if (info.contains("VOLVO")) {
            brandId = 0x2C;
        } else if (info.contains("LR")) {
            brandId = 0x39;
        } else if (info.contains("VF")) {
            brandId = 0x6A;
        } else if (info.contains("LADA")) {
            brandId = 0x33;
        } else if (info.contains("UAZ")) {
            brandId = 0x57;
        } else if (info.contains("TATA")) {
            brandId = 0x4C;
        } else if (info.contains("Mahindra")) {
            brandId = 0x55;
        } else if (info.contains("SU") && !info.contains("BISU")) {
            brandId = 0x38;
        } else if (info.contains("QR")) {
            brandId = 0x11;
        } else if (info.contains("YQBT")) {
            brandId = 0x0D;
        } else if (info.contains("HT")) {
            brandId = 0x45;
        } else if (info.contains("SAIC")) {
            brandId = 0x10;
            subId = 0x19;
            noneId = 0x28;
        } else if (info.contains("Baoj")) {
            brandId = 0x17;
            subId = 0x41;
        } else if (info.contains("JAC")) {
            brandId = 0x18;
        } else if (info.contains("GAC")) {
            brandId = 0x12;
        } else if (info.contains("GRW")) {
            brandId = 0x1C;
        } else if (info.contains("HM")) {
            brandId = 0x0E;
        } else if (info.contains("JL")) {
            brandId = 0x31;
        } else if (info.contains("BISU")) {
            brandId = 0x44;
        } else if (info.contains("GiL")) {
            brandId = 0x1A;
        } else if (info.contains("ZH")) {
            brandId = 0x1B;
        } else if (info.contains("LF")) {
            brandId = 0x1D;
        } else if (info.contains("DN")) {
            brandId = 0x26;
        } else if (info.contains("ChAn")) {
            brandId = 0x13;
        } else if (info.contains("BAIC")) {
            brandId = 0x1E;
        } else if (info.contains("ZT")) {
            brandId = 0x16;
        } else if (info.contains("JB")) {
            brandId = 0x3C;
        } else if (info.contains("HH")) {
            brandId = 0x4D;
        } else if (info.contains("YM")) {
            brandId = 0x42;
        } else if (info.contains("DFMC")) {
            brandId = 0x14;
        } else if (info.contains("LG")) {
            brandId = 0x4A;
        } else if (info.contains("WC")) {
            brandId = 0x3D;
        } else if (info.contains("LW")) {
            brandId = 0x46;
        } else if (info.contains("GZ")) {
            brandId = 0x49;
        } else if (info.contains("HQ")) {
            brandId = 0x59;
        } else if (info.contains("SWM")) {
            brandId = 0x3B;
        }

        return brandId & 0xFF | ((subId << 8) & 0xFF00) | ((noneId << 16) & 0xFF0000);
    }

    /**
     * Same first-match lookup as parseVehicleInfo with a different token table and only two
     * fields: brandId in bits 0-7 and subId in bits 8-15. A string whose first match is JP returns
     * 0x23 | 0x34<<8 = 0x3423; no match returns 0.
     */
    public static int parseVehicleInfoAlt(String info) {
        int brandId = 0;
        int subId = 0;

        if (info.contains("VW")) {
            brandId = 0x02;
        } else if (info.contains("PA")) {
            brandId = 0x37;
        } else if (info.contains("FTF") || info.contains("FT")) {
            brandId = 0x21;
            subId = 0x37;
        } else if (info.contains("AR")) {
            brandId = 0x62;
        } else if (info.contains("LN")) {
            brandId = 0x07;
            subId = 0x1F;
        } else if (info.contains("UA")) {
            brandId = 0x57;
        } else if (info.contains("LD")) {
            brandId = 0x33;
        } else if (info.contains("AB")) {
            brandId = 0x5B;
        } else if (info.contains("AU")) {
            brandId = 0x27;
        } else if (info.contains("BM")) {
            brandId = 0x24;
        } else if (info.contains("BZ")) {
            brandId = 0x25;
        } else if (info.contains("OP") || info.contains("GM")) {
            brandId = 0x02;
        } else if (info.contains("FD")) {
            brandId = 0x04;
        } else if (info.contains("JP")) {
            brandId = 0x23;
            subId = 0x34;
        } else if (info.contains("TA")) {
            brandId = 0x4C;
        } else if (info.contains("MA")) {
            brandId = 0x55;
        } else if (info.contains("TY") || info.contains("LS")) {
            brandId = 0x06;
        } else if (info.contains("HD")) {
            brandId = 0x05;
        } else if (info.contains("NS")) {
            brandId = 0x07;
        } else if (info.contains("IF")) {
            brandId = 0x3A;
        } else if (info.contains("SZ")) {
            brandId = 0x32;
        } else if (info.contains("IZ")) {
            brandId = 0x31;
        } else if (info.contains("MZ")) {
            brandId = 0x2D;
        } else if (info.contains("MT")) {
            brandId = 0x22;
        } else if (info.contains("HY")) {
            brandId = 0x08;
        } else if (info.contains("PT")) {
            brandId = 0x3E;
        } else if (info.contains("PD")) {
            brandId = 0x69;
        } else if (info.contains("BJ")) {
            brandId = 0x17;
        } else if (info.contains("BA")) {
            brandId = 0x1E;
        } else if (info.contains("FW")) {
            brandId = 0x0D;
        } else if (info.contains("BY")) {
            brandId = 0x0F;
        } else if (info.contains("GA")) {
            brandId = 0x12;
        } else if (info.contains("SA")) {
            brandId = 0x28;
        } else if (info.contains("DF")) {
            brandId = 0x14;
        } else if (info.contains("HM")) {
            brandId = 0x0E;
        } else if (info.contains("GL")) {
            brandId = 0x1A;
        } else if (info.contains("RF")) {
            brandId = 0x18;
        } else if (info.contains("LF")) {
            brandId = 0x1D;
        } else if (info.contains("SA")) {
            brandId = 0x19;
            subId = 0x10;
        } else if (info.contains("CR")) {
            brandId = 0x11;
        } else if (info.contains("CN")) {
            brandId = 0x13;
        } else if (info.contains("CC")) {
            brandId = 0x1C;
        } else if (info.contains("SR")) {
            brandId = 0x38;
        }

        return brandId & 0xFF | ((subId << 8) & 0xFF00);
    }

    /**
     * Frame layout: a 0x2E header, a type byte, a length byte N, then N bytes, with the checksum
     * right after them at header+N+3. The checksum is the bitwise inverse of the 8-bit sum of
     * every byte from the type byte up to the checksum.
     */
    public void parseFramesA(byte[] values) {
        int frameStart; // 当前解析帧开头
        // Overflow drops everything buffered, including a pending frame left by either parser.
        if (writePos + values.length > buffer.length) {
            writePos = 0;
            readPos = 0;
            frameEnd = 0;
        }
        System.arraycopy(values,0,buffer,writePos,values.length);
        writePos += values.length;

        // Finishes a frame whose header the previous call left at index 0, once its checksum byte
        // has arrived.
        if(frameEnd != 0){
            if(frameEnd < writePos) {
                byte checksum = buffer[1];
                for (int i = 2; i < frameEnd; i++) {
                    checksum += buffer[i];
                }

                // Example: 2E 01 02 AA BB 97 is valid, since 01+02+AA+BB wraps to 0x68 and ~0x68
                // is 0x97.
                if (((byte) (~checksum)) == buffer[frameEnd]) {
                    protocolMode = 2;
                    // Until a vehicle code is known, every valid frame sends this request; send
                    // wraps it in the 0x2E header because protocolMode is now 2.
                    if (CanBusState.lastLevel == 0) {
                        send(0xE3, 0x90, 0x01, 0xD9);//请求获取车型
                    }

                    // A type byte of 0x69 with 0x87 as the first data byte marks a frame whose
                    // other N-1 data bytes are a text field, decoded with the platform default
                    // charset.
                    if ((buffer[1] == 0x69) && (buffer[3] == (byte)0x87)) {
                        String canbusVer = new String(buffer, 4, Math.max(0, (buffer[2] & 0xFF) - 1));
                        AppContext.getSettingsStore().log(LogType.CANBUS, "Canbus Ver: 2222222222 === " + canbusVer);
                        if (canbusVer.contains("RZ")) {
                            vehicleSeries = 3;
                            vehicleInfo = parseVehicleInfo(canbusVer);
                            // Packs vehicleSeries into the top byte above the 24-bit vehicleInfo;
                            // series 3 with 0x3A1507 gives 0x033A1507, which is stored and
                            // published under parameter 1051.
                            CanBusState.lastLevel = (vehicleSeries << 24 & 0xFF000000) | (vehicleInfo & 0x00FFFFFF);
                            CanbusFactory.sendParam(1051, CanBusState.lastLevel);
                            AppContext.getSettingsStore().log(LogType.CANBUS, "DataCanbus.sCanbusTypeInfo: 2222222222 === 0x" + Integer.toHexString(CanBusState.lastLevel));
                        }
                    }

                    // Passes on the frame without its header and checksum: frameEnd-1 bytes
                    // starting at the type byte.
                    CanBusState.frameSink.dispatchFrame(buffer, 1, frameEnd - 1);

                    readPos = frameEnd + 1;
                }else{
                    // On a mismatch only the header byte is skipped, so a header inside the
                    // rejected bytes is still found.
                    readPos = 1;
                }
                frameEnd = 0;
            }else{
                return;
            }
        }

        // A frame needs its header, type and length bytes, so the scan stops two bytes before
        // writePos; those bytes remain for the next call.
        for(; readPos < (writePos-2); readPos++){

            if((buffer[readPos] == 0x2E)){
                frameStart = readPos;
                frameEnd = buffer[readPos + 2] & 0xFF;
                if((frameEnd <= 512)) {
                    // frameEnd becomes the absolute index of the checksum: header + 3 + N.
                    frameEnd += (frameStart + 3);
                    if (frameEnd < writePos) {
                        //校验
                        byte checksum = buffer[frameStart + 1];
                        for (int i = frameStart + 2; i < frameEnd; i++) {
                            checksum += buffer[i];
                        }

                        if (((byte) (~checksum)) == buffer[frameEnd]) {

                            protocolMode = 2;

                            if (CanBusState.lastLevel == 0) {
                                send(0xE3, 0x90, 0x01, 0xD9);//请求获取车型
                            }

                            if ((buffer[readPos + 1] == 0x69) && (buffer[readPos + 3] == (byte) 0x87)) {
                                String canbusVer = new String(buffer, readPos + 4, Math.max(0, (buffer[readPos + 2] & 0xFF) - 1));
                                AppContext.getSettingsStore().log(LogType.CANBUS, "Canbus Ver: 11111111 === " + canbusVer);
                                if (canbusVer.contains("RZ")) {
                                    vehicleSeries = 3;
                                    vehicleInfo = parseVehicleInfo(canbusVer);
                                    CanBusState.lastLevel = (vehicleSeries << 24 & 0xFF000000) | (vehicleInfo & 0x00FFFFFF);
                                    CanbusFactory.sendParam(1051, CanBusState.lastLevel);
                                    AppContext.getSettingsStore().log(LogType.CANBUS, "DataCanbus.sCanbusTypeInfo: 1111111 === 0x" + Integer.toHexString(CanBusState.lastLevel));
                                }
                            }

                            // The loop increment then steps past the checksum.
                            readPos = frameEnd;
                            frameEnd = 0;

                        } else {
                            frameEnd = 0;
                            readPos += 1;
                        }
                    } else {
                        // 帧未接收完整，保存相对帧头的结束位置
                        frameEnd -= frameStart;
                        // The break leaves readPos on the header, so compaction moves it to index
                        // 0 and the relative frameEnd becomes the absolute checksum index on the
                        // next call.
                        break;
                    }
                }else{
                    frameEnd = 0;
                }
            }
        }

        // Moves unparsed bytes to the front, so an incomplete frame's header is at index 0 for
        // whichever parser runs next.
        if(readPos!=0){
            writePos -= readPos;
            if (writePos > 0) {
                System.arraycopy(buffer,readPos,buffer,0,writePos);
            }
            readPos = 0;
        }
    }

    /**
     * Frame layout: a two-byte header AA 55 or 5A A5, a length byte N, N+1 more bytes, then the
     * checksum at header+N+4. The checksum is the 8-bit sum of the bytes from the length byte up
     * to the checksum, minus one.
     */
    public void parseFramesB(byte[] values) {
        int frameStart; // 当前解析帧开头
        if (writePos + values.length > buffer.length) {
            writePos = 0;
            readPos = 0;
            frameEnd = 0;
        }

        System.arraycopy(values,0,buffer,writePos,values.length);
        writePos += values.length;

        if(frameEnd != 0){
            if(frameEnd < writePos) {

                byte checksum = buffer[2];
                for (int i = 3; i < frameEnd; i++) {
                    checksum += buffer[i];
                }
                checksum -= 1;
                checksum &= 0xFF;
                // Example: AA 55 02 F0 41 42 74 is valid: 02+F0+41+42 = 0x175, minus one is 0x174,
                // and its low byte 0x74 matches.
                if (checksum == buffer[frameEnd]) {
                    // Any valid frame sets protocol B and vehicle series 2.
                    protocolMode = 1;
                    vehicleSeries = 2;
                    // 0xF0 right after the length byte marks a frame whose next N bytes are a text
                    // field; other frames keep the vehicleInfo already held.
                    if(buffer[3] == (byte)0xF0){
                        String canbusVer = new String(buffer, 4, buffer[2] & 0xFF);
                        vehicleInfo = parseVehicleInfoAlt(canbusVer);
                    }
                    // The packed code is stored and published for every valid frame, not just for
                    // text frames.
                    CanBusState.lastLevel = (vehicleSeries << 24 & 0xFF000000) | (vehicleInfo & 0x00FFFFFF);
                    CanbusFactory.sendParam(1051, CanBusState.lastLevel);

                    readPos = frameEnd + 1;
                }else{
                    // On a mismatch only the first header byte is skipped, and scanning restarts
                    // from the second.
                    readPos = 2;
                }
                frameEnd = 0;
            }else{
                return;
            }
        }

        // The scan needs a two-byte header and the length byte from readPos on, so it stops three
        // bytes before writePos.
        for(; readPos < (writePos-3); readPos++){

            if(((buffer[readPos] == (byte)0xAA) && (buffer[readPos + 1] == (byte)0x55)) ||
                    ((buffer[readPos] == (byte)0x5A) && (buffer[readPos + 1] == (byte)0xA5))){
                frameStart = readPos;
                if(frameEnd <= 512) {
                    // frameEnd is the absolute checksum index: header + N + 4.
                    frameEnd = (buffer[readPos + 2] & 0xFF) + 4 + readPos;
                    if (frameEnd < writePos) {
                        //校验
                        byte checksum = buffer[frameStart + 2];
                        for (int i = frameStart + 3; i < frameEnd; i++) {
                            checksum += buffer[i];
                        }

                        checksum -= 1;
                        checksum &= 0xFF;
                        if (checksum == buffer[frameEnd]) {

                            protocolMode = 1;
                            vehicleSeries = 2;
                            if(buffer[readPos + 3] == (byte)0xF0){
                                String canbusVer = new String(buffer, readPos + 4, buffer[readPos + 2] & 0xFF);
                                vehicleInfo = parseVehicleInfoAlt(canbusVer);
                            }
                            CanBusState.lastLevel = (vehicleSeries << 24 & 0xFF000000) | (vehicleInfo & 0x00FFFFFF);
                            CanbusFactory.sendParam(1051, CanBusState.lastLevel);
                            // The loop increment then moves past the checksum.
                            readPos = frameEnd;
                            frameEnd = 0;

                        } else {
                            frameEnd = 0;
                            readPos += 1;
                        }
                    } else {
                        // 帧未接收完整，保存相对帧头的结束位置
                        frameEnd -= frameStart;
                        // As in parseFramesA, the relative offset becomes absolute once compaction
                        // puts this header at index 0.
                        break;
                    }
                }else{
                    frameEnd = 0;
                }
            }
        }

        // Same compaction as parseFramesA on the same fields, so bytes one parser leaves behind
        // are scanned by the other when handleCanData switches between them.
        if(readPos!=0){
            writePos -= readPos;
            if (writePos > 0) {
                System.arraycopy(buffer,readPos,buffer,0,writePos);
            }
            readPos = 0;
        }
    }

}
