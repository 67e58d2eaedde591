/*
 * Maps the global canbus id to a parser object and a band value, keeps the MCU's band in line with
 * it, and routes raw key codes to system, media and page actions. The id is split into two halves.
 * The low 16 bits of DataCanbus.sCanbusId choose the case in both getCanbusType and getCanbusBand,
 * while the high 16 bits refine a few cases (in getCanbusType they come from the argument).
 * keyEvent filters each code by MCU, study, sHostBackcar, RDS and screen state, and offers it to
 * the BSP key handler. It then rebuilds FinalAnalysisCanbus.CanbusKeyDATA from keys/keys.txt on
 * external storage or as an identity map, and switches on the mapped value. Volume-hold state is
 * kept between calls in DataMain.sKeyLongVOl and the VolUp and VolDwon fields, and the direction
 * helpers read DataCanbus.sExistKeyDirect and the top app package.
 */
package module.canbus.analysis;

import android.os.Environment;
import android.view.KeyEvent;

import app.ObjApp;
import app.ToolkitApp;

import base.event.KeyEventManager;

import bsp.DataBspKey;
import bsp.HandlerBspKey;

import chip.DataChip;

import dev.ToolkitDev;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import module.bt.DataBt;
import module.canbus.DataCanbus;
import module.canbus.HandlerCanbus;
import module.canbus.up.DataCanUp;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.HandlerRadio;
import module.sound.AudioDevice;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.HandlerNotRemove;
import util.IEventHandler;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Tick;
import util.ToolkitMath;
import util.log.LogType;

/**
 * Every member is static and no instance is ever used; the only state the class owns is the two
 * volume-hold flags below, and everything else lives in the Data* classes it reads and writes.
 */
public class HandlerAnalysis {

    /**
     * Set to 1 by a press mapped to code 7 and back to 0 by its release. The code 8 branch of
     * keyEvent reads it: while it is still 1, pressing code 8 first sends one release (action
     * value 1) to code 7's current volume direction and clears the flag. Actions other than down
     * and up leave it as it was.
     */
    static int VolUp = 0;
    /**
     * Mirror of VolUp for code 8: 1 while a press mapped to 8 is held, 0 after release. The code 7
     * branch sends one release to code 8's current direction when it finds this at 1, then clears
     * it.
     */
    static int VolDwon = 0;

    /**
     * Compares DataAnalysis.sMcuBand with the value getCanbusBand derives from the current id and
     * writes command 0x67 only when the two differ, so a call sends nothing while they already
     * match. Nothing here updates sMcuBand itself.
     */
    public static void matchCanbusBand() {
        int bandMcu = DataAnalysis.sMcuBand;
        int bandCanbus = HandlerAnalysis.getCanbusBand();
        if (bandCanbus != bandMcu) {
            // The band goes out as three bytes, most significant first. For example 38400 is
            // 0x009600, giving 0x00, 0x96, 0x00, and 115200 is 0x01C200, giving 0x01, 0xC2, 0x00.
            // Bits above the 24th are dropped, and no value getCanbusBand returns reaches them.
            ToolkitDev.writeMcu(0x67, (bandCanbus >> 16) & 0xff, (bandCanbus >> 8) & 0xff,
                    (bandCanbus >> 0) & 0xff);
        }
    }

