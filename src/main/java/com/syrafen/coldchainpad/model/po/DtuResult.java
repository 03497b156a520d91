package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * The test server's answer to dtuResultUp2: the overall result and each check item.
 */
public class DtuResult {
    /**
     * Filled by Gson; a missing result stays false and a missing checkList null.
     */
    private boolean result;
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}
