/*
 * Turns a raw byte stream into '$'-prefixed, CRLF-terminated text sentences and hands each
 * sentence body to parseSentence. onReceive appends input to one shared buffer, scans from
 * scanPos, tracks whether a '$' has opened a sentence, and compacts the buffer so an unfinished
 * sentence carries over into the next call. These four fields hold that state between calls, so
 * calls must not overlap. parseSentence matches the tag by its letters and decodes the text of the
 * info, translation and position sentences with the Windows-936 charset. The module interface
 * methods do nothing, and get returns null.
 */
package module.obd;

import java.io.UnsupportedEncodingException;

import app.ToolkitApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.IReceiver;

public class OBD_0001_YFLBox extends ObdBase implements IReceiver {

      /**
       * Count of valid bytes at the front of buffer; onReceive resets it to 0 on overflow and
       * lowers it when compacting.
       */
      public int bufferLength;
      public final byte [] buffer;

      /**
       * Index of the '$' that opened the current sentence, or of the byte after the last CRLF;
       * onReceive resets it to 0 after each compaction.
       */
      public int sentenceStart;
      /**
       * Index at which the next onReceive call resumes scanning the buffer.
       */
      public int scanPos;
      /**
       * True from a '$' until the matching CRLF; while it is set, a further '$' is kept as
       * sentence text and does not start a new sentence.
       */
      public boolean inSentence;


    public OBD_0001_YFLBox(){
        super();
        bufferLength=0;
        // 1152 bytes, but onBytes never fills past 1024, so the copies stay in bounds.
        buffer=new byte[1152];
        sentenceStart=0;
        // Starts at 1 because the end check reads buffer[i-1].
        scanPos=1;
        inSentence=false;

    }



    @Override
    public void in() {

    }

    @Override
    public void out() {

    }

    @Override
    public ModuleObject get(int what, int[]ints, float[]floats, String[]strings) {
        return null;
    }

    @Override
    public void cmd(int what, int[]ints, float[]floats, String[]strings) {

    }

    @Override
    public void unregister(IModuleCallback listener,int what) {

    }

    @Override
    public void register(IModuleCallback listener,int what,int mask) {

    }