    /**
     * Builds a new parser object on every call; nothing is cached, so two calls give two separate
     * instances. Every branch, the default included, assigns a freshly constructed object, so the
     * result is never null. Many ids share a class. An id with no case of its own falls to the
     * default and gets CanbusTypeNull, so supporting a new id means adding a case here.
     */
    public static AnalysisBase getCanbusType(int canbusId) {
        AnalysisBase analysisBase;
        // The selector is the low 16 bits of DataCanbus.sCanbusId, not of the argument. The
        // argument is only read for its high 16 bits, in the cases for 398, 424 and 444. For
        // example, sCanbusId 0x0005018E has low half 0x018E, which is 398.
        switch (DataCanbus.sCanbusId & 0xffff) {
            // Id 0 and any low half without a case get CanbusTypeNull; id 426 is mapped to the
            // same class explicitly further down.
            case 0:
            default:
                analysisBase = new CanbusTypeNull();
                break;
            case 1:
                analysisBase = new CanbusTypeWC1();
                break;
            case 2:
                analysisBase = new CanbusTypeXP1();
                break;
            case 3:
                analysisBase = new CanbusTypeWC2();
                break;
            case 4:
                analysisBase = new CanbusTypeAoMingV5();
                break;
            case 5:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 6:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 8:
                analysisBase = new CanbusTypeWC1();
                break;
            case 9:
                analysisBase = new CanbusTypeWC1();
                break;
            case 10:
                analysisBase = new CanbusTypeWC1();
                break;
            case 11:
                analysisBase = new CanbusTypeWC2();
                break;
            case 12:
                analysisBase = new CanbusTypeWC2();
                break;
            case 13:
                analysisBase = new CanbusTypeWC2();
                break;
            case 14:
                analysisBase = new CanbusTypeWC2();
                break;
            case 15:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 16:
                analysisBase = new CanbusTypeXP2();
                break;
            case 17:
                analysisBase = new CanbusTypeWC2();
                break;
            case 18:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 19:
                analysisBase = new CanbusTypeXP1();
                break;
            case 20:
                analysisBase = new CanbusTypeXP1();
                break;
            case 21:
                analysisBase = new CanbusTypeWC2();
                break;
            case 22:
                analysisBase = new CanbusTypeXP1();
                break;
            case 23:
                analysisBase = new CanbusTypeWC2();
                break;
            case 24:
                analysisBase = new CanbusTypeXP1();
                break;
            case 25:
                analysisBase = new CanbusTypeXP1();
                break;
            case 26:
                analysisBase = new CanbusTypeXP1();
                break;
            case 27:
                analysisBase = new CanbusTypeXP1();
                break;
            case 28:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 29:
                analysisBase = new CanbusTypeWC1();
                break;
            case 30:
                analysisBase = new CanbusTypeWC2();
                break;
            case 31:
                analysisBase = new CanbusTypeXP1();
                break;
            case 32:
                analysisBase = new CanbusTypeWC1();
                break;
            case 33:
                analysisBase = new CanbusTypeWC2();
                break;
            case 34:
                analysisBase = new CanbusTypeWC1();
                break;
            case 35:
                analysisBase = new CanbusTypeXP1();
                break;
            case 36:
                analysisBase = new CanbusTypeWC2();
                break;
            case 37:
                analysisBase = new CanbusTypeWC2();
                break;
            case 38:
                analysisBase = new CanbusTypeWC1();
                break;
            case 39:
                analysisBase = new CanbusTypeXP1();
                break;
            case 40:
                analysisBase = new CanbusTypeXP1();
                break;
            case 41:
                analysisBase = new CanbusTypeXP1();
                break;
            case 42:
                analysisBase = new CanbusTypeWC2();
                break;
            case 43:
                analysisBase = new CanbusTypeWC1();
                break;
            case 44:
                analysisBase = new CanbusTypeXP1();
                break;
            case 45:
                analysisBase = new CanbusTypeWC2();
                break;
            case 46:
                analysisBase = new CanbusTypeWC2();
                break;
            case 47:
                analysisBase = new CanbusTypeXP1();
                break;
            case 48:
                analysisBase = new CanbusTypeXP1();
                break;
            case 49:
                analysisBase = new CanbusTypeWC2();
                break;
            case 51:
                analysisBase = new CanbusTypeXP1();
                break;
            case 55:
                analysisBase = new CanbusTypeWC1();
                break;
            case 56:
                analysisBase = new CanbusTypeWC2();
                break;
            case 58:
                analysisBase = new CanbusTypeXP1();
                break;
            case 60:
                analysisBase = new CanbusTypeXP1();
                break;
            case 61:
                analysisBase = new CanbusTypeXP1();
                break;
            case 62:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 64:
                analysisBase = new CanbusTypeWC2();
                break;
            case 65:
                analysisBase = new CanbusTypeWC2();
                break;
            case 66:
                analysisBase = new CanbusTypeWC1();
                break;
            case 67:
                analysisBase = new CanbusTypeWC1();
                break;
            case 68:
                analysisBase = new CanbusTypeXP1();
                break;
            case 69:
                analysisBase = new CanbusTypeXP1();
                break;
            case 70:
                analysisBase = new CanbusTypeXP1();
                break;
            case 71:
                analysisBase = new CanbusTypeXP1();
                break;
            case 72:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 74:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 75:
                analysisBase = new CanbusTypeWC2();
                break;
            case 76:
                analysisBase = new CanbusTypeWC1();
                break;
            case 77:
                analysisBase = new CanbusTypeXP1();
                break;
            case 79:
                analysisBase = new CanbusTypeRZC2();
                break;
            case 80:
                analysisBase = new CanbusTypeXP1();
                break;
            case 81:
                analysisBase = new CanbusTypeXP1();
                break;
            case 82:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 83:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 84:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 85:
                analysisBase = new CanbusTypeXP1();
                break;
            case 86:
                analysisBase = new CanbusTypeWC2();
                break;
            case 87:
                analysisBase = new CanbusTypeWC1();
                break;
            case 88:
                analysisBase = new CanbusTypeXP1();
                break;
            case 89:
                analysisBase = new CanbusTypeRZC2();
                break;
            case 90:
                analysisBase = new CanbusTypeWC2();
                break;
            case 92:
                analysisBase = new CanbusTypeWC2();
                break;
            case 94:
                analysisBase = new CanbusTypeWC1();
                break;
            case 95:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 96:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 97:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 98:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 99:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 100:
                analysisBase = new CanbusTypeXP1();
                break;
            case 101:
                analysisBase = new CanbusTypeWC1();
                break;
            case 102:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 104:
                analysisBase = new CanbusTypeWC1();
                break;
            case 105:
                analysisBase = new CanbusTypeAoMing();
                break;
            case 106:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 108:
                analysisBase = new CanbusTypeWC2();
                break;
            case 109:
                analysisBase = new CanbusTypeWC2();
                break;
            case 110:
                analysisBase = new CanbusTypeWC2();
                break;
            case 111:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 112:
                analysisBase = new CanbusTypeXP1();
                break;
            case 113:
                analysisBase = new CanbusTypeXP1();
                break;
            case 114:
                analysisBase = new CanbusTypeXP1();
                break;
            case 115:
                analysisBase = new CanbusTypeWC2();
                break;
            case 116:
                analysisBase = new CanbusTypeXP1();
                break;
            case 117:
                analysisBase = new CanbusTypeXP1();
                break;
            case 118:
                analysisBase = new CanbusTypeXP1();
                break;
            case 119:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 120:
                analysisBase = new CanbusTypeXP1();
                break;
            case 121:
                analysisBase = new CanbusTypeWC2();
                break;
            case 122:
                analysisBase = new CanbusTypeWC2();
                break;
            case 123:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 124:
                analysisBase = new CanbusTypeXP1();
                break;
            case 125:
                analysisBase = new CanbusTypeWC1();
                break;
            case 126:
                analysisBase = new CanbusTypeWC1();
                break;
            case 127:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 128:
                analysisBase = new CanbusTypeWC2();
                break;
            case 129:
                analysisBase = new CanbusTypeWC2();
                break;
            case 130:
                analysisBase = new CanbusTypeWC1();
                break;
            case 131:
                analysisBase = new CanbusTypeXP1();
                break;
            case 132:
                analysisBase = new CanbusTypeWC2();
                break;
            case 133:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 134:
                analysisBase = new CanbusTypeXP1();
                break;
            case 135:
                analysisBase = new CanbusTypeXP1();
                break;
            case 136:
                analysisBase = new CanbusTypeWC1();
                break;
            case 137:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 139:
                analysisBase = new CanbusTypeXP1();
                break;
            case 140:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 141:
                analysisBase = new CanbusTypeXP1();
                break;
            case 142:
                analysisBase = new CanbusTypeXP1();
                break;
            case 143:
                analysisBase = new CanbusTypeXP1();
                break;
            case 144:
                analysisBase = new CanbusTypeWC1();
                break;
            case 145:
                analysisBase = new CanbusTypeWC1();
                break;
            case 147:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 148:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 149:
                analysisBase = new CanbusTypeXP2();
                break;
            case 150:
                analysisBase = new CanbusTypeWC1();
                break;
            case 151:
                analysisBase = new CanbusTypeXP1();
                break;
            case 152:
                analysisBase = new CanbusTypeXP1();
                break;
            case 153:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 154:
                analysisBase = new CanbusTypeXP1();
                break;
            case 155:
                analysisBase = new CanbusTypeWC1();
                break;
            case 156:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 157:
                analysisBase = new CanbusTypeXP1();
                break;
            case 158:
                analysisBase = new CanbusTypeXP1();
                break;
            case 159:
                analysisBase = new CanbusTypeXP1();
                break;
            case 160:
                analysisBase = new CanbusTypeXP1();
                break;
            case 161:
                analysisBase = new CanbusTypeXP1();
                break;
            case 162:
                analysisBase = new CanbusTypeWC2();
                break;
            case 163:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 164:
                analysisBase = new CanbusTypeWC1();
                break;
            case 165:
                analysisBase = new CanbusTypeXP1();
                break;
            case 166:
                analysisBase = new CanbusTypeWC2();
                break;
            case 167:
                analysisBase = new CanbusTypeXP1();
                break;
            case 168:
                analysisBase = new CanbusTypeXP1();
                break;
            case 169:
                analysisBase = new CanbusTypeXP1();
                break;
            case 170:
                analysisBase = new CanbusTypeXP1();
                break;
            case 171:
                analysisBase = new CanbusTypeXP1();
                break;
            case 172:
                analysisBase = new CanbusTypeXP1();
                break;
            case 173:
                analysisBase = new CanbusTypeWC2();
                break;
            case 174:
                analysisBase = new CanbusTypeXP1();
                break;
            case 175:
                analysisBase = new CanbusTypeXP1();
                break;
            case 176:
                analysisBase = new CanbusTypeXP1();
                break;
            case 177:
                analysisBase = new CanbusTypeXP1();
                break;
            case 178:
                analysisBase = new CanbusTypeXP1();
                break;
            case 179:
                analysisBase = new CanbusTypeWC1();
                break;
            case 180:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 182:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 183:
                analysisBase = new CanbusTypeWC1();
                break;
            case 184:
                analysisBase = new CanbusTypeXP1();
                break;
            case 185:
                analysisBase = new CanbusTypeXP1();
                break;
            case 186:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 187:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 188:
                analysisBase = new CanbusTypeXP1();
                break;
            case 190:
                analysisBase = new CanbusTypeXP1();
                break;
            case 191:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 192:
                analysisBase = new CanbusTypeWC2();
                break;
            case 194:
                analysisBase = new CanbusTypeXP1();
                break;
            case 195:
                analysisBase = new CanbusTypeXP1();
                break;
            case 197:
                analysisBase = new CanbusTypeXP1();
                break;
            case 198:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 199:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 201:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 202:
                analysisBase = new CanbusTypeXP1();
                break;
            case 203:
                analysisBase = new CanbusTypeXP1();
                break;
            case 204:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 205:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 206:
                analysisBase = new CanbusTypeWC1();
                break;
            case 207:
                analysisBase = new CanbusTypeWC1();
                break;
            case 209:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 210:
                analysisBase = new CanbusTypeXP1();
                break;
            case 211:
                analysisBase = new CanbusTypeXP1();
                break;
            case 212:
                analysisBase = new CanbusTypeXP1();
                break;
            case 213:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 214:
                analysisBase = new CanbusTypeXP1();
                break;
            case 215:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 216:
                analysisBase = new CanbusTypeXP1();
                break;
            case 217:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 218:
                analysisBase = new CanbusTypeXP1();
                break;
            case 221:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 222:
                analysisBase = new CanbusTypeWC2();
                break;
            case 223:
                analysisBase = new CanbusTypeWC1();
                break;
            case 224:
                analysisBase = new CanbusTypeWC1();
                break;
            case 225:
                analysisBase = new CanbusTypeXP1();
                break;
            case 226:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 227:
                analysisBase = new CanbusTypeXP1();
                break;
            case 228:
                analysisBase = new CanbusTypeWC1();
                break;
            case 229:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 230:
                analysisBase = new CanbusTypeWC1();
                break;
            case 231:
                analysisBase = new CanbusTypeXP1();
                break;
            case 232:
                analysisBase = new CanbusTypeXP2();
                break;
            case 233:
                analysisBase = new CanbusTypeXP1();
                break;
            case 234:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 235:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 236:
                analysisBase = new CanbusTypeWC2();
                break;
            case 237:
                analysisBase = new CanbusTypeXP1();
                break;
            case 238:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 239:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 240:
                analysisBase = new CanbusTypeXP1();
                break;
            case 241:
                analysisBase = new CanbusTypeWC1();
                break;
            case 242:
                analysisBase = new CanbusTypeXP1();
                break;
            case 243:
                analysisBase = new CanbusTypeWC1();
                break;
            case 244:
                analysisBase = new CanbusTypeXP1();
                break;
            case 246:
                analysisBase = new CanbusTypeWC2();
                break;
            case 247:
                analysisBase = new CanbusTypeWC2();
                break;
            case 248:
                analysisBase = new CanbusTypeRZC2();
                break;
            case 249:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 250:
                analysisBase = new CanbusTypeXP1();
                break;
            case 251:
                analysisBase = new CanbusTypeXP1();
                break;
            case 252:
                analysisBase = new CanbusTypeWC2();
                break;
            case 253:
                analysisBase = new CanbusTypeXP1();
                break;
            case 254:
                analysisBase = new CanbusTypeWC2();
                break;
            case 255:
                analysisBase = new CanbusTypeXP1();
                break;
            case 256:
                analysisBase = new CanbusTypeWC1();
                break;
            case 258:
                analysisBase = new CanbusTypeKYuan1();
                break;
            case 259:
                analysisBase = new CanbusTypeXP1();
                break;
            case 260:
                analysisBase = new CanbusTypeWC2();
                break;
            case 262:
                analysisBase = new CanbusTypeXP1();
                break;
            case 263:
                analysisBase = new CanbusTypeXP1();
                break;
            case 265:
                analysisBase = new CanbusTypeXP1();
                break;
            case 266:
                analysisBase = new CanbusTypeXP1();
                break;
            case 267:
                analysisBase = new CanbusTypeXP3();
                break;
            case 268:
                analysisBase = new CanbusTypeWC1();
                break;
            case 269:
                analysisBase = new CanbusTypeWC1();
                break;
            case 270:
                analysisBase = new CanbusTypeWC2();
                break;
            case 272:
                analysisBase = new CanbusTypeXP1();
                break;
            case 273:
                analysisBase = new CanbusTypeXP1();
                break;
            case 274:
                analysisBase = new CanbusTypeXP1();
                break;
            case 275:
                analysisBase = new CanbusTypeXP1();
                break;
            case 276:
                analysisBase = new CanbusTypeXP1();
                break;
            case 277:
                analysisBase = new CanbusTypeXP1();
                break;
            case 278:
                analysisBase = new CanbusTypeXP1();
                break;
            case 279:
                analysisBase = new CanbusTypeXP1();
                break;
            case 280:
                analysisBase = new CanbusTypeXP1();
                break;
            case 281:
                analysisBase = new CanbusTypeXP1();
                break;
            case 282:
                analysisBase = new CanbusTypeWC2();
                break;
            case 286:
                analysisBase = new CanbusTypeXP1();
                break;
            case 287:
                analysisBase = new CanbusTypeXP1();
                break;
            case 288:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 289:
                analysisBase = new CanbusTypeWC2();
                break;
            case 290:
                analysisBase = new CanbusTypeXP1();
                break;
            case 291:
                analysisBase = new CanbusTypeRZC2();
                break;
            case 292:
                analysisBase = new CanbusTypeXP1();
                break;
            case 293:
                analysisBase = new CanbusTypeWC2();
                break;
            case 294:
                analysisBase = new CanbusTypeWC2();
                break;
            case 295:
                analysisBase = new CanbusTypeFYT3();
                break;
            case 296:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 297:
                analysisBase = new CanbusTypeWC2();
                break;
            case 298:
                analysisBase = new CanbusTypeXP1();
                break;
            case 300:
                analysisBase = new CanbusTypeXP1();
                break;
            case 301:
                analysisBase = new CanbusTypeXP1();
                break;
            case 302:
                analysisBase = new CanbusTypeWC2();
                break;
            case 303:
                analysisBase = new CanbusTypeWC2();
                break;
            case 304:
                analysisBase = new CanbusTypeWC2();
                break;
            case 305:
                analysisBase = new CanbusTypeXP1();
                break;
            case 306:
                analysisBase = new CanbusTypeXP1();
                break;
            case 307:
                analysisBase = new CanbusTypeXP1();
                break;
            case 308:
                analysisBase = new CanbusTypeWC2();
                break;
            case 309:
                analysisBase = new CanbusTypeXP1();
                break;
            case 310:
                analysisBase = new CanbusTypeXP1();
                break;
            case 311:
                analysisBase = new CanbusTypeXP1();
                break;
            case 312:
                analysisBase = new CanbusTypeXP1();
                break;
            case 313:
                analysisBase = new CanbusTypeWC1();
                break;
            case 314:
                analysisBase = new CanbusTypeXP1();
                break;
            case 315:
                analysisBase = new CanbusTypeXP1();
                break;
            case 317:
                analysisBase = new CanbusTypeWC2();
                break;
            case 318:
                analysisBase = new CanbusTypeXP1();
                break;
            case 319:
                analysisBase = new CanbusTypeWC2();
                break;
            case 320:
                analysisBase = new CanbusTypeWC2();
                break;
            case 321:
                analysisBase = new CanbusTypeWC2();
                break;
            case 322:
                analysisBase = new CanbusTypeWC1();
                break;
            case 323:
                analysisBase = new CanbusTypeXP1();
                break;
            case 324:
                analysisBase = new CanbusTypeXP1();
                break;
            case 325:
                analysisBase = new CanbusTypeWC1();
                break;
            case 326:
                analysisBase = new CanbusTypeXP1();
                break;
            case 327:
                analysisBase = new CanbusTypeXP1();
                break;
            case 328:
                analysisBase = new CanbusTypeRZC2();
                break;
            case 329:
                analysisBase = new CanbusTypeXP1();
                break;
            case 330:
                analysisBase = new CanbusTypeXP1();
                break;
            case 331:
                analysisBase = new CanbusTypeXP1();
                break;
            case 332:
                analysisBase = new CanbusTypeXP1();
                break;
            case 333:
                analysisBase = new CanbusTypeXP1();
                break;
            case 334:
                analysisBase = new CanbusTypeXP1();
                break;
            case 335:
                analysisBase = new CanbusTypeFYTA();
                break;
            case 336:
                analysisBase = new CanbusTypeWC2();
                break;
            case 337:
                analysisBase = new CanbusTypeWC2();
                break;
            case 338:
                analysisBase = new CanbusTypeXP1();
                break;
            case 339:
                analysisBase = new CanbusTypeRZC4();
                break;
            case 340:
                analysisBase = new CanbusTypeXP1();
                break;
            case 341:
                analysisBase = new CanbusTypeWC2();
                break;
            case 342:
                analysisBase = new CanbusTypeXP1();
                break;
            case 344:
                analysisBase = new CanbusTypeXP1();
                break;
            case 345:
                analysisBase = new CanbusTypeWC2();
                break;
            case 346:
                analysisBase = new CanbusTypeWC1();
                break;
            case 348:
                analysisBase = new CanbusTypeXP1();
                break;
            case 349:
                analysisBase = new CanbusTypeXP1();
                break;
            case 350:
                analysisBase = new CanbusTypeXP1();
                break;
            case 351:
                analysisBase = new CanbusTypeWC2();
                break;
            case 352:
                analysisBase = new CanbusTypeWC2();
                break;
            case 353:
                analysisBase = new CanbusTypeXP1();
                break;
            case 354:
                analysisBase = new CanbusTypeXP1();
                break;
            case 355:
                analysisBase = new CanbusTypeXP1();
                break;
            case 357:
                analysisBase = new CanbusTypeWC2();
                break;
            case 358:
                analysisBase = new CanbusTypeXP1();
                break;
            case 359:
                analysisBase = new CanbusTypeXP1();
                break;
            case 362:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 366:
                analysisBase = new CanbusTypeWC2();
                break;
            case 367:
                analysisBase = new CanbusTypeXP1();
                break;
            case 368:
                analysisBase = new CanbusTypeWC1();
                break;
            case 369:
                analysisBase = new CanbusTypeXP1();
                break;
            case 370:
                analysisBase = new CanbusTypeXP1();
                break;
            case 371:
                analysisBase = new CanbusTypeXP1();
                break;
            case 372:
                analysisBase = new CanbusTypeWC2();
                break;
            case 373:
                analysisBase = new CanbusTypeXP1();
                break;
            case 374:
                analysisBase = new CanbusTypeXP1();
                break;
            case 375:
                analysisBase = new CanbusTypeWC1();
                break;
            case 376:
                analysisBase = new CanbusTypeWC1();
                break;
            case 377:
                analysisBase = new CanbusTypeXP1();
                break;
            case 378:
                analysisBase = new CanbusTypeXP1();
                break;
            case 379:
                analysisBase = new CanbusTypeXP1();
                break;
            case 380:
                analysisBase = new CanbusTypeXP1();
                break;
            case 382:
                analysisBase = new CanbusTypeXP1();
                break;
            case 383:
                analysisBase = new CanbusTypeXP1();
                break;
            case 385:
                analysisBase = new CanbusTypeXP1();
                break;
            case 386:
                analysisBase = new CanbusTypeXP1();
                break;
            case 388:
                analysisBase = new CanbusTypeXP1();
                break;
            case 389:
                analysisBase = new CanbusTypeXP1();
                break;
            case 390:
                analysisBase = new CanbusTypeXP1();
                break;
            case 392:
                analysisBase = new CanbusTypeXP1();
                break;
            case 393:
                analysisBase = new CanbusTypeRZC3();
                break;
            case 394:
                analysisBase = new CanbusTypeWC2();
                break;
            case 395:
                analysisBase = new CanbusTypeWC2();
                break;
            case 396:
                analysisBase = new CanbusTypeXP1();
                break;
            case 397:
                analysisBase = new CanbusTypeXP1();
                break;
            // Three classes share this id, and the argument's high half chooses among them. A
            // value of 5 gives CanbusTypeXP1, 0 or 1 gives CanbusTypeFYT4, and anything else gives
            // CanbusTypeFYTA. With canbusId 0x0001018E the high half is 1, so CanbusTypeFYT4 is
            // built. getCanbusBand splits the same id by its own high-half rule.
            case 398:
                if ((canbusId >> 16 & 0xffff) == 5) {
                    analysisBase = new CanbusTypeXP1();
                } else if ((canbusId >> 16 & 0xffff) == 0 || (canbusId >> 16 & 0xffff) == 1) {
                    analysisBase = new CanbusTypeFYT4();
                } else {
                    analysisBase = new CanbusTypeFYTA();
                }
                break;
            case 399:
                analysisBase = new CanbusTypeWC1();
                break;
            case 401:
                analysisBase = new CanbusTypeXP1();
                break;
            case 402:
                analysisBase = new CanbusTypeXP1();
                break;
            case 403:
                analysisBase = new CanbusTypeXP1();
                break;
            case 404:
                analysisBase = new CanbusTypeXP1();
                break;
            case 405:
                analysisBase = new CanbusTypeXP1();
                break;
            case 406:
                analysisBase = new CanbusTypeXP1();
                break;
            case 407:
                analysisBase = new CanbusTypeXP1();
                break;
            case 409:
                analysisBase = new CanbusTypeXP1();
                break;
            case 410:
                analysisBase = new CanbusTypeXP1();
                break;
            case 411:
                analysisBase = new CanbusTypeWC2();
                break;
            case 412:
                analysisBase = new CanbusTypeXP1();
                break;
            case 413:
                analysisBase = new CanbusTypeXP1();
                break;
            case 414:
                analysisBase = new CanbusTypeXP1();
                break;
            case 415:
                analysisBase = new CanbusTypeWC2();
                break;
            case 416:
                analysisBase = new CanbusTypeWC2();
                break;
            case 417:
                analysisBase = new CanbusTypeXP1();
                break;
            case 418:
                analysisBase = new CanbusTypeXP1();
                break;
            case 419:
                analysisBase = new CanbusTypeWC2();
                break;
            case 420:
                analysisBase = new CanbusTypeWC2();
                break;
            case 421:
                analysisBase = new CanbusTypeWC2();
                break;
            case 422:
                analysisBase = new CanbusTypeXP1();
                break;
            case 423:
                analysisBase = new CanbusTypeCYTK3();
                break;
            // A high half of 0 selects CanbusTypeRZC2. Any other value selects CanbusTypeXP1; for
            // example, 0x000301A8 has low half 424 and high half 3, so it gets CanbusTypeXP1.
            case 424:
                if ((canbusId >> 16 & 0xffff) == 0) {
                    analysisBase = new CanbusTypeRZC2();
                } else {
                    analysisBase = new CanbusTypeXP1();
                }
                break;
            case 425:
                analysisBase = new CanbusTypeXP1();
                break;
            // Named explicitly, but it gives the same null parser an unlisted id would get.
            case 426:
                analysisBase = new CanbusTypeNull();
                break;
            case 427:
                analysisBase = new CanbusTypeXP1();
                break;
            case 428:
                analysisBase = new CanbusTypeXP1();
                break;
            case 429:
                analysisBase = new CanbusTypeXP1();
                break;
            case 430:
                analysisBase = new CanbusTypeWC2();
                break;
            case 431:
                analysisBase = new CanbusTypeXP1();
                break;
            case 432:
                analysisBase = new CanbusTypeXP1();
                break;
            case 433:
                analysisBase = new CanbusTypeXP1();
                break;
            case 434:
                analysisBase = new CanbusTypeXP1();
                break;

            case 437:
                analysisBase = new CanbusTypeXP1();
                break;
            case 438:
                analysisBase = new CanbusTypeXP1();
                break;
            case 439:
                analysisBase = new CanbusTypeXP1();
                break;

            case 442:
                analysisBase = new CanbusTypeWC1();
                break;
            case 443:
                analysisBase = new CanbusTypeWC2();
                break;
            // High halves 0x5e, 0x5f and 0x60 (94, 95 and 96) select CanbusTypeWC1. Every other
            // value, 0 included, selects CanbusTypeWC2.
            case 444:
                if ((canbusId >> 16 & 0xffff) == 0x5e
                        || (canbusId >> 16 & 0xffff) == 0x5f
                        || (canbusId >> 16 & 0xffff) == 0x60) {
                    analysisBase = new CanbusTypeWC1();
                } else {
                    analysisBase = new CanbusTypeWC2();
                }
                break;
            case 445:
                analysisBase = new CanbusTypeRZC1();
                break;
            case 446:
                analysisBase = new CanbusTypeWC2();
                break;
            case 447:
                analysisBase = new CanbusTypeRZC3();
                break;
            // Ids 448, 449 and 450 each map to a class that no other id in this switch uses.
            case 448:
                analysisBase = new CanbusTypeLZ1();
                break;
            case 449:
                analysisBase = new CanbusTypeKQ1();
                break;
            case 450:
                analysisBase = new CanbusTypeZHTD();
                break;
            case 452:
                analysisBase = new CanbusTypeXP1();
                break;
            case 453:
                analysisBase = new CanbusTypeXP1();
                break;
            case 454:
                analysisBase = new CanbusTypeXP1();
                break;
            case 455:
                analysisBase = new CanbusTypeXP1();
                break;
            case 456:
                analysisBase = new CanbusTypeXP1();
                break;
            // Ids 460 to 463 likewise each get a class of their own. getCanbusBand gives 462 and
            // 463 the band 115200, while 460 and 461 keep the default 38400.
            case 460:
                analysisBase = new CanbusTypeLSDTMotor();
                break;
            case 461:
                analysisBase = new CanbusTypeLSDTV103();
                break;
            case 462:
                analysisBase = new CanbusTypeLSDTBSDRadar();
                break;
            case 463:
                analysisBase = new CanbusTypeLSDTYufeng();
                break;

            case 1638698:
                analysisBase = new CanbusTypeXP1();
                break;
            case 3276820:
                analysisBase = new CanbusTypeXP1();
                break;
            case 6422589:
                analysisBase = new CanbusTypeXP1();
                break;
        }
        return analysisBase;
    }

