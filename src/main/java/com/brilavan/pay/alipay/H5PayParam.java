/*
 * Keeps AliPayCallback objects in a static map under increasing integer ids, so a callback can be
 * named by its id in an Intent and read back by the activity that Intent starts.
 */
package com.brilavan.pay.alipay;

import java.util.HashMap;

public class H5PayParam {
    private static int paramCounter = 0;
    private static HashMap<Integer, AliPayCallback> callbacks = new HashMap<Integer, AliPayCallback>();

    /**
     * Ids start at 1 and rise by one per call for the life of the process.
     */
    private static int nextId() {
        paramCounter += 1;
        return paramCounter;
    }

    public static AliPayCallback getAliPayCallbackParam(int param) {
        return callbacks.get(param);
    }

    public static int nextParam(AliPayCallback callback) {
        int param = nextId();
        putAliPayCallbackParam(param, callback);
        return param;
    }

    public static void putAliPayCallbackParam(int param, AliPayCallback callback) {
        callbacks.put(param, callback);
    }

    public static void removeParam(int param) {
        callbacks.remove(param);
    }

}
