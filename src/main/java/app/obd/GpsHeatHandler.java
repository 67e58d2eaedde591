/*
 * Parses and builds frames laid out as 0x5A 0xA5, a length byte, the payload, then a checksum
 * byte. onBytes gathers serial input in a 1024-byte buffer and finds complete frames whose
 * checksum matches. The checksum is the length byte plus the payload, wrapped to a byte. It passes
 * each matching payload to dispatchFrame, which unpacks it into slot flags 0 to 16 through
 * ModeSwitcher.setSlotFlag. sendValues builds requests with buildFrame; sendFrame fills the last
 * byte and writes the frame to AppState.pitchQueue. registerCallbackWithMask answers a new
 * listener with the stored flag.
 */
package app.obd;

import app.ipc.Request;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import protocol.AppState;

public class GpsHeatHandler extends BaseChannel  implements ByteArrayListener{

    /**
     * beginning of a Frame
     */
    public int frameStart;

    /**
     * NOTE: here is the absolute position
     */
    public int expectedEnd;

    /**
     * Count of valid bytes at the front of buffer; onBytes resets it to zero when a new chunk
     * would push it past 1024.
     */
    public int bufferLength;

    public final byte [] buffer;

    public GpsHeatHandler()
    {
        bufferLength=0;
        buffer=new byte[1024];
        frameStart=0;
        expectedEnd=0;

    }


    /**
     * offset points at the payload's first byte, the type, and length counts payload bytes only,
     * without header, length byte or checksum.
     */
    public final void dispatchFrame(byte[]orginal,int offset,int length)
    {
        HexFormatter.dump(orginal,offset,length);
        if(length<=0)
            return;
        // Payloads whose first byte is not 0xa0, 0xa1 or 0xa2 are dropped without effect.
        switch (orginal[offset+0])
        {

            // Four data bytes become flags 0 to 7, high nibble first: a byte 0x3C sets slot 0 to 3
            // and slot 1 to 12.
            case (byte)0xa0: {
                // Shorter payloads are ignored, so the four indexed reads stay inside the frame.
                if(length<5)
                    break;
                byte  t=orginal[offset+1];

                byte t1=orginal[offset+2];

                byte t2=orginal[offset+3];
                byte t3=orginal[offset+4];

                ModeSwitcher.setSlotFlag(0,(int)((t>>4)&0x0f));
                ModeSwitcher.setSlotFlag(1,(int)(t&0x0f));
                ModeSwitcher.setSlotFlag(2,(int)((t1>>4)&0x0f));
                ModeSwitcher.setSlotFlag(3,(int)(t1&0x0f));

                ModeSwitcher.setSlotFlag(4,(int)((t2>>4)&0x0f));
                ModeSwitcher.setSlotFlag(5,(int)(t2&0x0f));
                ModeSwitcher.setSlotFlag(6,(int)((t3>>4)&0x0f));
                ModeSwitcher.setSlotFlag(7,(int)(t3&0x0f));

            }
            break;

            // Same nibble layout as 0xa0, filling flags 8 to 15.
            case (byte) 0xa1: {
                if(length<5)
                    break;
                byte t=orginal[offset+1];

                byte t1=orginal[offset+2];

                byte t2=orginal[offset+3];

                byte t3=orginal[offset+4];

                ModeSwitcher.setSlotFlag(8,(int)((t>>4)&0x0f));
                ModeSwitcher.setSlotFlag(9,(int)((t&0x0f)));
                ModeSwitcher.setSlotFlag(10,(int)((t1>>4)&0x0f));
                ModeSwitcher.setSlotFlag(11,(int)(t1&0x0f));

                ModeSwitcher.setSlotFlag(12,(int)((t2>>4)&0x0f));
                ModeSwitcher.setSlotFlag(13,(int)(t2&0x0f));
                ModeSwitcher.setSlotFlag(14,(int)((t3>>4)&0x0f));
                ModeSwitcher.setSlotFlag(15,(int)(t3&0x0f));

            }
            break;

            case (byte)0xa2: {
                if(length<2)
                    break;
                byte t=orginal[offset+1];
                // Flag 16 takes the whole byte as 0 to 255 rather than a nibble.
                ModeSwitcher.setSlotFlag(16,(int)(t&0xff));


            }
            break;

        }

    }
    /**
     * Lays out header, count and args, then leaves one zero byte at the end for sendFrame's
     * checksum; the count byte keeps only the low 8 bits of args.length. For args 0xa0, 0x00 the
     * result is 5A A5 02 A0 00 00.
     */
    public byte[]buildFrame( byte ... args)
    {
        byte[] response=new byte[4+args.length];
        response[0]=0x5a;
        response[1]=(byte)0xA5;
        response[2]=(byte)(args.length);
        for(int i=0;i<args.length;i++)
            response[2+i+1]=args[i];
        return response;
    }



    /**
     * Sums every byte, header included, into the last position, so that byte must be zero
     * beforehand, as buildFrame leaves it. For 5A A5 02 A0 00 00 the sum is 0x1A1, so the last
     * byte becomes 0xA1. Being synchronized, concurrent callers write whole frames to the queue
     * one at a time.
     */
    public synchronized void sendFrame( byte[] pitch) {

        if(pitch!=null && pitch.length>2)
        {
            //Send to the Serial Port
            int checksum_position=pitch.length-1;
            byte calculated=pitch[0];
            for(int i=1;i<=checksum_position;i++)
                calculated+=pitch[i];
            calculated&=0x0ff;
            pitch[checksum_position]=(byte)calculated;
            AppState.pitchQueue.write(pitch);
        }

    }