    /**
     * Derives the band from DataCanbus.sCanbusId alone; unlike getCanbusType it takes no argument.
     * The low 16 bits pick the case and carId refines a few cases. Ids without a case, and cases
     * whose carId test fails, keep the starting value 38400.
     */
    public static int getCanbusBand() {
        int band = 38400;
        // By operator precedence this is (sCanbusId >> 16) & 0xffff, the upper half. For
        // 0x002A0070 it is 0x2A, which is 42, and the low half 0x70 is case 112.
        int carId = DataCanbus.sCanbusId >> 16 & 0xffff;
        switch ((DataCanbus.sCanbusId) & 0xffff) {
            case 4:
            case 5:
                band = 9600;
                break;
            case 6:
                band = 19200;
                break;
            case 15:
            case 18:
                band = 19200;
                break;
            case 28:
                band = 9600;
                break;
            case 62:
            case 67:
            case 76:
            case 79:
                band = 19200;
                break;
            case 82:
            case 83:
                band = 9600;
                break;
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 102:
            case 105:
            case 106:
            case 111:
                band = 19200;
                break;
            // Only the listed carIds move id 112 to 57600. For example, carId 49 gives 57600,
            // while carId 42, as in 0x002A0070, keeps 38400.
            case 112:
                if (carId == 49 || carId == 50 || carId == 51 || carId == 56 || carId == 57 || carId == 58
                        || carId == 75 || carId == 111 || carId == 122 || carId == 133 || carId == 137
                        || carId == 138 || carId == 139 || carId == 140) {
                    band = 57600;
                }
                break;
            case 119:
            case 123:
                band = 19200;
                break;
            case 127:
                band = 9600;
                break;
            case 137:
            case 131209:
                band = 19200;
                break;
            case 140:
            case 147:
                band = 9600;
                break;
            case 153:
            case 131225:
            case 156:
                band = 19200;
                break;
            // Only carId 54 changes the band for id 160; every other carId keeps 38400.
            case 160:
                if (carId == 54) {
                    band = 57600;
                }
                break;
            case 163:
                band = 19200;
                break;
            case 180:
                band = 9600;
                break;
            case 186:
            case 187:
                band = 19200;
                break;
            case 198:
            case 199:
                band = 9600;
                break;
            case 204:
                band = 19200;
                break;
            case 213:
                band = 9600;
                break;
            case 215:
            case 217:
            case 221:
                band = 19200;
                break;
            case 226:
            case 229:
                band = 9600;
                break;
            // carId 1 gives 19200; every other carId of id 232 keeps 38400, though getCanbusType
            // builds CanbusTypeXP2 for id 232 regardless of carId.
            case 232:
                if (carId == 1) {
                    band = 19200;
                }
                break;
            case 234:
            case 235:
            case 238:
            case 239:
            case 249:
                band = 19200;
                break;
            case 274:
            case 65810:
            case 276:
            case 295:
                band = 9600;
                break;
            // The eight listed carIds move id 298 to 57600, and every other carId keeps 38400.
            case 298:
                if (carId == 46 || carId == 47 || carId == 60 || carId == 61 || carId == 64 || carId == 73
                        || carId == 74 || carId == 85) {
                    band = 57600;
                }
                break;
            case 328:
            case 65864:
            case 339:
            case 65875:
            case 362:
                band = 19200;
                break;
            // Id 375 is one of the three ids that use 115200, the largest value this method
            // returns, and it applies for every carId.
            case 375:
                band = 115200;
                break;
            case 393:
            case 65929:
            case 131465:
            case 262537:
                band = 19200;
                break;
            // carId 4 or 5 keeps 38400, 0 or 1 gives 1200, and any other carId, such as 2, gives
            // 19200. getCanbusType builds CanbusTypeXP1 for high half 5, CanbusTypeFYT4 for 0 or 1
            // and CanbusTypeFYTA otherwise. Id 398 with carId 4 therefore pairs CanbusTypeFYTA
            // with 38400, while carId 2 pairs it with 19200.
            case 398:
                if (carId != 4 && carId != 5) {
                    band = (carId == 0 || carId == 1) ? 1200 : 19200;
                }
                break;
            case 423:
                band = 19200;
                break;
            // Only carIds 138 and 246 drop id 439 to 19200; the rest stay at 38400.
            case 439:
                if (carId == 138 || carId == 246) {
                    band = 19200;
                }
                break;
            case 447:
                band = 19200;
                break;
            case 448:
                band = 57600;
                break;
            case 449:
                band = 19200;
                break;
            // Only carIds 37 and 134 move id 452 to 19200.
            case 452:
                if (carId == 37 || carId == 134) {
                    band = 19200;
                }
                break;
            // carIds 45, 87 and 181 move id 455 to 57600; others keep 38400.
            case 455:
                if (carId == 45 || carId == 87 || carId == 181) {
                    band = 57600;
                }
                break;
            // Both ids use 115200 for every carId.
            case 462:
            case 463:
                band = 115200;
                break;
            // Any other low half, including 0, returns the default 38400.
            default:
                break;
        }
        return band;
    }

