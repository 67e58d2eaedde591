/*
 * Reads an all-in-one MCU upgrade package into the shared buffer and maps the current MCU version
 * string to one of the names in mcuVersionDef. It then finds the slot whose name field holds that
 * name and passes that slot's byte range to HandlerMcuUpgrade.upgradeStm32. The package starts
 * with a 4096-byte info block holding a 4-byte length per slot at index*4. That block is followed
 * by 65536-byte slots, each with a 64-byte name field at offset 640.
 */
package base.mcu.upgrade;

import module.main.DataMain;
import module.main.HandlerMcuUpgrade;

import util.Utils;
import util.log.FileUtils;

/**
 * all in one mcu升级的帮助类
 * 管理一体mcu内的很多部件
 * @see HandlerMcuUpgrade
 */
public class UpgradeUtils {
    static UpgradeUtils utils = new UpgradeUtils();
    public static UpgradeUtils getUtils(){
        return utils;
    }
    private UpgradeUtils(){
    }

    byte[] buffer = null;


    public  void upgradeAllInOne(String upgradePackage){
        buffer = FileUtils.readByteFromFile(upgradePackage);
        String CurMcuVersion = DataMain.sMcuVer;
        String CustName = getMcuVerName(CurMcuVersion);
        if(!Utils.isEmptyStr(CustName)) {
            int SubIndex=  findMcuData(buffer, CustName);
            if(SubIndex >=0){
                // 4096为 McuInfo信息大小，65536为每个mcu包的所占的大小
                int pos = 4096 + (65536 * SubIndex);
                // The length comes from the four bytes at SubIndex*4 in the info block, passed to
                // make32Int from the highest offset to the lowest; for SubIndex 2 that is bytes
                // 11, 10, 9 and 8, and pos is 4096 + 131072 = 135168.
                int length = Utils.make32Int(buffer[0 + SubIndex * 4 + 3], buffer[0 + SubIndex * 4 + 2], buffer[0 + SubIndex * 4 + 1],
                        buffer[0 + SubIndex * 4]);
                int end = pos + length;
                HandlerMcuUpgrade.upgradeStm32(buffer,pos,end);
            }


        }

    }
    static final int SINGLE_MCUMAXSIZE = 65536;//单个mcu文件分配的最大空间大小，默认64k
    static final int MCUALLFILE_OFFSET = 4096;//Mcu所有信息文件的偏移地址，目前设置默认为4k
    String[] mcuVersionDef = {
            "G23P32F32_Ver",
            "S32P32F32_V1",
            "S32P32F32_V2",
            "G13P32F32_Ver",
            "AT32P32F32_V2",
    };



    public String getMcuVerName(String CurMcuVersionName){
        // The first name contained in the version string wins, so array order decides overlaps;
        // null means no known name, and upgradeAllInOne then does nothing.
        for (String s : mcuVersionDef){
            if (CurMcuVersionName.contains(s)){
                return s;
            }
        }
        return null;
    }


    /**
     *
     * @param buff 一体机mcu的总包
     * @param CurMcuVersionName 当前mcu版本号
     * @return 对应mcu包在总包中的序号，未找到返回-1
     */
    public int findMcuData(byte[] buff,String CurMcuVersionName) {
        int length = buff.length;

        int pos = 0,i = 0;
        pos += MCUALLFILE_OFFSET;
        // Slot i's name field is read with the platform default charset; for slot 0 that is bytes
        // 4736 to 4799. The scan ends with -1 once the field start is no longer below length minus
        // 64.
        while( pos <= length ){
            if(pos + 640 < length-64) {
                String cur = new String(buff,pos + 640, 64);
                if(cur.contains(CurMcuVersionName)){
                    return i;
                }
                i++;
            } else {
                break;
            }
            pos = MCUALLFILE_OFFSET + (SINGLE_MCUMAXSIZE * i);
        }
        return -1;
    }
}