    /**
     * offset points just past '$', and length excludes '$' and CRLF. Field positions are fixed
     * relative to offset.
     */
    public final void parseSentence(byte[]array,int offset,int length)
    {
        // Dispatches on the first tag letter, then confirms the remaining letters before any field
        // is read; a body whose letters do not match reaches break and is ignored.
        switch (array[0+offset])
        {
            case 'E': // $EVENT
                if(array[1+offset]=='V' && array[2+offset]=='E' && array[3+offset]=='N' && array[4+offset]=='T')
                {
                    byte eventState=array[8+offset];
                }
                break;
            case 'V': // $VIN
                if(array[1+offset]=='I' && array[2+offset]=='N')
                {
                    byte vinState=array[3+offset];

                }
                break;
            case 'S': // $SSL
                if(array[1+offset]=='S' && array[2+offset]=='L')
                {
                   byte sslState=array[3+offset];

                }
                break;
            case 'W': // $WAR
                if(array[1+offset]=='A' && array[2+offset]=='R')
                {
                    byte warnState=array[3+offset];

                }
                break;

            case 'O':// $OBDINF

                if(array[1+offset]=='B' && array[2+offset]=='D' && array[3+offset]=='I' && array[4+offset]=='N'
                                        && array[5+offset]=='F')
                {
                    String boardInfo=null;
                    try {
                        // The rest of the sentence after OBDINF, decoded as Windows-936.
                        boardInfo = new String(array, offset+6, length-6, "Windows-936");

                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }
            break;

            case 'T': // $TRANS

                if(array[1+offset]=='R' && array[2+offset]=='A' && array[3+offset]=='N'
                        && array[4+offset]=='S')
                {
                    String translatedText = null;
                    // Text begins at fixed position 23; shorter sentences are skipped.
                    if(length<23)
                        break;
                    try {
                        // E.g. length 30 decodes the 7 bytes from offset+23 through offset+29.
                        translatedText = new String(array, offset+23, length-23, "Windows-936");

                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                }
                break;

            case 'J': // $JTWD

                if(array[1+offset]=='T' && array[2+offset]=='W' && array[3+offset]=='D')
                {
                     // Commas are counted from index 12; start_pos then sits on the second one.
                     int start_pos=11+1;
                     int commaCount=0;

                     //找到第二个逗号
                     while(start_pos<length)
                     {
                        // commaCount is incremented only for commas, and the && stops the loop on
                        // the second one, leaving start_pos on it.
                        if(array[start_pos+offset]==',' && ++commaCount==2)
                            break;
                        start_pos++;
                     }
                    // Without a second comma the loop leaves start_pos equal to length, which
                    // fails this check, so nothing is decoded; passing it also keeps the decoded
                    // length at 1 or more.
                    if(start_pos<(length-4))
                    {
                        String positionText = null;
                        try {
                            // Takes the bytes after the comma, minus the last three. E.g.
                            // start_pos 20 and length 30 read 6 bytes.
                            positionText = new String(array, 1+start_pos+offset, length - start_pos-4, "Windows-936");

                        }
                        catch (UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                break;


        }
    }
    @Override
    public void onReceive(byte[] data) {
        // Empty input sleeps 100 ms, throttling a reader that keeps returning nothing.
        if(data==null || data.length<=0) {
            ToolkitApp.threadSleep(100L);
            return;
        }

        // Larger input is fed in 1024-byte chunks, e.g. 2500 bytes as 1024, 1024, 452.
        if(data.length>1024)
        {
            // Each chunk takes the full path below, so a sentence split across chunks is joined in
            // the shared buffer.
            for(int pos=0;pos<data.length;pos+=1024)
            {
                int n=Math.min(1024,data.length-pos);
                byte[] part=new byte[n];
                System.arraycopy(data,pos,part,0,n);
                onReceive(part);
            }
            return;
        }

        // On overflow all buffered bytes are dropped, including a partial sentence.
        if(bufferLength +data.length>1024)
        {
            bufferLength=0;
            scanPos=0;

            sentenceStart=0;
            inSentence=false;

        }
        // Runs after the possible reset, so new bytes always land directly after the kept ones.
        System.arraycopy(data,0,buffer,bufferLength,data.length);

        bufferLength+=data.length;

        // There are no bytes past the resume point, e.g. a lone '$' buffered with scanPos 1, so
        // there is nothing to check yet.
        if(bufferLength<= scanPos){
            return;
        }
        for(int i= scanPos; i<bufferLength; i++)
        {
            if(inSentence)
            {
                if(buffer[i-1]=='\r' && buffer[i]=='\n')
                {
                    inSentence=false;
                    // E.g. "$VIN1\r\n" starting at 0: the LF at 6 gives parseSentence(buffer, 1,
                    // 4), i.e. "VIN1".
                    parseSentence(buffer,sentenceStart+1,i-sentenceStart-2);
                    // The next sentence, or noise, starts right after the LF; compaction also cuts
                    // at this index.
                    sentenceStart=i+1;
                }
            }
            else
            {
                if(buffer[i]=='$')
                {
                    inSentence=true;
                    sentenceStart=i;
                }
            }
        }

        // Bytes before sentenceStart (finished sentences and skipped noise) are discarded by
        // shifting the rest down.
        if(sentenceStart!=0)
        {
            // Every buffered byte was consumed, so no copy is needed.
            if(sentenceStart==bufferLength)
                bufferLength=0;
            else
            {
                //把还没处理完的数据移到缓冲区开头
                bufferLength-=sentenceStart;
                System.arraycopy(buffer,sentenceStart,buffer,0,bufferLength);
            }

            sentenceStart=0;

        }

        // Resume at the first new byte. The i-1 lookback still catches a CR from the previous
        // call: "$A\r" then "\n" checks buffer[2] at i=3.
        if(inSentence)
        {
            if(bufferLength>1)
                scanPos=bufferLength;
            else
                scanPos=1;
        }
        else
        {
            // Outside a sentence the kept bytes are scanned again from index 0; with inSentence
            // false the first check never reads buffer[i-1].
            scanPos=0;
        }
        return;

    }

}