    /**
     * Forwards to the one-second tick list of Tick; the matching remove below takes the same
     * Runnable.
     */
    public static void add1STick(Runnable runnable) {
        Tick.$1S.addTick(runnable);
    }

    /**
     * Forwards the Runnable to Tick.$1S.removeTick, the counterpart of add1STick.
     */
    public static void remove1STick(Runnable runnable) {
        Tick.$1S.removeTick(runnable);
    }

    /**
     * Same pattern as the one-second pair, but on the 100 ms tick list.
     */
    public static void add100msTick(Runnable runnable) {
        Tick.$100MS.addTick(runnable);
    }

    public static void remove100msTick(Runnable runnable) {
        Tick.$100MS.removeTick(runnable);
    }

    //example is keycode:keyName
    private static void readFile(File file) {
        // Collects one integer per usable line, in file order. The list index, not the line
        // number, becomes the table index, so a line yielding no number is skipped and every later
        // entry moves up a slot. For example, the lines '5:home', 'x' and '12:mute' give [5, 12],
        // so CanbusKeyDATA[0] becomes 5 and [1] becomes 12, and raw key 1 then runs mapped
        // function 12.
        ArrayList<Integer> keyValues = new ArrayList<>();

        // try-with-resources closes the reader both at end of file and when readLine throws.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                // Split by colon to get parts
                String[] parts = line.split(":");
                // The text before the first colon is tried first, trimmed, so '7 : vol' gives 7. A
                // line such as 'a:b:9' has three parts, fails on 'a' and falls back to
                // extractNumber on the whole line, which returns 9.
                if (parts.length >= 2) {
                    // Get the left part (first part) before colon
                    try {
                        // parseInt accepts a leading sign, so '-1:unused' stores -1, which
                        // keyEvent then replaces with the slot's own index. A number outside int
                        // range throws and takes the fallback: '99999999999:7' ends up as 7,
                        // because extractNumber skips the oversized token.
                        int keyValue = Integer.parseInt(parts[0].trim());
                        keyValues.add(keyValue);
                    } catch (NumberFormatException e) {
                        // If left part is not a number, extract number from the line
                        String numStr = extractNumber(line);
                        if (numStr != null) {
                            // extractNumber returns only a token it has already parsed
                            // successfully, so this parse cannot throw.
                            keyValues.add(Integer.parseInt(numStr));
                        }
                    }
                } else {
                    // If no colon found, try to extract number directly
                    String numStr = extractNumber(line);
                    // A line without a colon such as '  42 ' yields 42. An empty line, or one with
                    // no digits, yields null and takes no slot.
                    if (numStr != null) {
                        keyValues.add(Integer.parseInt(numStr));
                    }
                }
            }
        } catch (IOException e) {
            // A read failure leaves the table with its previous contents, because the copy below
            // never runs. The key is then handled with that table.
            return;
        }

        // Copies at most the table's length, so extra lines are ignored. Slots beyond the number
        // of values read keep whatever they held before this call.
        int count = Math.min(keyValues.size(), FinalAnalysisCanbus.CanbusKeyDATA.length);
        for (int i = 0; i < count; i++) {
            FinalAnalysisCanbus.CanbusKeyDATA[i] = keyValues.get(i);
        }
    }

    /**
     * Returns the last token of the line that parses as an int, or null. Every character other
     * than a digit or '-' becomes a space, the text is split on whitespace runs, and tokens are
     * tried from the end. For example, 'vol-up 8' becomes the tokens '-' and '8', so '8' is
     * returned, and 'key 12 x' returns '12'.
     */
    private static String extractNumber(String line) {
        // Remove all non-digit characters except minus sign
        line = line.replaceAll("[^0-9\\-]", " ");
        // Split into parts
        String[] parts = line.trim().split("\\s+");
        // Get the last non-empty part that can be a number
        for (int i = parts.length - 1; i >= 0; i--) {
            // A lone '-' is skipped. Other tokens that are not a single int, such as '1-2', '--'
            // or a number too large for int, fail the parse, and the scan moves one token left. An
            // empty line trims to '' and splits into one empty token, so the method returns null.
            if (!parts[i].isEmpty() && !parts[i].equals("-")) {
                try {
                    Integer.parseInt(parts[i]);
                    return parts[i];
                } catch (NumberFormatException e) {
                    // Continue if not a valid number
                }
            }
        }
        // Reached when no token parses, for example on a line of letters only.
        return null;
    }

    /**
     * The guards run in a fixed order. The sOccupiedMcu and -1 checks come first and drop every
     * action. Study mode then takes the key before the sHostBackcar, RDS, beep and screen-wake
     * steps, and only after those is the BSP handler asked. Keys that pass all of these index the
     * rebuilt table, and the mapped value picks the action. The action is compared with
     * KeyEvent.ACTION_DOWN (0) and ACTION_UP (1).
     */
    public static void keyEvent(int keyCode, int action) {
        // While DataCanUp.sOccupiedMcu is 1, every key, press and release alike, stops here. A
        // keyCode of -1 always does.
        if (DataCanUp.sOccupiedMcu == 1 || keyCode == -1) {
            return;
        }

        // record the key
        if (DataMain.sKeyCodeStudyState == 1) {
            // In study mode every call publishes the raw keyCode under id 1053 on the canbus
            // callback list and returns, so a press and its release publish twice. No action runs
            // and the key file is not read.
            ObjApp.getMsgView().msg(LogType.CANBUS, " FinalCanbus.U_KEYCODE_STUDY  ==  " + keyCode);
            ModuleCallbackList.update(DataCanbus.MCLS, 1053, new int[]{keyCode}, null, null);
            return;
        }

        // While DataMain.sHostBackcar is 1, only presses are dropped, so the release of a key
        // pressed earlier still arrives. Raw keyCode 23 is exempt; the test uses the raw code,
        // before the table maps it.
        if (DataMain.sHostBackcar == 1 && keyCode != 23 && action == KeyEvent.ACTION_DOWN) {
            return;
        }

        // While HandlerRadio.isRdsWork() returns 1 and DataRadio.rdsWorkNotTouchKey is set,
        // presses are dropped; releases still pass on to the table.
        if (DataRadio.rdsWorkNotTouchKey && HandlerRadio.isRdsWork() == 1 && action == KeyEvent.ACTION_DOWN) {
            return;
        }

        // The beep sounds only on a press, only for chip ids other than 0 and 1, and only when the
        // sound command object is an AudioDevice. It happens before the BSP handler, so a key the
        // handler later consumes still beeps.
        if (DataChip.getChipId() != 0 && DataChip.getChipId() != 1
                && action == KeyEvent.ACTION_DOWN && DataSound.sCmd != null && DataSound.sCmd instanceof AudioDevice) {
            // 响按键声音
            ((AudioDevice) DataSound.sCmd).beep(false);
        }
        // Any press except raw code 0xfc first leaves the black-screen state, when sMcuOn is not
        // 1, and the black standby state. This also runs before the BSP handler, so a consumed key
        // still wakes the screen.
        if (action == KeyEvent.ACTION_DOWN && keyCode != 0xfc) {
            if (DataMain.sMcuOn != 1 && DataMain.sBlackScreen == 1) {
                HandlerMain.blackScreenCmd(0);
            }
            if (DataMain.sBlackstanby == 1) {
                HandlerMain.sblackstanbyCmd(0);
            }
        }
        // onHandle is evaluated before the ACTION_UP test, so a registered handler sees both
        // presses and releases. A release always continues to the table even when the handler
        // returns true. Table functions that react to release, such as the volume flags, therefore
        // still get it, while a press the handler consumes ends here.
        IEventHandler sKeyEventHandler = DataBspKey.sKeyEventHandler;
        if (sKeyEventHandler == null || !sKeyEventHandler.onHandle(0, new int[]{keyCode, action}, null, null, null) || action == KeyEvent.ACTION_UP) {

            // The app id is read once, after all filters, and is used only by code 82's play and
            // pause call.
            int mAppId = DataMain.sAppId;
            // The table is rebuilt on every event that reaches this point, so edits to
            // keys/keys.txt on external storage apply from the next key onward, with no restart.
            File homeDir= Environment.getExternalStorageDirectory();
            File record = new File(homeDir, "keys/keys.txt");
            // With the file present, its numbers fill slots from index 0 and any slot then holding
            // -1 is set to its own index. For example, a '-1' in slot 4 makes raw key 4 run
            // function 4. The -1 pass covers the whole table, including slots the file did not
            // reach.
            if (record.exists()) {
                readFile(record);
                for (int j = 0; j < FinalAnalysisCanbus.CanbusKeyDATA.length; j++) {
                    if (FinalAnalysisCanbus.CanbusKeyDATA[j] == -1) {
                        FinalAnalysisCanbus.CanbusKeyDATA[j] = j;
                    }
                }
            } else {
                // Without the file, every slot is reset to its own index, so each raw code runs
                // the function of the same number; deleting the file undoes earlier remaps on the
                // next key.
                for (int i = 0; i < FinalAnalysisCanbus.CanbusKeyDATA.length; i++) {
                    FinalAnalysisCanbus.CanbusKeyDATA[i] = i;
                }
            }
            // Codes outside the table are rejected only after the table has been rebuilt; a
            // negative code or one at or past the table length does nothing further.
            if (keyCode < 0 || keyCode >= FinalAnalysisCanbus.CanbusKeyDATA.length) {
                return;
            }
            // Logs the mapped value for every in-range key, press and release.
            ObjApp.getMsgView().msg(LogType.CANBUS,
                    " FinalAnalysisCanbus.CanbusKeyDATA[keyCode] "
                            + FinalAnalysisCanbus.CanbusKeyDATA[keyCode]);
            // long press volume
            switch (FinalAnalysisCanbus.CanbusKeyDATA[keyCode]) {
                // This first pass records the held volume key in DataMain.sKeyLongVOl: 1 after a
                // press mapped to 7, 2 after a press mapped to 8, and 0 after either is released.
                // Pressing 7 while 8 is held first calls bspKeyVolDown(1); since 1 equals
                // KeyEvent.ACTION_UP, the held direction is sent a release.
                case 7:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (DataMain.sKeyLongVOl == 2) {
                            HandlerBspKey.bspKeyVolDown(1);
                        }
                        DataMain.sKeyLongVOl = 1;
                    } else {
                        DataMain.sKeyLongVOl = 0;
                    }
                    break;
                // Mirror of code 7: pressing 8 while 7 is held sends bspKeyVolUp(1), a release of
                // the up direction, before sKeyLongVOl becomes 2.
                case 8:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (DataMain.sKeyLongVOl == 1) {
                            HandlerBspKey.bspKeyVolUp(1);
                        }
                        DataMain.sKeyLongVOl = 2;
                    } else {
                        DataMain.sKeyLongVOl = 0;
                    }
                    break;

                // Any other mapped value, press or release, sends a release to a direction still
                // marked as held and leaves sKeyLongVOl unchanged. The direction here is fixed,
                // VolUp for 1 and VolDown for 2, and ignores the canbus_key_volume property the
                // second switch applies.
                default:
                    if (DataMain.sKeyLongVOl == 1) {
                        HandlerBspKey.bspKeyVolUp(1);
                    } else if (DataMain.sKeyLongVOl == 2) {
                        HandlerBspKey.bspKeyVolDown(1);
                    }
                    break;
            }
            // The second pass picks the action for the mapped value. Most helpers below act only
            // when action is 0, ACTION_DOWN, so releases reach them but do nothing.
            switch (FinalAnalysisCanbus.CanbusKeyDATA[keyCode]) {
                case 0:
                    // Codes 0 to 2, 5, 6, 9 to 17 and 19 to 25 hand the action unchanged to
                    // HandlerBspKey, so both press and release reach those functions.
                    HandlerBspKey.bspKeyPower(action);
                    break;
                case 1:
                    HandlerBspKey.bspKeyNavi(action);
                    break;
                case 2:
                    HandlerBspKey.bspKeyMode(action);
                    break;
                case 3:
                    // When the canbus_key_next system property is 1, codes 3 and 4 swap previous
                    // and next. With the default 0, code 3 is previous and code 4 is next. Codes
                    // 34 and 35 use the same property to swap up and down.
                    if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_next", 0) == 1) {
                        canbusKeyNext(action);
                    } else {
                        canbusKeyPrev(action);
                    }
                    break;
                case 4:
                    if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_next", 0) == 1) {
                        canbusKeyPrev(action);
                    } else {
                        canbusKeyNext(action);
                    }
                    break;
                case 5:
                    HandlerBspKey.bspKeyHome(action);
                    break;
                case 6:
                    HandlerBspKey.bspKeyBack(action);
                    break;
                // With the canbus_key_volume property at its default 0, code 7 raises and code 8
                // lowers the volume; at 1 the two swap. Before forwarding, a press of 7 while
                // VolDwon is still 1 sends one release to code 8's current direction and clears
                // VolDwon. Example with property 0: hold 8, then press 7, and bspKeyVolDown(1)
                // runs, followed by bspKeyVolUp(0).
                case 7:
                    // The flag is set on a press and cleared only by ACTION_UP; other action
                    // values leave it as it was.
                    if (action == KeyEvent.ACTION_DOWN) {
                        VolUp = 1;
                    } else if (action == KeyEvent.ACTION_UP) {
                        VolUp = 0;
                    }
                    if (VolDwon == 1) {
                        if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                            HandlerBspKey.bspKeyVolUp(1);
                        } else {
                            HandlerBspKey.bspKeyVolDown(1);
                        }
                        VolDwon = 0;
                    }
                    if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                        HandlerBspKey.bspKeyVolDown(action);
                    } else {
                        HandlerBspKey.bspKeyVolUp(action);
                    }
                    break;
                // Mirror of code 7: a press of 8 while VolUp is 1 first releases code 7's current
                // direction and clears VolUp, then forwards the action to the down direction, or
                // to up when the property is 1.
                case 8:
                    if (action == KeyEvent.ACTION_DOWN) {
                        VolDwon = 1;
                    } else if (action == KeyEvent.ACTION_UP) {
                        VolDwon = 0;
                    }
                    if (VolUp == 1) {
                        if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                            HandlerBspKey.bspKeyVolDown(1);
                        } else {
                            HandlerBspKey.bspKeyVolUp(1);
                        }
                        VolUp = 0;
                    }
                    if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_volume", 0) == 1) {
                        HandlerBspKey.bspKeyVolUp(action);
                    } else {
                        HandlerBspKey.bspKeyVolDown(action);
                    }
                    break;

                // Code 9 calls the same home function as code 5, so either value can be used in
                // the key file.
                case 9:
                    HandlerBspKey.bspKeyHome(action);
                    break;
                case 10:
                    HandlerBspKey.bspKeyAllApps(action);
                    break;
                case 11:
                    HandlerBspKey.bspKeyEject(action);
                    break;
                case 12:
                    HandlerBspKey.bspKeyMute(action);
                    break;
                case 13:
                    HandlerBspKey.bspKeyVa2(action);
                    break;
                case 14:
                    HandlerBspKey.bspKeyDim(action);
                    break;
                case 15:
                    HandlerBspKey.bspKeyRecentTask(action);
                    break;
                case 16:
                    HandlerBspKey.bspKeyPlayPause(action);
                    break;
                case 17:
                    HandlerBspKey.bspKeyCamera(action);
                    break;
                case 18:
                    // canbusKeyPhone acts only on a press; the release reaches it and is ignored.
                    canbusKeyPhone(action);
                    break;

                // key tone+
                case 19:
                    HandlerBspKey.bspKeyTonePlus(action);
                    break;
                // key tone-
                case 20:
                    HandlerBspKey.bspKeyToneMinus(action);
                    break;

                case 21:
                    HandlerBspKey.bspKeyBand(action);
                    break;
                case 22:
                    HandlerBspKey.bspKeyDvd(action);
                    break;
                case 23:
                    HandlerBspKey.bspKeyPanorama(action);
                    break;
                case 24:
                    HandlerBspKey.bspKeyRadio(action);
                    break;
                case 25:
                    HandlerBspKey.bspKeyBlackScreen(action);
                    break;
                // Code 26 goes through canbusKeyHang, which gives DataAnalysis.sKeyHangHandler the
                // first chance at the action.
                case 26:
                    canbusKeyHang(action);
                    break;
                // Codes 27 and 28 send the MCU's up and down key commands. These are the same
                // calls canbusKeyUp and canbusKeyDown make when sExistKeyDirect is 0.
                case 27:
                    canbusKeyFF(action);
                    break;
                case 28:
                    canbusKeyFB(action);
                    break;
                // canbusKeyEnter picks its target from sExistKeyDirect and the top app, as its own
                // comment describes.
                case 29:
                    canbusKeyEnter(action);
                    break;
                case 30:
                    canbusKeyRollLeft(action);
                    break;
                case 31:
                    canbusKeyRollRight(action);
                    break;
                case 32:
                    canbusKeyLeft(action);
                    break;
                case 33:
                    canbusKeyRight(action);
                    break;
                case 34:
                    // With the default property value, code 34 is up and code 35 is down; the
                    // property at 1 swaps them, in line with codes 3 and 4.
                    if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_next", 0) == 1) {
                        canbusKeyDown(action);
                    } else {
                        canbusKeyUp(action);
                    }
                    break;
                case 35:
                    if (ToolkitApp.getSystemProperty("persist.fyt.canbus_key_next", 0) == 1) {
                        canbusKeyUp(action);
                    } else {
                        canbusKeyDown(action);
                    }
                    break;
                case 36:
                    canbusKeyPlay(action);
                    break;
                case 37:
                    canbusKeyPause(action);
                    break;
                case 38:
                    canbusKeyEQ(action);
                    break;
                case 39:
                    canbusKeySearch(action);
                    break;
                case 40:
                    canbusKeyN1(action);
                    break;
                case 41:
                    canbusKeyN2(action);
                    break;
                case 42:
                    canbusKeyN3(action);
                    break;
                case 43:
                    canbusKeyN4(action);
                    break;
                case 44:
                    canbusKeyN5(action);
                    break;
                case 45:
                    canbusKeyN6(action);
                    break;
                case 46:
                    canbusKeyN7(action);
                    break;
                case 47:
                    canbusKeyN8(action);
                    break;
                case 48:
                    canbusKeyN9(action);
                    break;
                case 49:
                    canbusKeyN0(action);
                    break;
                case 50:
                    canbusKeyNX(action);
                    break;
                case 51:
                    canbusKeyNJ(action);
                    break;
                case 52:
                    canbusKeyTv(action);
                    break;
                case 53:
                    canbusKeyAux(action);
                    break;
                case 54:
                    canbusKeyPlayer(action);
                    break;
                case 55:
                    canbusKeyCarSetting(action);
                    break;
                case 56:
                    canbusKeyTimeSetting(action);
                    break;
                case 57:
                    canbusKeyCali(action);
                    break;
                case 58:
                    canbusKeySystemInfo(action);
                    break;
                case 59:
                    canbusKeyDvr(action);
                    break;
                case 60:
                    canbusKeyCarUsb(action);
                    break;
                case 61:
                    canbusKeyCarRadio(action);
                    break;
                case 62:
                    canbusKeyAirShow(action);
                    break;
                case 63:
                    canbusKeyCanbus(action);
                    break;

                case 64:
                    canbusKeyScan(action);
                    break;
                case 65:
                    canbusKeyRepeat(action);
                    break;
                case 66:
                    canbusKeyRandom(action);
                    break;

                case 67:
                    canbusKeySeekUp(action);
                    break;
                case 68:
                    canbusKeySeekDown(action);
                    break;
                case 69:
                    canbusStandBy(action);
                    break;
                case 70:
                    canbusKeyDisplay(action);
                    break;
                case 71:
                    canbusKeybrightdec(action);
                    break;
                case 72:
                    canbusKeybrightinc(action);
                    break;
                case 73:
                    canbusKeyAudio(action);
                    break;

                case 74:
                    canbusKeyFM(action);
                    break;
                case 75:
                    canbusKeyAM(action);
                    break;
                case 76:
                    canbusKeyBtAv(action);
                    break;
                case 77:
                    canbusKeyBTClear(action);
                    break;
                case 78:
                    canbusKeyTa(action);
                    break;
                // Code 79 has no action test, so settings is opened on both the press and the
                // release.
                case 79:
                    JumpPage.settings();
                    break;
                // Codes 80 and 81 pass a direction, 0 or 1, to canbusKeyRollLeftright on a press.
                // When sExistKeyDirect is 2 the two directions trade places, so 80 sends 1 and 81
                // sends 0.
                case 80:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (DataCanbus.sExistKeyDirect == 2) {
                            canbusKeyRollLeftright(1);
                        } else {
                            canbusKeyRollLeftright(0);
                        }
                    }
                    break;
                case 81:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (DataCanbus.sExistKeyDirect == 2) {
                            canbusKeyRollLeftright(0);
                        } else {
                            canbusKeyRollLeftright(1);
                        }
                    }
                    break;
                // On a press, code 82 sends ENTER when the top app is the package compared here
                // and toggles play and pause for the app id read earlier when a player app is on
                // top. Otherwise it posts value 0 through updateKey.
                case 82:
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (JumpPage.topApp().equals("com.zjinnova.zlink")) {
                            ToolkitApp.onKey(KeyEvent.KEYCODE_ENTER);
                        } else if (ToolkitApp.isPlayerApp(JumpPage.topApp())) {
                            ToolkitApp.mediaPlayPause(mAppId);
                        } else {
                            updateKey(0);
                        }
                    }
                    break;
                // Code 83 toggles MCU power on a press; see canbusMcuPower for how the current
                // state decides the command.
                case 83:
                    canbusMcuPower(action);
                    break;
                // Codes 84 to 87 each dispatch one fixed event number through KeyEventManager, on
                // press only.
                case 84:
                    if (action == KeyEvent.ACTION_DOWN) {
                        KeyEventManager.getInstance().disphandleEvent(591);
                    }
                    break;
                case 85:
                    if (action == KeyEvent.ACTION_DOWN) {
                        KeyEventManager.getInstance().disphandleEvent(595);
                    }
                    break;
                case 86:
                    if (action == KeyEvent.ACTION_DOWN) {
                        KeyEventManager.getInstance().disphandleEvent(596);
                    }
                    break;
                case 87:
                    if (action == KeyEvent.ACTION_DOWN) {
                        KeyEventManager.getInstance().disphandleEvent(592);
                    }
                    break;
                // Mapped values without a case, including any the key file sets above 87 or below
                // 0, do nothing here; only the volume-release pass above may still have acted.
                default:
                    break;
            }
        }
    }

    /**
     * Here action is a direction, not a key action: 0 steps back and any other value steps
     * forward. The top app decides the effect, tested in this order. The package checked with
     * isAppTop gets autoNaviControl, 1 for back and 0 for forward. The package compared next gets
     * a DPAD left or right key. A player app gets previous or next for DataMain.sAppId, and any
     * other app gets updateKey(5) or updateKey(6).
     */
    public static void canbusKeyRollLeftright(int action) {
        int mAppId = DataMain.sAppId;
        if (action == 0) {
            if (JumpPage.isAppTop("com.autonavi.amapauto")) {
                ToolkitApp.autoNaviControl(1);
            } else if (JumpPage.topApp().equals("com.zjinnova.zlink")) {
                ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_LEFT);
            } else if (ToolkitApp.isPlayerApp(JumpPage.topApp())) {
                ToolkitApp.mediaPrev(mAppId);
            } else {
                updateKey(5);
            }
        } else {
            if (JumpPage.isAppTop("com.autonavi.amapauto")) {
                ToolkitApp.autoNaviControl(0);
            } else if (JumpPage.topApp().equals("com.zjinnova.zlink")) {
                ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_RIGHT);
            } else if (ToolkitApp.isPlayerApp(JumpPage.topApp())) {
                ToolkitApp.mediaNext(mAppId);
            } else {
                updateKey(6);
            }
        }
    }

    // 液晶按键
    public static void canbusKeyDisplay(int action) {
    }

    /**
     * Action 0 is KeyEvent.ACTION_DOWN; only the press triggers HandlerMain.mcuKeyBtPhone.
     */
    public static void canbusKeyPhone(int action) {
        if (action == 0) {
            HandlerMain.mcuKeyBtPhone();
        }
    }

    /**
     * Mirrors the handler test in keyEvent. When a hang handler is set it sees every action first.
     * If it declines, or the action is a release, the block runs, but only a press dispatches
     * event 6. A press the handler accepts therefore does nothing more here, and a release never
     * dispatches.
     */
    public static void canbusKeyHang(int action) {
        IEventHandler sKeyHangHandler = DataAnalysis.sKeyHangHandler;
        if (sKeyHangHandler == null
                || !sKeyHangHandler.onHandle(action, null, null, null, null)
                || action == KeyEvent.ACTION_UP) {
            // Releases that reach the block fall through without effect.
            if (action == KeyEvent.ACTION_DOWN) {
                KeyEventManager.getInstance().disphandleEvent(6);
            }
        }
    }

    /**
     * Code 27 lands here; the press sends HandlerMain.mcuKeyUp, the same command canbusKeyUp uses
     * when sExistKeyDirect is 0.
     */
    public static void canbusKeyFF(int action) {
        if (action == 0) {
            HandlerMain.mcuKeyUp();
        }
    }

    /**
     * Code 28 lands here; the press sends HandlerMain.mcuKeyDown, shared with canbusKeyDown's MCU
     * fallback.
     */
    public static void canbusKeyFB(int action) {
        if (action == 0) {
            HandlerMain.mcuKeyDown();
        }
    }

    /**
     * Posts one value to HandlerMain under id 60. In this class the callers send 0 from the select
     * paths, 1 from canbusKeyUp, 2 from canbusKeyDown, 3 and 4 from canbusKeyLeft and
     * canbusKeyRight, and 5 and 6 from the roll methods. Any swap for sExistKeyDirect 2 is applied
     * by the caller, not here.
     */
    static void updateKey(int key) {
        HandlerMain.update(60, new int[]{key});
    }

    /**
     * With sExistKeyDirect 0 the key is left to the MCU. Otherwise own apps (package prefix
     * com.valdetra or com.android.launcher) get updateKey(0), player apps toggle play and pause, and
     * any other app receives an ENTER key event.
     */
    public static void canbusKeyEnter(int action) {
        int mAppId = DataMain.sAppId;
        // Only a press acts; the release that keyEvent always forwards is ignored.
        if (action == 0) {
            if (DataCanbus.sExistKeyDirect != 0) {
                if (JumpPage.topApp().startsWith("com.valdetra") || JumpPage.topApp().startsWith("com.android.launcher")) {
                    updateKey(0);
                } else if (ToolkitApp.isPlayerApp(JumpPage.topApp())) {
                    ToolkitApp.mediaPlayPause(mAppId);

                } else {
                    ToolkitApp.onKey(KeyEvent.KEYCODE_ENTER);
                }
            } else {
                HandlerMain.mcuKeyEnter();
            }
        }
    }

    /**
     * Acts on a press only. Compared with canbusKeyRollLeftright, the two package prefixes are
     * tested first, there is no separate DPAD package test, and other apps that are neither player
     * nor the isAppTop package get DPAD_LEFT. With sExistKeyDirect 0 the MCU's roll-left command
     * is used instead.
     */
    public static void canbusKeyRollLeft(int action) {
        int mAppId = DataMain.sAppId;

        if (action == KeyEvent.ACTION_DOWN) {
            if (DataCanbus.sExistKeyDirect != 0) {
                if (JumpPage.topApp().startsWith("com.valdetra") || JumpPage.topApp().startsWith("com.android.launcher")) {
                    // The value is 5 normally and 6 when sExistKeyDirect is 2, so that setting
                    // inverts the roll only for the prefixed packages; the other branches are not
                    // swapped.
                    updateKey(DataCanbus.sExistKeyDirect == 2 ? 6 : 5);
                } else {
                    if (JumpPage.isAppTop("com.autonavi.amapauto")) {
                        ToolkitApp.autoNaviControl(1);
                    } else if (ToolkitApp.isPlayerApp(JumpPage.topApp())) {
                        ToolkitApp.mediaPrev(mAppId);
                    } else {
                        ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                }
            } else {
                HandlerMain.mcuKeyRollLeft();
            }
        }
    }

    /**
     * Mirror of canbusKeyRollLeft: prefixed packages get 6, or 5 when sExistKeyDirect is 2, the
     * isAppTop package gets autoNaviControl(0), player apps get next, and others get DPAD_RIGHT.
     */
    public static void canbusKeyRollRight(int action) {
        int mAppId = DataMain.sAppId;

        if (action == KeyEvent.ACTION_DOWN) {
            if (DataCanbus.sExistKeyDirect != 0) {
                if (JumpPage.topApp().startsWith("com.valdetra") || JumpPage.topApp().startsWith("com.android.launcher")) {
                    updateKey(DataCanbus.sExistKeyDirect == 2 ? 5 : 6);
                } else {
                    if (JumpPage.isAppTop("com.autonavi.amapauto")) {
                        ToolkitApp.autoNaviControl(0);
                    } else if (ToolkitApp.isPlayerApp(JumpPage.topApp())) {
                        ToolkitApp.mediaNext(mAppId);
                    } else {
                        ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                    }
                }
            } else {
                HandlerMain.mcuKeyRollRight();
            }
        }
    }

    /**
     * With sExistKeyDirect non-zero, packages matching the two prefixes get updateKey 3, or 4 when
     * the value is 2, and every other app gets a DPAD_LEFT key event. With 0 the MCU command is
     * used. Unlike the roll keys there is no player or navigation special case.
     */
    public static void canbusKeyLeft(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            if (DataCanbus.sExistKeyDirect != 0) {
                // The top app is logged on every press that takes the non-MCU path, before the
                // prefix test.
                ObjApp.getMsgView().msg(LogType.CANBUS, "JumpPage.topApp() = " + JumpPage.topApp());
                if (JumpPage.topApp().startsWith("com.valdetra") || JumpPage.topApp().startsWith("com.android.launcher")) {
                    updateKey(DataCanbus.sExistKeyDirect == 2 ? 4 : 3);
                } else {
                    ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_LEFT);
                }
            } else {
                HandlerMain.mcuKeyLeft();
            }
        }
    }

    /**
     * Mirror of canbusKeyLeft: 4 normally, 3 when sExistKeyDirect is 2, DPAD_RIGHT for other apps
     * and mcuKeyRight when the value is 0.
     */
    public static void canbusKeyRight(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            if (DataCanbus.sExistKeyDirect != 0) {
                if (JumpPage.topApp().startsWith("com.valdetra") || JumpPage.topApp().startsWith("com.android.launcher")) {
                    updateKey(DataCanbus.sExistKeyDirect == 2 ? 3 : 4);
                } else {
                    ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                }
            } else {
                HandlerMain.mcuKeyRight();
            }
        }
    }

    /**
     * Up and down are not swapped by sExistKeyDirect. Their only swap is the canbus_key_next
     * property applied to codes 34 and 35 in keyEvent.
     */
    public static void canbusKeyUp(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            if (DataCanbus.sExistKeyDirect != 0) {
                if (JumpPage.topApp().startsWith("com.valdetra") || JumpPage.topApp().startsWith("com.android.launcher")) {
                    updateKey(1);
                } else {
                    ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_UP);
                }
            } else {
                HandlerMain.mcuKeyUp();
            }
        }
    }

    /**
     * Prefixed packages get updateKey(2) and other apps a DPAD_DOWN event. With sExistKeyDirect 0
     * the press goes to mcuKeyDown, the same command code 28 sends.
     */
    public static void canbusKeyDown(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            if (DataCanbus.sExistKeyDirect != 0) {
                if (JumpPage.topApp().startsWith("com.valdetra") || JumpPage.topApp().startsWith("com.android.launcher")) {
                    updateKey(2);
                } else {
                    ToolkitApp.onKey(KeyEvent.KEYCODE_DPAD_DOWN);
                }
            } else {
                HandlerMain.mcuKeyDown();
            }
        }
    }

    /**
     * Code 36 sends the MCU play command on press; the pause key below follows the same pattern
     * with its own command.
     */
    public static void canbusKeyPlay(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.mcuKeyPlay();
        }
    }

    public static void canbusKeyPause(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.mcuKeyPause();
        }
    }

    /**
     * The EQ key sends the same mcuKeyAudio command as canbusKeyAudio, so mapped codes 38 and 73
     * behave alike.
     */
    public static void canbusKeyEQ(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.mcuKeyAudio();
        }
    }

    /**
     * A press reaches the radio command object with search(2) only while DataMain.sAppId is 1;
     * every other app id ignores the key. Scan, seek and TA below use the same app id test.
     */
    public static void canbusKeySearch(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 1:
                    DataRadio.sCmd.search(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mapped codes 40 to 51 reach N1 to N9, N0, NX and NJ in that order. Each forwards only the
     * press to the HandlerMain method with the same suffix and ignores the release.
     */
    public static void canbusKeyN1(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN1();
        }
    }

    public static void canbusKeyN2(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN2();
        }
    }

    public static void canbusKeyN3(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN3();
        }
    }

    public static void canbusKeyN4(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN4();
        }
    }

    public static void canbusKeyN5(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN5();
        }
    }

    public static void canbusKeyN6(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN6();
        }
    }

    public static void canbusKeyN7(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN7();
        }
    }

    public static void canbusKeyN8(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN8();
        }
    }

    public static void canbusKeyN9(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN9();
        }
    }

    public static void canbusKeyN0(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyN0();
        }
    }

    public static void canbusKeyNX(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyNX();
        }
    }

    public static void canbusKeyNJ(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.keyNJ();
        }
    }

    /**
     * This method and the page keys after it each open their JumpPage target on a press and ignore
     * the release, so a held key opens the page once.
     */
    public static void canbusKeyTv(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.tv();
        }
    }

    public static void canbusKeyAux(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.aux();
        }
    }

    /**
     * Code 54 sends the MCU player command on press, unlike the JumpPage keys around it.
     */
    public static void canbusKeyPlayer(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.mcuKeyPlayer();
        }
    }

    public static void canbusKeyCarSetting(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.carSettings();
        }
    }

    public static void canbusKeyTimeSetting(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.timeSetting();
        }
    }

    public static void canbusKeyCali(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.cali();
        }
    }

    public static void canbusKeySystemInfo(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.go2AndroidInfo();
        }
    }

    public static void canbusKeyDvr(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.dvr();
        }
    }

    public static void canbusKeyCarUsb(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.carUsb();
        }
    }

    public static void canbusKeyCarRadio(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.carRadio();
        }
    }

    /**
     * Code 62 sends update 1008 through HandlerCanbus with no arguments, on press only.
     */
    public static void canbusKeyAirShow(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerCanbus.update(1008, null, null, null);
        }
    }

    /**
     * Adds step to DataSound.sVolSrc, then clamps the result to the range 0 to
     * DataSound.sVolSrcMax before sending. For example, volume 28, maximum 30 and step 5 request
     * 30. The volume UI is shown before the command goes out. A negative step lowers the volume,
     * and the clamp stops it at 0.
     */
    public static void volPlus(int step) {
        int vol = DataSound.sVolSrc;
        vol += step;
        HandlerSound.showVolUi();
        HandlerSound.volSrcCmd(ToolkitMath.clamp(vol, 0, DataSound.sVolSrcMax));
    }

    /**
     * Subtracts step and clamps the same way; with volume 3 and step 5 the request is 0, not -2.
     */
    public static void volMinus(int step) {
        int vol = DataSound.sVolSrc;
        vol -= step;
        HandlerSound.showVolUi();
        HandlerSound.volSrcCmd(ToolkitMath.clamp(vol, 0, DataSound.sVolSrcMax));
    }

    /**
     * Code 63 opens the canbus page through JumpPage on press.
     */
    public static void canbusKeyCanbus(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.canbus();
        }
    }

    /**
     * Scan reaches DataRadio.sCmd only while the app id is 1; other app ids ignore the press.
     */
    public static void canbusKeyScan(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 1:
                    DataRadio.sCmd.scan();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Repeat and random below act only while DataMain.sAppId is 4, through the DVD command object;
     * random passes 2.
     */
    public static void canbusKeyRepeat(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 4:
                    DataDvd.sCmd.repeat();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Same app id 4 test as repeat; the press calls random(2) on the DVD command object.
     */
    public static void canbusKeyRandom(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 4:
                    DataDvd.sCmd.random(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Seek up and seek down both act only while the app id is 1, calling the radio's seekUp or
     * seekDown on a press.
     */
    public static void canbusKeySeekUp(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 1:
                    DataRadio.sCmd.seekUp();
                    break;
                default:
                    break;
            }
        }
    }

    public static void canbusKeySeekDown(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 1:
                    DataRadio.sCmd.seekDown();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * App ids 11 and 13 get a direct previous command for that id. Any other app id dispatches
     * event 88 through KeyEventManager instead, on press only.
     */
    public static void canbusKeyPrev(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 11:
                case 13:
                    ToolkitApp.mediaPrev(appId);
                    break;
                default:
                    KeyEventManager.getInstance().disphandleEvent(88);
                    break;
            }
        }
    }

    /**
     * Mirror of canbusKeyPrev: app ids 11 and 13 get mediaNext for that id, and any other id
     * dispatches event 87.
     */
    public static void canbusKeyNext(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 11:
                case 13:
                    ToolkitApp.mediaNext(appId);
                    break;
                default:
                    KeyEventManager.getInstance().disphandleEvent(87);
                    break;
            }
        }
    }

    //待机
    public static void canbusStandBy(int action) {
        // A press enters standby with standby(1). Any other action, normally the release keyEvent
        // always forwards, leaves standby with standby(0) and then restores an app id.
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.standby(1);
        } else {
            HandlerMain.standby(0);
            // A request of -1 falls back to app id 0. Any other requested id is restored directly,
            // except 4, which is handled in two steps.
            if (DataMain.sAppIdUIRequest != -1) {
                if (DataMain.sAppIdUIRequest == 4) {
                    // For a request of 4, the app id is set to 0 at once. About 1000 ms later it
                    // becomes 4 only if DataDvd.sExistDeviceOnDvd is non-zero at that moment;
                    // otherwise it stays 0 and nothing retries.
                    DataMain.sCmd.appId(0);
                    // restore the DVD source once the device is back
                    HandlerNotRemove.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The device flag is read when the delayed task runs, not when it is
                            // posted, so a device that appears within the delay still gets app id
                            // 4.
                            if (DataDvd.sExistDeviceOnDvd != 0) {
                                DataMain.sCmd.appId(4);
                            }
                        }
                    }, 1000L);
                } else {
                    DataMain.sCmd.appId(DataMain.sAppIdUIRequest);
                }
            } else {
                DataMain.sCmd.appId(0);
            }
        }
    }

    /**
     * FM and AM each dispatch one fixed event number through KeyEventManager on press: 543 here
     * and 544 in canbusKeyAM.
     */
    public static void canbusKeyFM(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            KeyEventManager.getInstance().disphandleEvent(543);
        }
    }

    public static void canbusKeyAM(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            KeyEventManager.getInstance().disphandleEvent(544);
        }
    }

    /**
     * Code 76 forces the Bluetooth AV page through JumpPage on press.
     */
    public static void canbusKeyBtAv(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            JumpPage.btPageBtAvForce();
        }
    }

    /**
     * The clear command reaches DataBt.sCmd only while the app id is 2, calling clear(0); other
     * app ids ignore the press.
     */
    public static void canbusKeyBTClear(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 2:
                    DataBt.sCmd.clear(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * TA reaches the radio only while the app id is 1, calling rdsTaEnable(2) on a press.
     */
    public static void canbusKeyTa(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            int appId = DataMain.sAppId;
            switch (appId) {
                case 1:
                    DataRadio.sCmd.rdsTaEnable(2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Action 0 is a press. When sMcuOn is 0 the press asks for on with mcuOnCmd(1); any other
     * value, not only 1, asks for off with mcuOnCmd(0).
     */
    public static void canbusMcuPower(int action) {
        if (action == 0) {
            if (DataMain.sMcuOn == 0) {
                HandlerMain.mcuOnCmd(1);
            } else {
                HandlerMain.mcuOnCmd(0);
            }
        }
    }

    /**
     * Mapped code 72 lands here and passes -1 to brightLevelCmd rather than a level. Mapped code
     * 71 goes to canbusKeybrightdec, which passes -2.
     */
    public static void canbusKeybrightinc(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.brightLevelCmd(-1);
        }
    }

    /**
     * Mapped code 71 lands here; the press passes -2 unchanged to brightLevelCmd.
     */
    public static void canbusKeybrightdec(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.brightLevelCmd(-2);
        }
    }

    /**
     * Mapped code 73 lands here and sends mcuKeyAudio on press, the same command as the EQ key.
     */
    public static void canbusKeyAudio(int action) {
        if (action == KeyEvent.ACTION_DOWN) {
            HandlerMain.mcuKeyAudio();
        }
    }
}
