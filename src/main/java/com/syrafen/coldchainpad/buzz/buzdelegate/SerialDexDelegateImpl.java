/*
 * Drives a per-port test sequence for up to four serial-connected modules and uploads the
 * collected readings to a server. Each decoded frame arrives in parse with its port index, which
 * selects that port's slot in every array field. A syn frame resets the slot and sends a connect
 * command, nak starts key checking or the info request, info triggers a query, and query uploads
 * the merged data. Key presses come in through report frames, and KeyCheckTask polls them once a
 * second on the main thread until all are pressed or thirty polls pass.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.SelfDevelopedTCParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.SelfDevelopedTCSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import static com.syrafen.coldchainpad.buzz.SelfDevelopedTcConst.SERIAL_COUNT;

/**
 * 封装相应的业务交互逻辑
 * 上报服务器数据
 */
public class SerialDexDelegateImpl extends AbsSerialDexDelegate {

    /**
     * Per-port store of every field from info and query frames, plus the derived keys and TASK_ID;
     * it is the payload uploaded on query and is cleared on syn.
     */
    private HashMap<String, String>[] datasMap = new HashMap[]{
            new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>(), new HashMap<String, String>()};
    private boolean[] hasRetrys = new boolean[]{false, false, false, false};


    /**
     * Handlers bound to the main looper, so each port's KeyCheckTask runs on the main thread and
     * syn can cancel it for that port alone.
     */
    private final Handler[] handlers = new Handler[]{
            new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper()), new Handler(Looper.getMainLooper())};
    /**
     * One task per port, each bound to its index so it reads and writes only that port's slots.
     */
    private final KeyCheckTask[] keyTasks = new KeyCheckTask[]{new KeyCheckTask(0), new KeyCheckTask(1), new KeyCheckTask(2), new KeyCheckTask(3)};
    /**
     * Number of KeyCheckTask runs in the current key check for each port; reaching ALLCOUNT ends
     * the check.
     */
    private final int[] currentIndexes = new int[]{0, 0, 0, 0};
    /**
     * Maximum polls per key check; with the 1000 ms delay between polls a check lasts about thirty
     * seconds.
     */
    private final int ALLCOUNT = 30;

    /**
     * Pressed flags indexed by port, then by key, sized in init, so init must run before any frame
     * is parsed.
     */
    private boolean[][] keys;
    private int keyCount = 0;


    @Override
    public IParser provideParser() {
        return new SelfDevelopedTCParser();
    }

    @Override
    public ISendable provideSender() {
        return new SelfDevelopedTCSender();
    }

    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("acuma init");
        super.init(params);
        String key_count = params.get("KEY_COUNT");
        // Without KEY_COUNT the count falls back to four keys; a non-numeric value makes parseInt
        // throw NumberFormatException. Zero means the key check is skipped.
        keyCount = (key_count == null ? SERIAL_COUNT : Integer.parseInt(key_count));

        keys = new boolean[SERIAL_COUNT][keyCount];
    }

    private void resetKeys(int pos) {
        for (int i = 0; i < keyCount; i++) {
            keys[pos][i] = false;
        }
    }

    /**
     * Returns true only when every key of the port has been pressed; with zero keys the loop never
     * runs and the result is true.
     */
    private boolean getKeysState(int pos) {
        /**
         * 全部为true才表示校验成功
         */
        boolean flag = true;

        for (boolean pressed : keys[pos]) {
            if (pressed == false) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    @Override
    protected void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender) {
        Logger.d(data);

        SelfDevelopedTCSender selfDevelopedTCSender = (SelfDevelopedTCSender) sender;

        if (data instanceof CommonData) {
            CommonData<HashMap<String, String>> commonData = (CommonData<HashMap<String, String>>) data;

            /**
             * 发送链接指令，模块复位，发送到模块的指令，都需要用它发送
             */
            if (commonData.getCmd().equals("syn")) {
                // Resets everything tied to the port so a new sequence starts clean; removing
                // pending callbacks stops a key check still polling from the previous run.
                currentIndexes[pos] = 0;
                resetKeys(pos);
                handlers[pos].removeCallbacksAndMessages(null);
                hasRetrys[pos] = false;
                datasMap[pos].clear();
                selfDevelopedTCSender.resetMsgId();
                if (statusCallback != null) {
                    statusCallback.start(pos);
                }
                scm.send(selfDevelopedTCSender.sendConnectCmd());
            }

            /**
             * 如果收到了Nak，表示模块复位成功，然后再去check按键，查询模块信息即可
             */
            if (commonData.getCmd().equals("nak")) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("串口通信正常", 1), ""), pos);
                }
                // With no keys to check, module info is requested at once; otherwise the first key
                // poll runs one second later.
                if (keyCount == 0) {
                    managers[pos].send(((SelfDevelopedTCSender) senders[pos]).sendGetInfoCmd());
                } else {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("正在获取按键信息,请依次按下按键", 2), ""), pos);
                    }
                    handlers[pos].postDelayed(keyTasks[pos], 1000);
                }
            }
            /**
             * 如果是info 表示我获取到了模块的信息
             */
            if (commonData.getCmd().equals("info")) {
                parseDataAndDelieveUiValue(commonData.getParams(), pos);

                // Copies Bluetooth_Mac into both MAC and Gsm_Imei and Mcu_VER into VERSION, so the
                // uploaded map also carries these names.
                if (datasMap[pos].get("Bluetooth_Mac") != null)
                    datasMap[pos].put("MAC", datasMap[pos].get("Bluetooth_Mac"));
                if (datasMap[pos].get("Bluetooth_Mac") != null)
                    datasMap[pos].put("Gsm_Imei", datasMap[pos].get("Bluetooth_Mac"));
                if (datasMap[pos].get("Mcu_VER") != null)
                    datasMap[pos].put("VERSION", datasMap[pos].get("Mcu_VER"));

                if (netCallback != null) {
                    HashMap<String, String> maps = new HashMap<>();
                    // The broadcast uses the Bluetooth MAC as imei, or an empty string when the
                    // module reported none.
                    maps.put("imei", (datasMap[pos].get("Bluetooth_Mac") == null ? "" : datasMap[pos].get("Bluetooth_Mac")));
                    maps.put("broadcast_action", "com.syrafen.coldchain.selfdevelopedtc.print");
                    netCallback.net("broadcast", maps, pos, null);
                }

                scm.send(selfDevelopedTCSender.sendQueryCmd());
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("开始查询设备信息", 2), ""), pos);
                }

            }

            if (commonData.getCmd().equals("report") && commonData.getKeyValue() != null) {
                // Key values are 1-based: a report with key value 3 marks index 2, and values
                // above keyCount are ignored.
                if (commonData.getKeyValue() - 1 < keys[pos].length) {
                    keys[pos][commonData.getKeyValue() - 1] = true;
                }
            }

            if (commonData.getCmd().equals("query")) {
                /**
                 * 应该在这里上报服务器
                 */
                parseDataAndDelieveUiValue(commonData.getParams(), pos);

                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("开始上报服务器", 2), ""), pos);
                }

                // TASK_ID comes from the init parameters and is added just before the upload.
                datasMap[pos].put("TASK_ID", params.get("TASK_ID"));

                netCallback.net("dtuResultUp2", datasMap[pos], pos, new ISerialDexNetListener() {
                    @Override
                    public void netSuccess(Object data, Integer pos) {
                        DtuResult result = (DtuResult) data;
                        if (result.getResult()) {
                            if (uiValueCallback != null) {
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("上报成功", 1), ""), pos);
                            }
                            if (statusCallback != null) {
                                statusCallback.end(true, pos);
                            }
                        } else {
                            // Joins the names of failing checks, each followed by two spaces;
                            // checks A failing, B passing and C failing give "A  C  ".
                            StringBuilder builder = new StringBuilder();
                            for (CheckList checkList : result.getCheckList()) {
                                if (!checkList.getCheckResult()) {
                                    builder.append(checkList.getName()).append("  ");
                                }
                            }
                            if (uiValueCallback != null) {
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("上报失败", 1), ""), pos);
                            }
                            if (uiValueCallback != null) {
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("失败原因:" + builder.toString(), 1), ""), pos);
                            }
                            if (statusCallback != null) {
                                statusCallback.end(false, pos);
                            }
                        }

                    }

                    @Override
                    public void netError(Throwable throwable, Integer pos) {
                        // An unresolvable host gets a network-fault message, and any other error
                        // shows its own message; both end the port's run as failed.
                        if (throwable instanceof UnknownHostException) {
                            if (uiValueCallback != null) {
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("上报失败,网络连接故障", 2), ""), pos);
                            }
                        } else {
                            if (uiValueCallback != null) {
                                uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("上报失败 " + throwable.getMessage(), 2), ""), pos);
                            }
                        }
                        if (statusCallback != null) {
                            statusCallback.end(false, pos);
                        }
                    }
                });

            }

            /**
             * 收到了设置报文的回复，表示设置完毕，那么我就可以等着下一个查询报文了
             */
            if (commonData.getCmd().equals("set")) {
                // After a set reply the next query is requested, which leads back to the upload
                // path.
                scm.send(selfDevelopedTCSender.sendQueryCmd());

            }
        }

    }

    @Override
    public void manualResult(Pair<String, String> checkResult, Integer pos) {
    }


    /**
     * Shows each received field, using the label from params when one is configured for that key
     * and the raw key otherwise; Mcu_VER with value 1.2 and no label shows "Mcu_VER:1.2". It then
     * merges all fields into the port's store, overwriting earlier values.
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData, int pos) {
        for (Map.Entry<String, String> entry : mapData.entrySet()) {
            if (params.get(entry.getKey()) != null) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>(params.get(entry.getKey()) + ":" + entry.getValue(), 1), ""), pos);
                }
            } else {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>(entry.getKey() + ":" + entry.getValue(), 1), ""), pos);
                }
            }
        }
        datasMap[pos].putAll(mapData);
    }

    /**
     * One poll of a port's key state; it reposts itself every second until all keys are pressed or
     * the ALLCOUNT-th run arrives.
     */
    public class KeyCheckTask implements Runnable {
        private final int pos;

        public KeyCheckTask(int pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            currentIndexes[pos]++;
            boolean checkResult = getKeysState(pos);
            //如果是最后一次
            if (currentIndexes[pos] == ALLCOUNT) {
                if (checkResult) {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("按键校验通过", 1), ""), pos);
                    }
                    managers[pos].send(((SelfDevelopedTCSender) senders[pos]).sendGetInfoCmd());
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("正在获取模块信息", 2), ""), pos);
                    }
                } else {
                    if (uiValueCallback != null) {
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("按键校验失败", 0), ""), pos);
                    }
                }
                currentIndexes[pos] = 0;
                return;
            }

            if (checkResult) {
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("按键校验通过", 1), ""), pos);
                }
                managers[pos].send(((SelfDevelopedTCSender) senders[pos]).sendGetInfoCmd());
                if (uiValueCallback != null) {
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<String, Integer>("正在获取模块信息", 2), ""), pos);
                }
                currentIndexes[pos] = 0;
            } else {
                // Not all keys are pressed yet, so it polls again in one second; the first poll
                // comes 1 s after nak and the thirtieth about 30 s after.
                handlers[pos].postDelayed(this, 1000);
            }
        }
    }

}