    /**
     * Only what 0, 1 and 2 send anything; case 1 reads addr[0] to addr[3], each cut to a byte, so
     * addr needs at least four entries.
     */
    @Override
    public void sendValues(int what, int[]addr, float[]cn, String[]parameters) {

        switch (what)
        {
            case 0:
            {
                byte[] pitch=buildFrame((byte)0xa0,(byte)0x00);
                    sendFrame(pitch);
            }
        break;

            case 1:
            {

                byte[] pitch=buildFrame((byte)0xa1,(byte)addr[0],(byte)addr[1],(byte)addr[2],(byte)addr[3]);
                sendFrame(pitch);
            }
            break;

            case 2:
            {

                byte[] pitch=buildFrame((byte)0xa2,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00);
                sendFrame(pitch);
            }
        break;

        }

    }

    /**
     * Accepts what 0 to 16, the flags dispatchFrame fills, and immediately sends the listener the
     * last stored value; mask is not consulted.
     */
    @Override
    public void registerCallbackWithMask(Request listener,int what,int mask) {
            if(what<0 || what>16)
                return;

        ModuleCallbackList.sendInts(listener,what,ProtocolState.slotFlags[what]);
        }


    /**
     * Appends a chunk, completes a frame left pending by the previous call, then scans for new
     * frames and drops consumed bytes from the front.
     */
    public void onBytes(byte[] data) {
        // A null or empty read pauses the caller for 100 ms and returns without touching the
        // buffer.
        if(data==null || data.length<=0) {
            try {
                Thread.sleep(100);
            }catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
            return;
        }

        // Chunks over the buffer size are fed back in 1024-byte pieces; 2500 bytes become calls of
        // 1024, 1024 and 452.
        if(data.length>1024)
        {
            for(int pos=0;pos<data.length;pos+=1024)
            {
                int n=Math.min(1024,data.length-pos);
                byte[] part=new byte[n];
                System.arraycopy(data,pos,part,0,n);
                onBytes(part);
            }
            return;
        }

        // If the new bytes would not fit, everything buffered, a partial frame included, is
        // discarded and parsing restarts from the new chunk.
        if(bufferLength +data.length>1024)
        {
            bufferLength=0;
            frameStart=0;
            expectedEnd=0;

        }
        System.arraycopy(data,0,buffer,bufferLength,data.length);


        bufferLength+=data.length;

        //wait sync
        if(expectedEnd!=0) {
            // A pending frame has its header at index 0 after the previous compaction, so
            // expectedEnd is its checksum index; the frame is complete once that index lies inside
            // the data.
            if(expectedEnd<bufferLength)
            {
                byte calculated=buffer[2];
                for(int i=3;i<expectedEnd;i++)
                    calculated+=buffer[i];

                // On a match the payload runs from index 3 up to the checksum and scanning resumes
                // after it; on a mismatch scanning resumes at index 2, past the 0x5A 0xA5 pair, to
                // look for another header.
                if(calculated==buffer[expectedEnd]) {

                    dispatchFrame(buffer,3,expectedEnd-3);
                    frameStart=expectedEnd+1;
                }
                else
                {
                    frameStart=2;
                }
                expectedEnd=0;
            }
            else
            {

                // Still incomplete, so the scan is skipped until more bytes arrive.
                return;
            }
        }

        // Stopping two short of the end keeps the length byte at frameStart+2 inside the data.
        int END_POS=bufferLength-2;
        for(; frameStart<END_POS; frameStart++)
        {
            if(buffer[frameStart]==(byte)0x5A)
            {
                if(buffer[frameStart+1]==(byte)0xA5)
                {
                        // Checksum index is the header position plus 3 plus the payload length: a
                        // header at 10 with length 5 puts the payload at 13 to 17 and the checksum
                        // at 18.
                        expectedEnd=buffer[frameStart+2]&0xff;
                        expectedEnd+=frameStart+3;
                        if(expectedEnd<bufferLength)
                        {
                            // The sum covers the length byte and the payload, wrapping within a
                            // byte; the two header bytes are left out.
                            byte calculated=buffer[frameStart+2];

                            for(int k=frameStart+3;k< expectedEnd;k++)
                                calculated+=buffer[k];

                            if(calculated==buffer[expectedEnd])
                            {
                                dispatchFrame(buffer,frameStart+3,expectedEnd-(frameStart+3));
                                // The loop increment then moves past the checksum; on a mismatch
                                // the extra increment skips both header bytes.
                                frameStart=expectedEnd;
                            }
                            else
                                frameStart++;
                            expectedEnd=0;
                        }
                        else
                        {
                            //帧还不完整，记录相对帧头的结束位置，等后面的数据
                            expectedEnd-=frameStart;
                            // expectedEnd now counts from the header; compaction below moves the
                            // header to index 0, so it becomes the checksum index the next call
                            // checks. Zero still means nothing is pending, as a real value is at
                            // least 3.
                            break;
                        }
                }
            }

        }

        // Drops bytes before frameStart and shifts the rest to the front; when the scan finds no
        // header, the last two bytes stay in case they begin a header split across reads.
        if(frameStart!=0)
        {
            bufferLength-=frameStart;
            if(bufferLength!=0)
                System.arraycopy(buffer,frameStart,buffer,0,bufferLength);
            frameStart=0;
        }

    }


    @Override
    public String toString() {
        return "OBD_0002_GPSHeat";
    }
}
