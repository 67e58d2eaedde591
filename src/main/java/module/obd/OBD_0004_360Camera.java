/*
 * Sends a fixed-layout 10-byte status packet over the OBD serial link whenever the steering angle,
 * ACC or reverse notifications fire, and forwards raw bytes passed through cmd. in registers the
 * three runnables with EventMain and fills the packet's first three bytes; out removes them. Each
 * runnable ends in SendCmd, which fills the remaining bytes from DataMain and the last computed
 * angle, sets an XOR checksum, writes the packet, and writes it again two seconds later.
 */
package module.obd;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;

import dev.DataDev;

import module.main.DataMain;
import module.main.EventMain;

import util.HandlerRemove;
import util.IReceiver;

public class OBD_0004_360Camera extends ObdBase implements IReceiver {

    // 命令处理
    public static final int C_CarSpeed = 1; //数据改变车速

    // 返回数据
    public static final int U_CNT_MAX = 16;


    /**
     * Shared packet buffer; bytes 0 to 2 are set only in in(), so calling SendCmd before in()
     * sends zeros there.
     */
    private byte[] pdata=new byte[10];
    private int checksum = 0;
    private int angle = 0;

    private Runnable mHandleAngle = new Runnable() {
        @Override
        public void run() {
            // Maps 0..20 to 20 minus the angle (15 gives 5) and 21..40 to the offset above 20 with
            // bit 7 set (30 gives 10 | 0x80 = 138). Outside 0..40, the previous angle is reused.
            if(DataMain.sSteerAngle<=20&&DataMain.sSteerAngle>=0)
                angle = 20-DataMain.sSteerAngle;
            else if(DataMain.sSteerAngle<=40&&DataMain.sSteerAngle>20)
                angle = (DataMain.sSteerAngle-20)|0x80;  //第7位置1为负方向

            SendCmd();
        }
    };
    private Runnable mHandleAcc = new Runnable() {
        @Override
        public void run() {

            SendCmd();
        }
    };

    private Runnable mHandleBackCar = new Runnable() {
        @Override
        public void run() {
            if(DataMain.sHostBackcar!=0)
            SendCmd();
        }
    };

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)throws RemoteException {
        switch (what) {
            case C_CarSpeed:
                // Each int is truncated to its low byte and written as-is, without the framing or
                // checksum that SendCmd adds.
                if (ints != null && ints.length > 0) {
                    byte[] mTempData = new byte[ints.length];
                    for (int i = 0; i < ints.length; i++) {
                        mTempData[i] = (byte)ints[i];
                    }
                    writeAllView(mTempData);
                }
                break;
            default:
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int value)throws RemoteException {
        super.register(callback, updateCode, value);
    }

    @Override
    public void in() {
        EventMain.NE_STEER_ANGLE.addNotify(mHandleAngle, 0);
        EventMain.NE_ACC_ON.addNotify(mHandleAcc, 0);
        EventMain.NE_BACKCAR.addNotify(mHandleBackCar, 1);

        pdata[0]=0x21;
        pdata[1]=0x08;
        pdata[2]=0x06;
    }

    @Override
    public void out() {
        EventMain.NE_STEER_ANGLE.removeNotify(mHandleAngle);
        EventMain.NE_ACC_ON.removeNotify(mHandleAcc);
        EventMain.NE_BACKCAR.removeNotify(mHandleBackCar);
    }

    @Override
    public void onReceive(byte[] data) {
    }

    public void SendCmd(){
        int accState=DataMain.sAccOn;
        checksum=0;
        pdata[3]= (byte) (accState&0xff);
        pdata[4]=0x02;
        pdata[5]=0x01;
        pdata[6]= (byte) angle;
        pdata[7]=0x00;
        pdata[8]=0x00;

        // XOR of bytes 0..8. The int picks up sign extension from negative bytes, but the cast
        // below keeps only the low 8 bits, which equal the plain byte XOR.
        for (int i = 0; i < pdata.length-1; i++) {
            checksum = checksum^pdata[i];
        }
        pdata[9]= (byte) checksum;
        writeAllView(pdata);

        // The delayed write reuses pdata, so if SendCmd runs again within the two seconds, the
        // newer contents are what get resent.
        HandlerRemove.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                writeAllView(pdata);
            }
        },1000*2);
    }

    public synchronized void writeAllView(byte[] data){
        if (data == null)
            return;
        DataDev.SERIAL_OBD.write(data);
    }
}
