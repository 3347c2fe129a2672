package com.brilavan.pay.manager;

/**
 * One pay request and its answer: what the caller asks for, and the result, reason and number of
 * finished pays that the agent writes back.
 */
public class PayParams {

    private final int payId;
    private final int payPrice;
    private String payDesc;
    private final String userdata;
    private final String tradeId;
    // 0 paid, 1 fail, 2 cancel, -2 agent not inited, -3 no description
    private int payResult;
    private String reason;
    private int reasonCode;
    private int payTimes = 0;

    public PayParams(int payId, int payPrice, String payDesc, String userdata, String tradeId) {
        this.payId = payId;
        this.payPrice = payPrice;
        this.payDesc = payDesc;
        this.userdata = userdata;
        this.tradeId = tradeId;
    }

    public int getPayId() {
        return payId;
    }

    public int getPayPrice() {
        return payPrice;
    }

    public String getPayDesc() {
        return payDesc;
    }

    public void setPayDesc(String payDesc) {
        this.payDesc = payDesc;
    }

    public String getUserdata() {
        return userdata;
    }

    public String getTradeId() {
        return tradeId;
    }

    public int getPayResult() {
        return payResult;
    }

    public void setPayResult(int payResult) {
        this.payResult = payResult;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public int getPayTimes() {
        return payTimes;
    }

    void addPayTimes() {
        payTimes++;
    }
}
