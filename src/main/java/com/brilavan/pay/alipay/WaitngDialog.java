package com.brilavan.pay.alipay;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shown by H5PayActivity while a pay page loads.
 */
public class WaitngDialog extends ProgressDialog {
    public WaitngDialog(Context context) {
        super(context);
    }
}
