/*
 * Decodes this vehicle's original climate bus from a raw UART ring buffer and publishes the
 * climate state through HandlerCanbus and the outside temperature through HandlerMain.tempOut.
 * in() registers a 100 ms tick that runs onHandleAnalysis, which takes six-byte windows, rotates
 * and checks them, copies a candidate into the static CarBuffer2 and calls Airbuf_read.
 * Airbuf_read decodes that buffer into the Air_* fields, re-encodes them as a synthetic 0x74 panel
 * frame and feeds it to onHandle, which splits the bits into HandlerCanbus data IDs.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.main.HandlerMain;

import util.ModuleCallbackList;

public class CAR_0074_FYTA_BenTengB50 extends CanbusBase {
    public static final int U_CNT_MAX= 98;
    private Runnable mDaraPross = new Runnable() {
        @Override
        public void run() {
            onHandleAnalysis();
        }
    };

    @Override
    public void onHandle(byte[] msg, int offset, int length) {
        // The second byte selects the frame type. Only 0x74, the panel frame built by Airbuf_read,
        // is handled.
        switch (msg[offset+1]){
            case (byte) 116://0x74: 空调面板
                byte temp = msg[offset+2];
                // In byte 2, bit 7 goes to ID 10 and bits 4-6, the fan speed, go to ID 21.
                HandlerCanbus.update(10, new int[]{(temp>>7) & (0x01)});
                HandlerCanbus.update(21, new int[]{(temp>>4) & (0x07)});

                // The low nibble is a temperature code: 0 is reported as -2, 0x0F as -3, and 1 to
                // 14 as tenths of a degree. For example, 7 gives (7 + 17) * 10 = 240.
                temp &= 0x0F;
                if (temp == 0) {
                    HandlerCanbus.update(27, new int[]{-2});
                }
                else if (temp < 0x0F)
                {
                    // 18度-31度
                    HandlerCanbus.update(27, new int[]{(temp + 17) * 10});
                }
                else if (temp == 0x0F)
                {
                    HandlerCanbus.update(27, new int[]{-3});
                }
                else
                {
                    HandlerCanbus.update(27, new int[]{-1});
                }

                temp = msg[offset + 3];
                if ((temp & 0x08) != 0)
                {
                    HandlerCanbus.update(12, new int[]{1});
                }
                // If bits 3 and 2 are both set, ID 12 ends at 0 because this update runs last.
                if ((temp & 0x04) != 0)
                {
                    HandlerCanbus.update(12, new int[]{0});
                }
                HandlerCanbus.update(18, new int[]{(temp>>7)&0x01});

                HandlerCanbus.update(20, new int[]{(temp>>6)&0x01});
                HandlerCanbus.update(19, new int[]{(temp>>5)&0x01});
                // Bit 5 is published under two IDs, 19 and 65.
                HandlerCanbus.update(65, new int[]{(temp>>5)&0x01});
                HandlerCanbus.update(13, new int[]{(temp>>4)&0x01});

                HandlerCanbus.update(11, new int[]{(temp>>1)&0x01});
                HandlerCanbus.update(52, new int[]{(temp>>0)&0x01});

                break;
            default:
                break;
        }
    }
    //原车空调解码
    int Air_power = 0;//档位
    int Air_auto = 0;//是否自动
    int Air_fan = 0;//风速
    int Air_direct_head = 0;//送风模式-吹面
    int Air_direct_boot = 0;//送风模式-吹脚
    int Air_direct_win = 0;//送风模式-吹窗
    int Air_temp = 0;//温度
    int Air_in_out = 0;//是否内外循环
    /**
     * Air_state0 and Air_state1 hold the re-encoded panel bytes, and Air_state2 holds the raw
     * outside-temperature value. All Air_* fields persist between calls, so a gear or circulation
     * code not matched below keeps its previous value.
     */
    int Air_state0 = 0;
    int Air_state1 = 0;
    int Air_state2 = 0;//车外温度
    void Airbuf_read()
    {
        byte[] Dub = new byte[5];

        // Gear codes 0, 1 and 2 in bits 5-6 of byte 1 are inverted to power levels 3, 2 and 1.
        byte tempbuf = (byte) ((CarBuffer2[1] & 0x60) >> 5);//档位

        if(tempbuf == 0)
        {
            Air_power = 3;
        }
        else if(tempbuf == 1)
        {
            Air_power = 2;
        }
        else if(tempbuf == 2)
        {
            Air_power = 1;
        }

        if((CarBuffer2[1] & 0x04) != 0)//是否自动
        {
            Air_auto = 1;
        }
        else
        {
            Air_auto = 0;
        }

        Air_fan = CarBuffer2[0] & 0x07;//风速
        if((CarBuffer2[0] & 0x40) != 0)//送风模式-吹面
        {
            Air_direct_head = 1;
        }
        else
        {
            Air_direct_head = 0;
        }
        if((CarBuffer2[0] & 0x20) != 0)//送风模式-吹脚
        {
            Air_direct_boot = 1;
        }
        else
        {
            Air_direct_boot = 0;
        }
        if((CarBuffer2[0] & 0x10) != 0)//送风模式-吹窗
        {
            Air_direct_win = 1;
        }
        else
        {
            Air_direct_win = 0;
        }

        // The temperature is two decimal digits: bits 3-4 of byte 2 give the tens and bits 3-6 of
        // byte 3 give the units, so tens 2 and units 4 give 24.
        Air_temp = ((CarBuffer2[2] & 0x18) >> 3) * 10 + ((CarBuffer2[3] & 0x78) >> 3);//温度

        tempbuf = (byte) ((CarBuffer2[2] & 0x06) >> 1);//是否内外循环
        if(tempbuf == 1)
        {
            Air_in_out = 1;
        }
        else if(tempbuf == 2)
        {
            Air_in_out = 0;
        }

        // A-bus与C-bus数据转换
        Dub[0] = 0;
        Dub[1] = 0;
        // A fan speed of 0 forces power to 0, so the 0x80 bit of the panel byte stays clear.
        if(Air_fan == 0)//风速
        {
            Air_power = 0;
        }
        if(Air_power > 0)
        {
            Dub[0]+=0x80;
        }
        Dub[0]+=Air_fan*0x10;
        // The temperature minus 17 fills the low nibble, which onHandle turns back into tenths: 24
        // becomes 7, then (7 + 17) * 10 = 240. A value of 32 becomes 0x0F and is reported as -3.
        Dub[0]+=Air_temp-17;

        if(Air_direct_head == 1)
        {
            Dub[1]+=0x80;//吹脸
        }
        if(Air_direct_boot == 1)
        {
            Dub[1]+=0x40;//吹脚
        }
        if(Air_direct_win == 1)
        {
            Dub[1]+=0x20;//吹窗
        }
        if(Air_auto == 1)
        {
            Dub[1]+=0x10;//自动
        }

        // Exactly one of 0x04 (ID 12 = 0) or 0x08 (ID 12 = 1) is set, so onHandle never sees both.
        if(Air_in_out == 1)//是否内外循环
        {
            Dub[1]+=0x04;//外循环
        }
        else
        {
            Dub[1]+=0x08;//内循环
        }

        // Power levels 2 and 1 set bits 0 and 1, reported as IDs 52 and 11. Level 3 sets neither.
        if(Air_power == 2)
        {
            Dub[1]+=0x01;
        }
        else if(Air_power == 1)
        {
            Dub[1]+=0x02;
        }
        Air_state0=Dub[0];
        Air_state1=Dub[1];
        Air_state2=CarBuffer2[4]&0x7F;

        Dub[0]=0x03;
        // The second byte is the 0x74 type that onHandle switches on, and the two panel bytes
        // follow it.
        Dub[1]=0x74;

        Dub[2]=(byte) Air_state0;
        Dub[3]=(byte) Air_state1;
        Dub[4]=(byte) 0x00;

        onHandle(Dub,0,Dub.length);//发送空调信息

        int value;
        // The outside temperature is offset by 40 and scaled by 10 around 1000: 45 gives 1050, 30
        // gives 900, and 0 gives 600, which is not forwarded.
        if (Air_state2 >= 40)
            value = (1000 + ((Air_state2 - 40) * 10));
        else
            value = (1000 - (((40 - Air_state2) * 10)));
        if(value > 600)
            HandlerMain.tempOut(value);
    }
    /**
     * CarBuffer3 is the doubled scratch window and CarBuffer2 the aligned frame. Both are static,
     * so every instance shares them.
     */
    public static byte[] CarBuffer3 = new byte[30];
    public static byte[] CarBuffer2 = new byte[30];
    /**
     * Returns 1 when CarBuffer2 looks like a frame: bytes 0-3 have bit 7 clear, byte 5 has it set,
     * the units digit is at most 9, the two-digit temperature is 18 to 32, and neither the gear
     * nor the circulation code is 3. Otherwise it returns 0.
     */
    byte certify_airbuf()
    {
        byte CRC = 0;
        if((CarBuffer2[0] & 0x80) == 0
                &&(CarBuffer2[1] & 0x80) == 0
                &&(CarBuffer2[2] & 0x80) == 0
                &&(CarBuffer2[3] & 0x80) == 0
                &&0x80 == (CarBuffer2[5] & 0x80)

                &&(byte)((CarBuffer2[3]&0x78) >> 3) <=9
                &&((byte)(((CarBuffer2[2]&0x18)>>3)*10+((CarBuffer2[3]&0x78)>>3))>=18//温度
                &&(byte)(((CarBuffer2[2]&0x18)>>3)*10+((CarBuffer2[3]&0x78)>>3))<=32)//温度
                &&((byte) ((CarBuffer2[1] & 0x60) >> 5) != 3)//档位不为3
                &&((byte) ((CarBuffer2[2] & 0x06) >> 1) != 3))//内外循环
        {
            CRC = 1;
        }
        return CRC;
    }
    @Override
    public void onHandleAnalysis()
    {
        int lengT=0;
        byte lengS=0;
        byte m=0;
        // Nothing is consumed until at least six bytes are waiting.
        lengT = CanbusTypeFYTA.UartRecNumRead()&0xFF;
        if(lengT >= 6)
        {
            byte j=0;
            for(byte i=0; i<6; i++)
            {
                CarBuffer3[i] = (byte) (CanbusTypeFYTA.UartRecPosNRead(i)&0xFF);
                // Each byte is stored at both i and i + 6, so any rotation of the window can be
                // read as six consecutive bytes. The byte sum j is checked modulo 256.
                CarBuffer3[i+6] = CarBuffer3[i];
                j=(byte) (j+(CarBuffer3[i]&0xFF));
            }
            // 6字节和为0x00或0x80时才解析
            if((j&0xFF) == 0||(j&0xFF) == 0x80)
            {
                // Each place where a byte with bit 7 clear is followed by one with bit 7 set marks
                // a frame end. lengS = i - 4 rotates the copy so that the set byte lands at index
                // 5. More than one rotation can pass, and each runs Airbuf_read.
                for(byte i=5; i<6+5; i++)
                {
                    if((CarBuffer3[i] & 0x80) == 0
                            &&0x80 == (CarBuffer3[i+1] & 0x80))
                    {

                        lengS =(byte) (i-4);
                        for(byte n=lengS; n<(lengS+6); n++)
                        {
                            CarBuffer2[n-lengS] = CarBuffer3[n-0];
                        }
                        m=certify_airbuf();
                        if(m != 0)//读取空调
                        {
                            Airbuf_read();
                        }
                    }
                }
            }
            // The six bytes are consumed whether or not a frame was found, and the shared read
            // pointer wraps at UART_RECEIVE_BUFFER_MAX.
            CanbusTypeFYTA.UartReceivePointerStart+=6;
            CanbusTypeFYTA.UartReceivePointerStart%=CanbusTypeFYTA.UART_RECEIVE_BUFFER_MAX;
        }
    }

    @Override
    public void register(IModuleCallback callback, int what, int update) throws RemoteException {
        // Sends the current DataCanbus.DATA value for IDs 0 to 97 and ignores any other ID.
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    @Override
    public void in() {
        // Without server analysis the tick is never added, so Airbuf_read never runs.
        if(DataCanbus.isAnalysisByServer()){
            CanbusTypeFYTA.init();

            HandlerAnalysis.add100msTick(mDaraPross);
        }
    }

    @Override
    public void out() {
        if(DataCanbus.isAnalysisByServer()){
            HandlerAnalysis.remove100msTick(mDaraPross);
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }
}
