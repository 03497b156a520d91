/*
 * Builds outgoing command frames. Each send method passes a command name, the current msgId and an
 * optional payload to CommonData, which serialises them with the shared Gson. It stores the
 * resulting bytes in datas and then increments msgId. Because every send method returns this, a
 * caller can build a command and hand the sender straight to the stream, whose parse call returns
 * the last bytes built. resetMsgId restarts the numbering at 0.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.util.ArrayList;
import java.util.HashMap;

public class SelfDevelopedTCSender implements ISendable {

    private Gson gson;
    private int msgId;
    private byte[] datas;

    public SelfDevelopedTCSender() {
        gson=new Gson();
        msgId=0;
    }
    public void resetMsgId(){
        msgId=0;
    }

    public SelfDevelopedTCSender sendConnectCmd(){
        Log.d("xxxx","in connected cmd");
        // The connect command goes out under the name ack, with no payload.
        datas=new CommonData<String>("ack",msgId,null).combineToBytes(gson);

        Log.d("xxxx",new String(datas));
        msgId++;
        return this;
    }

    public SelfDevelopedTCSender sendGetInfoCmd(){
        Log.d("xxxx","in getinfo cmd");
        datas=new CommonData<String>("info",msgId,null).combineToBytes(gson);
        msgId++;
        return this;
    }

    public SelfDevelopedTCSender sendQueryCmd(){
        Log.d("xxxx","in query cmd");
        ArrayList<String> nameList=new ArrayList<>();
        nameList.add("GPO_Compressor");
        nameList.add("GPO_Fan");
        nameList.add("GPO_Dry");
        nameList.add("GPO_Beep");
        nameList.add("msisdn");
        // The query payload lists the field names the device should report back.
        datas=new CommonData< ArrayList<String>>("query",msgId,nameList).combineToBytes(gson);
        msgId++;
        return this;
    }

    public SelfDevelopedTCSender sendSetMsisdnCmd(String msisdn){
        Log.d("xxxx","in set cmd");
        HashMap<String,String> setParams=new HashMap<>();
        setParams.put("msisdn",msisdn);
        datas=new CommonData<HashMap<String,String>>("set",msgId,setParams).combineToBytes(gson);
        msgId++;
        return this;
    }

    @Override
    public byte[] parse() {
        // This is null until a send method has run, and repeated calls return the same bytes.
        return datas;
    }
}
