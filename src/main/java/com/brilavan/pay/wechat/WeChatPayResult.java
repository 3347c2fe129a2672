package com.brilavan.pay.wechat;

/**
 * A WeChat pay's answer: retCode 1 paid, 0 fail, 2 cancel; reason and reasonCode as WeChat or the
 * request gave them.
 */
public class WeChatPayResult {
    private final int retCode;
    private final String desc;
    private final String reason;
    private final int reasonCode;

    public WeChatPayResult(int retCode, String desc, String reason, int reasonCode) {
        this.retCode = retCode;
        this.desc = desc;
        this.reason = reason;
        this.reasonCode = reasonCode;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getDesc() {
        return desc;
    }

    public String getReason() {
        return reason;
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
