/*
 * Finds the block in a firmware image that belongs to the current MCU version and hands that
 * block's byte range to McuUpgrader. Blocks start at 65536*i+4096. matchVersion picks the known
 * tag contained in DataState.mcuVersion, and findVersionOffset scans block headers for that tag.
 * applyFirmwarePatch then reads the block length from a 4-byte entry at i*4 at the start of the
 * file.
 */
package firmware;

import app.fileio.FileUtils2;
import app.settings.DataState;
import app.settings.McuUpgrader;
import app.util.SystemUtil;

// 固件修补
public class FirmwareLoader {

    public static FirmwareLoader instance = new FirmwareLoader();

    public static FirmwareLoader getInstance(){
        return instance;
    }

    public byte[] data = null;

    public FirmwareLoader(){

    }

    public String[] versions = new String[]{
                    "G23P32F32_Ver",
                    "S32P32F32_V1",
                    "S32P32F32_V2",
                    "G13P32F32_Ver",
                    "AT32P32F32_V2"

    };

    /**
     * 查找包含版本号的数据块序号，未找到返回 -1
     */
    public int findVersionOffset(byte[] data,String version) {
        // For block i, the 64-byte header is read at 65536*i+4736, for example 4736 for block 0
        // and 70272 for block 1. Scanning stops once that position reaches len-64.
        int offset = 4096;
        int i = 0;
        int len = data.length;
        while(offset <= len){

            offset+=640;

            if(offset>=len-64){
                break;
            }

            String head = new String(data,offset,64);
            if (head.contains(version)) {
                return i;
            }
            i++;
			offset = 65536*i+4096;

        }
        return -1;
    }

    public String matchVersion(String name){
        // Returns the first tag, in array order, that name contains, or null when it contains
        // none.
        for(String v:versions){
            if(name.contains(v))
                return v;
        }
        return null;
    }

    public void applyFirmwarePatch(String path){

        data = FileUtils2.readBytes(path);

        String version = matchVersion(DataState.mcuVersion);

        if(SystemUtil.isNullOrEmpty(version))
            return;

        int i = findVersionOffset(data,version);

        if(i<0)
            return;

        //  偏移起始地址
        int start = 65536*i+4096;

        byte[] sizeBuf = data;
        // 数据总长度
        int size = SystemUtil.pack4(sizeBuf[3+i*4], sizeBuf[2+i*4], sizeBuf[1+i*4], sizeBuf[0+i*4]);

        McuUpgrader.loadFirmwareBuffer(
                        data,
                        start,
                        start+size
            );

    }

}
