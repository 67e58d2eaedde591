package app.canbus2;

import dev.ToolkitDev;
import media.TimeState;
import radio.RadioState;
import module.main.DataMain;
import app.tuner.TempState;

// Builds the frames sent to the MCU; every frame is sent with a leading 0xE3.
public class CommandPackets {
    static public int defaultLevelI = 15;
    static public int defaultLevelJ = 15;
    static public int countdown = 0;
    /**
     * Hands repeatTask over and arms it with a count of 5.
     */
    static public Runnable repeatStartTask = new Runnable() {
        @Override
        public void run() {
            DisplayHelper.pendingVolumeToggle(repeatTask);
            // Set after handing repeatTask over; repeatTask reads this value on each run.
            countdown = 5;
        }
    };
    // Resends the 0x81 frame until the countdown runs out, then removes itself
    static public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            // Decrements before testing. After countdown is set to 5, the frame goes out on four
            // runs (4, 3, 2, 1) and the fifth run removes the task. If it runs while countdown is
            // still 0, it drops to -1 and the task removes itself without sending.
            countdown--;
            if (countdown > 0) {
                // 227 and 129 are 0xE3 and 0x81. The frame is the leading byte, the command, a
                // length of 1, then DataMain.accOn.
                ToolkitDev.sendMcuData(227, 129, 1, DataMain.accOn);
            } else {
                DisplayHelper.removeTask(repeatTask);
                // Leaves countdown at 5 for the next cycle.
                countdown = 5;
            }
        }
    };
    static public boolean pending = false;
    static public boolean active = false;
    static public int counter = 0;

    public static void sendStatusFrame() {
        int[] toSend = new int[6];
        toSend[0] = 130;
        // 4 is the number of payload bytes that follow. sendModeFrame2 also starts with 0x82, but
        // with length 1.
        toSend[1] = 4;
        fillModeCode(toSend);
        // App ids not listed leave bytes 3 and 4 at zero.
        switch (DataMain.currentAppId){
            case 1:
                if(((RadioState.band>=65536)&&(RadioState.band<=65538))){

                    // Division binds tighter than the shift, so FM bands send frequency/10 high
                    // byte first. 10110 becomes 1011 = 0x03F3, sent as 0x03, 0xF3. AM bands send
                    // the frequency itself.
                    toSend[3] = (RadioState.frequency/10>>8)&0xFF;
                    toSend[4] = (RadioState.frequency/10)&0xFF;
                }else{
                    toSend[3] = (RadioState.frequency>>8)&0xFF;
                    toSend[4] = RadioState.frequency&0xFF;
                }
                break;
            case 4:
                toSend[3] = (TimeState.trackNumber>>8)&0xFF;
                toSend[4] = TimeState.trackNumber&0xFF;
                break;
            case 6:
                toSend[3] = 0;
                // The temperature value is sent unmasked, and only when TempState.mode is 1;
                // otherwise 0.
                toSend[4] = (TempState.mode ==1)?TempState.value:0;
                break;
            case 8:
                toSend[3] = (DataMain.trackNumber>>8)&0xFF;
                toSend[4] = (DataMain.trackNumber)&0xFF;
                break;
            case 10:
                toSend[3] = (DataMain.trackNumber>>8)&0xFF;
                toSend[4] = (DataMain.trackNumber)&0xFF;
                break;
        }
        int[] statusFrameNew = new int[7];
        statusFrameNew[0] = 0xE3;

        // Shifts the payload one place to make room for the leading 0xE3, giving a 7-byte frame.
        for(int i = 0; i < 6; i++){
            statusFrameNew[i+1] = toSend[i];
        }
        ToolkitDev.sendMcuData(statusFrameNew);
    }

    public static int scaleValue2(int value) {
        // Integer division truncates. 253 gives 10 and 126 gives 4 (1260/253 = 4.98), so 0..253
        // maps to 0..10.
        return value * 10 / 253;
    }

    public static void fillModeBytes(int[] arr) {
        // A null array, or one shorter than 4, is left untouched.
        if (arr != null && arr.length >= 4) {
            switch (DataMain.currentAppId) {
                case 1:
                    arr[2] = 0x01;
                    arr[3] = 0x01;
                    break;
                case 2:
                    arr[2] = 0x05;
                    arr[3] = 0x00;
                    break;
                case 3:
                    arr[2] = 0x0B;
                    arr[3] = 0x00;

                    break;
                case 4:
                    // A sourceType other than 1, 2 or 3 leaves bytes 2 and 3 as they were.
                    if(TimeState.sourceType==1){
                        arr[2] = 0x08;
                        arr[3] = 0x00;

                    }else if(TimeState.sourceType==2){
                        arr[2] = 0x08;
                        arr[3] = 0x00;
                    }else if(TimeState.sourceType==3){
                        arr[2] = 0x08;
                        arr[3] = 0x00;
                    }
                    break;
                case 5:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 6:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 7:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 8:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                case 10:
                    arr[2] = 0x08;
                    arr[3] = 0x00;
                    break;
                default:
                    arr[2] = 0x00;
                    arr[3] = 0x00;
                    break;
            }

        }
    }

    public static void sendTextFrame() {
        int[] toSend = new int[33];
        toSend[0] = 144;
        // 31 payload bytes follow, so the frame holds 33 before the leading 0xE3. Text characters
        // go at every other index from 4.
        toSend[1] = 31;
        fillTextCode(toSend);
        switch (DataMain.currentAppId){
            case 1:
                if (RadioState.band == 65536) {
                    toSend[4]='F';
                    toSend[6]='1';
                } else if (RadioState.band == 65537) {
                    toSend[4]='F';
                    toSend[6]='2';
                } else if (RadioState.band == 65538) {
                    toSend[4]='F';
                    toSend[6]='3';
                } else if (RadioState.band == 0) {
                    toSend[4]='A';
                    toSend[6]='1';
                } else if (RadioState.band == 1) {
                    toSend[4]='A';
                    toSend[6]='2';
                }
                toSend[8]=' ';
                if ((RadioState.band >= 65536)&&(RadioState.band <= 65538)) {
                    // The leading digit is not reduced mod 10, so it is a digit only while
                    // frequency is below 100000. Example: 10110 is written as "101.10Mhz".
                    toSend[10]=(RadioState.frequency/10000)+'0';
                    toSend[12]=((RadioState.frequency/1000)%10)+'0';
                    toSend[14]=((RadioState.frequency/100)%10)+'0';
                    toSend[16]='.';
                    toSend[18]=((RadioState.frequency/10)%10)+'0';
                    toSend[20]=((RadioState.frequency)%10)+'0';
                    toSend[22]='M';
                    toSend[24]='h';
                    toSend[26]='z';
                } else {
                    // Only the last four digits are written. 1602 gives "1602Khz", while 10000 or
                    // more loses its leading digit.
                    toSend[10]=(RadioState.frequency/1000)%10+'0';
                    toSend[12]=((RadioState.frequency/100)%10)+'0';
                    toSend[14]=((RadioState.frequency/10)%10)+'0';
                    toSend[16]=((RadioState.frequency)%10)+'0';
                    toSend[18]='K';
                    toSend[20]='h';
                    toSend[22]='z';
                }
                break;
            case 8:
            case 10:
                toSend[4]='M';
                toSend[6]='P';
                toSend[8]='3';
                toSend[10]=' ';
                // Minutes come from playTime%3600, so hours are dropped and the value stays 0..59.
                // The hundreds digit is therefore always '0'. Example: 3725 s is written as
                // "002:005".
                toSend[12]=(DataMain.playTime%3600)/60/100+'0';
                toSend[14]=((DataMain.playTime%3600)/60/10)%10+'0';
                toSend[16]=(DataMain.playTime%3600)/60%10+'0';
                toSend[18]=':';
                // Seconds are 0..59, so this digit is always '0'.
                toSend[20]=((DataMain.playTime%3600)%60)/100+'0';
                toSend[22]=(((DataMain.playTime%3600)%60)/10)%10+'0';
                toSend[24]=((DataMain.playTime%3600)%60)%10+'0';
                break;
            case 13:
                toSend[4]='C';
                toSend[6]=' ';
                toSend[8]='D';
                break;
            case 4:
                if(TimeState.sourceType==1){
                    toSend[4]='D';
                    toSend[6]='V';
                    toSend[8]='D';
                }else if(TimeState.sourceType==2){
                    toSend[4]='S';
                    toSend[6]='D';
                    toSend[8]=' ';
                }else if(TimeState.sourceType==3){
                    toSend[4]='M';
                    toSend[6]='P';
                    toSend[8]='3';
                }
                toSend[10]=' ';
                toSend[12]=(TimeState.playTime % 3600)/60/100+'0';
                toSend[14]=(TimeState.playTime % 3600)/60/10%10+'0';
                toSend[16]=(TimeState.playTime % 3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=(TimeState.playTime % 3600)%60/100+'0';
                toSend[22]=(TimeState.playTime % 3600)%60/10%10+'0';
                toSend[24]=(TimeState.playTime % 3600)%60%10+'0';
                break;
            case 5:
                toSend[4]='A';
                toSend[6]='U';
                toSend[8]='X';
                break;
            case 6:
                // This app id puts the raw temperature value in byte 4 instead of a character. It
                // is 0 unless TempState.mode is 1.
                toSend[3] = 0;
                toSend[4] = (TempState.mode ==1)?TempState.value:0;
                break;
        }
        int[] textFrame = new int[34];
        textFrame[0] = 0xE3;
        for(int i = 0; i < 33; i++){
            textFrame[i+1] = toSend[i];
        }
        ToolkitDev.sendMcuData(textFrame);
    }

    public static void fillStateBytes(int[] data) {
        if (data != null && data.length >= 4) {
            switch (DataMain.currentAppId) {
                case 1:
                    // AM bands write 0x01 and 29, and FM bands write 0x01 and 0x00. Any other band
                    // value, and app ids 4 to 7, leave bytes 2 and 3 unchanged.
                    if (RadioState.band == 0||RadioState.band == 1) {
                        data[2] = 0x01;
                        data[3] = 29;
                    } else {
                        switch (RadioState.band) {
                            case 65536:
                                data[2] = 0x01;
                                data[3] = 0x00;
                                break;
                            case 65537:
                                data[2] = 0x01;
                                data[3] = 0x00;
                                break;
                            case 65538:
                                data[2] = 0x01;
                                data[3] = 0x00;
                                break;
                        }
                    }
                    break;
                case 2:
                case 3:
                    data[2] = 0x0B;
                    data[3] = 0x00;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 8:
                case 10:
                    data[2] = 0x08;
                    data[3] = 0x00;
                    break;
                default:
                    data[2] = 0x00;
                    data[3] = 0x00;
                    break;
            }

        }
    }

    public static void sendFullFrame() {
        int[] toSend = new int[35];
        toSend[0] = 144;
        // 33 payload bytes follow, so the frame holds 35 before the leading 0xE3. sendTextFrame
        // uses the same 0x90 command with length 31.
        toSend[1] = 33;
        fillPowerCode(toSend);
        switch (DataMain.currentAppId){
            case 1:
                if (RadioState.band == 65536) {
                    toSend[4]='F';
                    toSend[6]='M';
                    toSend[8]='1';
                } else if (RadioState.band == 65537) {
                    toSend[4]='F';
                    toSend[6]='M';
                    toSend[8]='2';
                } else if (RadioState.band == 65538) {
                    toSend[4]='F';
                    toSend[6]='M';
                    toSend[8]='3';
                } else if (RadioState.band == 0) {
                    toSend[4]='A';
                    toSend[6]='M';
                    toSend[8]='1';
                } else if (RadioState.band == 1) {
                    toSend[4]='A';
                    toSend[6]='M';
                    toSend[8]='2';
                }
                toSend[10]=' ';
                if ((RadioState.band >= 65536)&&(RadioState.band <= 65538)) {
                    toSend[12]=(RadioState.frequency/10000)+'0';
                    toSend[14]=((RadioState.frequency/1000)%10)+'0';
                    toSend[16]=((RadioState.frequency/100)%10)+'0';
                    toSend[18]='.';
                    toSend[20]=((RadioState.frequency/10)%10)+'0';
                    toSend[22]=((RadioState.frequency)%10)+'0';
                    toSend[24]='M';
                    toSend[26]='h';
                    toSend[28]='z';
                } else {
                    toSend[12]=(RadioState.frequency/1000)%10+'0';
                    toSend[14]=((RadioState.frequency/100)%10)+'0';
                    toSend[16]=((RadioState.frequency/10)%10)+'0';
                    toSend[18]=((RadioState.frequency)%10)+'0';
                    toSend[20]='K';
                    toSend[22]='h';
                    toSend[24]='z';
                }
                // After the text, bytes 33 and 34 carry the FM frequency/10 or the AM frequency,
                // high byte first.
                if ((RadioState.band>=65536)&&(RadioState.band<=65538)) {
                    toSend[33]=(RadioState.frequency/10>>8)&0xFF;
                    toSend[34]=(RadioState.frequency/10)&0xFF;
                } else {
                    toSend[33]=(RadioState.frequency>>8)&0xFF;
                    toSend[34]=(RadioState.frequency)&0xFF;
                }
                break;
            case 5:
                toSend[4]='A';
                toSend[6]='U';
                toSend[8]='X';
                break;
            case 13:
                toSend[4]='C';
                toSend[6]='D';
                break;
            case 3:
                toSend[4]='B';
                toSend[6]='T';
                toSend[8]=' ';
                toSend[10]='M';
                toSend[12]='u';
                toSend[14]='s';
                toSend[16]='i';
                toSend[18]='c';
                break;
            case 2:
                toSend[4]='B';
                toSend[6]='T';
                toSend[8]=' ';
                toSend[10]='P';
                toSend[12]='h';
                toSend[14]='o';
                toSend[16]='n';
                toSend[18]='e';
                break;
            case 4:
                if(TimeState.sourceType==1){
                    toSend[4]='D';
                    toSend[6]='V';
                    toSend[8]='D';
                }else if(TimeState.sourceType==2){
                    toSend[4]='S';
                    toSend[6]='D';
                    toSend[8]=' ';
                }else if(TimeState.sourceType==3){
                    // This frame labels sourceType 3 as "USB", where sendTextFrame labels it
                    // "MP3".
                    toSend[4]='U';
                    toSend[6]='S';
                    toSend[8]='B';
                }
                toSend[10]=' ';
                toSend[12]=(TimeState.playTime % 3600)/60/100+'0';
                toSend[14]=(TimeState.playTime % 3600)/60/10%10+'0';
                toSend[16]=(TimeState.playTime % 3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=(TimeState.playTime % 3600)%60/100+'0';
                toSend[22]=(TimeState.playTime % 3600)%60/10%10+'0';
                toSend[24]=(TimeState.playTime % 3600)%60%10+'0';
                break;
            case 8:
                toSend[4]='M';
                toSend[6]='P';
                toSend[8]='3';
                toSend[10]=' ';
                toSend[12]=(DataMain.playTime%3600)/60/100+'0';
                toSend[14]=((DataMain.playTime%3600)/60/10)%10+'0';
                toSend[16]=(DataMain.playTime%3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=((DataMain.playTime%3600)%60)/100+'0';
                toSend[22]=(((DataMain.playTime%3600)%60)/10)%10+'0';
                toSend[24]=((DataMain.playTime%3600)%60)%10+'0';
                // The track number goes in the last two bytes, high byte first.
                toSend[33]=(DataMain.trackNumber>>8)&0xFF;
                toSend[34]=(DataMain.trackNumber)&0xFF;
                break;
            case 10:
                toSend[4]='M';
                toSend[6]='P';
                toSend[8]='3';
                toSend[10]=' ';
                toSend[12]=(DataMain.playTime%3600)/60/100+'0';
                toSend[14]=((DataMain.playTime%3600)/60/10)%10+'0';
                toSend[16]=(DataMain.playTime%3600)/60%10+'0';
                toSend[18]=':';
                toSend[20]=((DataMain.playTime%3600)%60)/100+'0';
                toSend[22]=(((DataMain.playTime%3600)%60)/10)%10+'0';
                toSend[24]=((DataMain.playTime%3600)%60)%10+'0';
                toSend[33]=(DataMain.trackNumber>>8)&0xFF;
                toSend[34]=(DataMain.trackNumber)&0xFF;
                break;
        }
        int[] fullsend = new int[36];
        fullsend[0] = 0xE3;
        for(int i = 0; i < 35; i++){
            fullsend[i+1] = toSend[i];
        }
        ToolkitDev.sendMcuData(fullsend);
    }


    public static void sendInfoFrame() {
        int[] toSend = new int[10];
        toSend[0] = 0xC0;
        // 8 payload bytes follow; positions the chosen app id does not fill stay zero.
        toSend[1] = 8;
        fillCarTypeBytes(toSend);
        switch (DataMain.currentAppId){
            case 1:
                if (RadioState.band == 65536) {
                    toSend[4]=1;
                } else if (RadioState.band == 65537) {
                    toSend[4]=2;
                } else if (RadioState.band == 65538) {
                    toSend[4]=3;
                } else if (RadioState.band == 0) {
                    toSend[4]=17;
                } else if (RadioState.band == 1) {
                    toSend[4]=18;
                }
                // Unlike the status frame, this frame sends the frequency low byte first and does
                // not divide FM by 10. 10110 = 0x277E goes out as 0x7E, 0x27.
                toSend[5]=RadioState.frequency&0xFF;
                toSend[6]=(RadioState.frequency>>8)&0xFF;
                toSend[7]=RadioState.preset;
                break;
            case 3:
            case 8:
            case 10:
                toSend[4]=0;
                toSend[5]=DataMain.trackNumber;
                toSend[6]=DataMain.trackCount;
                // Hours are kept here as a separate byte, while the text and level frames drop
                // them.
                toSend[7]=(DataMain.playTime/3600);
                toSend[8]=((DataMain.playTime%3600)/60);
                toSend[9]=(DataMain.playTime%3600)%60;
                break;
            case 4:
                toSend[4]=0;
                toSend[5]=TimeState.trackNumber;
                toSend[6]=TimeState.trackCount;
                toSend[7]=(TimeState.playTime/3600);
                toSend[8]=(TimeState.playTime%3600)/60;
                toSend[9]=(TimeState.playTime%3600)%60;
                break;

        }
        int[] infoFrameNew = new int[11];
        infoFrameNew[0] = 0xE3;

        for(int i = 0; i < 10; i++){
            infoFrameNew[i+1] = toSend[i];
        }

        ToolkitDev.sendMcuData(infoFrameNew);
    }

    public static void fillSourceBytes(int[] data) {
        if (data != null && data.length >= 3) {
            // Cleared first, so app ids 0 and 3, and case 4 with another sourceType, end at 0x00.
            data[2] = 0x00;
            switch (DataMain.currentAppId) {
                case 0:
                case 3:
                    break;
                case 1:
                    data[2] = 0x01;
                    break;
                case 2:
                    data[2] = 0x09;
                    break;
                case 4:
                    if (TimeState.sourceType == 1) {
                        data[2] = 0x02;
                    } else if (TimeState.sourceType == 2) {
                        data[2] = 0x03;
                    } else if (TimeState.sourceType == 3) {
                        data[2] = 0x04;
                    }
                    break;
                case 5:
                    data[2] = 0x07;
                    break;
                case 6:
                    data[2] = 0x0A;
                    break;
                case 7:
                    data[2] = 0x05;
                    break;
                case 8:
                case 10:
                    data[2] = 0x02;
                    break;
                default:
                    data[2] = 0x00;
                    break;
            }
        }
    }

    public static void sendModeFrame2() {
        int[] toSend = new int[3];
        toSend[0] = 0x82;
        toSend[1] = 0x01;
        // App id 3 has no case and falls to the default, 8.
        switch (DataMain.currentAppId){

            case 1:
                toSend[2] = 1;
                break;
            case 2:
                toSend[2] = 8;
                break;
            case 4:
                toSend[2] = 2;
                break;
            case 5:
                toSend[2] = 3;
                break;
            case 6:
                toSend[2] = 8;
                break;
            case 7:
                toSend[2] = 4;
                break;
            case 8:
            case 10:
                toSend[2] = 8;
                break;
            default:
                toSend[2] = 8;
                break;
        }
        int[] moddeFrameNew = new int[4];
        moddeFrameNew[0] = 0xE3;

        for(int i = 0; i < 3; i++){
            moddeFrameNew[i+1] = toSend[i];
        }

        ToolkitDev.sendMcuData(moddeFrameNew);

    }

    public static void sendLevelFrame2() {
        // This packet is sent before the 0xC3 or 0xC2 frame below.
        sendLevelPacket();
        switch (DataMain.currentAppId){
            case 4:
                // 227 and 195 are 0xE3 and 0xC3 with length 6. The payload is track count, track
                // number, two zero bytes, then minutes and seconds; hours are dropped.
                ToolkitDev.sendMcuData(227, 195, 6, TimeState.trackCount&0xFF,TimeState.trackNumber&0xFF, 0, 0, (TimeState.playTime%3600)/60, (TimeState.playTime%3600)%60);
                break;
            case 1:
                int[] frame10New = new int[7];
                frame10New[0] = 0xE3;
                frame10New[1] = 0xC2;
                frame10New[2] = 0x04;
                // A band value outside these cases leaves byte 3 at 0, the same as FM.
                switch (RadioState.band) {
                    case 0:
                        frame10New[3] = 0x10;
                        break;
                    case 1:
                        frame10New[3] = 0x10;
                        break;
                    case 65536:
                    case 65537:
                    case 65538:
                        frame10New[3] = 0x00;
                        break;
                    default:
                        break;
                }
                // Low byte first and undivided for FM as well, matching the info frame rather than
                // the status frame.
                frame10New[4] = RadioState.frequency&0xFF;
                frame10New[5] = (RadioState.frequency>>8)&0xFF;
                // Maps the preset onto 1..6 together with the check below. 7 gives 1, 12 gives 6,
                // and 0 also ends as 6.
                frame10New[6] = RadioState.preset % 6==0 && RadioState.preset != 0 ? 6 : RadioState.preset % 6;
                // Catches a preset of 0, which the expression above leaves at 0.
                if (frame10New[6] == 0)
                    frame10New[6] = 6;

                ToolkitDev.sendMcuData(frame10New);
                break;

            case 8:
            case 10:
                ToolkitDev.sendMcuData(227, 195, 6, (DataMain.trackCount)&0xFF,(DataMain.trackNumber)&0xFF, 0, 0, (DataMain.playTime%3600)/60, (DataMain.playTime%3600)%60);
                break;
            default:
                // Other app ids still send the 0xC3 frame, with an all-zero payload.
                ToolkitDev.sendMcuData(227, 195, 6, 0, 0, 0, 0, 0, 0);
                break;
        }

    }

    public static void sendSourceFrame() {
        int[] toSend = new int[3];
        toSend[0] = 0x86;
        toSend[1] = 0x01;
        switch (DataMain.currentAppId){
            case 1:
                toSend[2] = 1;
                break;
            case 2:
                toSend[2] = 5;
                break;
            case 3:
                toSend[2] = 7;
                break;
            case 4:
                // sourceType 1 sends 2; every other sourceType, including 0, sends 4.
                if (TimeState.sourceType == 1){
                    toSend[2] = 2;
                    break;
                }
                toSend[2] = 4;
                break;
            case 5:
                toSend[2] = 3;
                break;
            case 6:
                toSend[2] = 8;
                break;
            case 7:
                toSend[2] = 4;
                break;
            case 8:
            case 10:
                toSend[2] = 4;
                break;
            default:
                toSend[2] = 3;
                break;
        }
        int[] sourceFrame = new int[4];
        sourceFrame[0] = 0xE3;

        for(int i = 0; i < 3; i++){
            sourceFrame[i+1] = toSend[i];
        }

        ToolkitDev.sendMcuData(sourceFrame);
    }
}
