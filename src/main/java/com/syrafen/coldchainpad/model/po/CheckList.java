package com.syrafen.coldchainpad.model.po;

/**
 * One check item of a DtuResult.
 */
public class CheckList {
    private String name;
    /**
     * Filled by Gson; a field missing from the JSON stays null or false.
     */
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}
