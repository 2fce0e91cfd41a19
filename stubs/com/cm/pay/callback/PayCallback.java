// Stand-in for the billing SDK: how a payment ends (code 0 is paid).
package com.cm.pay.callback;

public interface PayCallback {
    void onResult(int code, String resultStatus, String message, String memo);
}
