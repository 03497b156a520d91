/*
 * Splits an incoming byte stream into framed text messages and turns each payload into a
 * SerialData. parse compacts the buffer after every step so unread bytes sit at index 0, drops
 * bytes until a valid header appears, and stops at an incomplete frame so it waits for the next
 * call. Each payload goes to parseBuzData, which has CommonData build an object with the shared
 * Gson and falls back to the raw bytes if that throws.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SelfDevelopedTCParser implements IParser {
    private Gson gson;
    public SelfDevelopedTCParser(){
        gson=new Gson();
        Log.d("yyyy","in acuma creator");

    }

    @Override
    public List<SerialData> parse(ByteBuffer buf) {
        List<SerialData> serialDataList=null;

        // The buffer arrives in write mode; flip exposes the bytes written so far for reading.
        buf.flip();
        while (buf.hasRemaining() && buf.remaining() >= 5) {
            // Each pass starts with the unread bytes at index 0, where the absolute gets look.
            buf.compact();
            buf.flip();
            if (buf.get(0) == '<' && buf.get(1) =='S' && buf.get(2) =='T' && buf.get(3) =='X' && buf.get(4) ==';') {

                if (buf.remaining() < 10) break;
                if (buf.get(9) != ';') {
                    buf.get();
                    buf.compact();
                    buf.flip();
                    continue;
                }
                if (buf.remaining() < 9) break;
                // frame length is written as four hex digits
                int digitA =hexDigit(buf.get(5));
                int digitB =hexDigit(buf.get(6));
                int digitC =hexDigit(buf.get(7));
                int digitD =hexDigit(buf.get(8));
                // The digits are read most significant first, so 0,0,2,0 gives len 32, the size of
                // the whole frame.
                int len =digitA*16*16*16+digitB*16*16 +digitC*16 +digitD;
                // a frame holds at least 20 bytes of header and trailer
                if (digitA < 0 || digitB < 0 || digitC < 0 || digitD < 0 || len < 20) {
                    buf.get();
                    buf.compact();
                    buf.flip();
                    continue;
                }
                // The frame is not complete yet, so it stays in the buffer for the next call.
                if (buf.remaining() < len) break;
                // These skip the 10 header bytes. The payload, one separator, four hex digits, one
                // byte and the four trailer bytes make the frame exactly len bytes, so len 32
                // leaves a 12-byte payload.
                buf.getLong();
                buf.getShort();
                byte [] raw=new byte[len-20];
                buf.get(raw);
                buf.get();

                buf.compact();
                buf.flip();

                digitA =hexDigit(buf.get());
                digitB =hexDigit(buf.get());
                digitC =hexDigit(buf.get());
                digitD =hexDigit(buf.get());

                buf.get();
                if(buf.get()!='E' || buf.get()!='T' || buf.get()!='X' ||buf.get()!='>'){
                    // A wrong trailer drops this payload; the resync skips what is left of it.
                    continue;
                }
                // The list is created only when a frame completes, so the method returns null if
                // none does.
                if(serialDataList==null){
                    serialDataList=new ArrayList<>();
                }

                serialDataList.add(parseBuzData(raw));
            } else {
                // not at a frame header: drop one byte and resync
                buf.get();
                buf.compact();
                buf.flip();
            }
        }
        // Returns the buffer to write mode, keeping any unparsed tail at the front.
        buf.compact();
        return serialDataList;
    }

    private static int hexDigit(byte b){
        // Character.digit returns -1 for a non-hex byte, which the header check rejects.
        return Character.digit(b,16);
    }

    private SerialData parseBuzData(byte [] rawDatas){
        Logger.d(new String(rawDatas));
        SerialData serialData;
        // A payload CommonData cannot convert is still delivered, wrapped as raw bytes.
        try {
            serialData=CommonData.getInstance(gson,rawDatas);
        } catch (Exception e) {
            e.printStackTrace();
            serialData=new SerialData(rawDatas);
        }
        return serialData;
    }

    // XOR checksum over data[startIndex, end)
    public static byte xor(byte [] data, int startIndex, int end){
        // An empty range yields 0.
        byte ret = 0;
        for (int i = startIndex; i < end; i++){
            ret ^= data[i];
        }
        return ret;
    }
}
