// Stand-in for the billing SDK (Alipay and WeChat Pay are not rebuilt): it tells whether those
// apps are installed and answers every payment unpaid, on the main thread. Only a test's own call
// may set answerPaid.
package com.cm.pay;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.cm.pay.callback.PayCallback;

public final class PayManager {
    public static boolean answerPaid;

    public static boolean isAliPayInstalled(Context context) {
        return installed(context, "com.eg.android.AlipayGphone");
    }

    public static boolean isWxInstalled() {
        return installed(ActivityThread.currentApplication(), "com.tencent.mm");
    }

    public static void aliPay(String sign, Activity activity, PayCallback callback) {
        answer(callback);
    }

    public static void wxPay(String json, PayCallback callback) {
        answer(callback);
    }

    private static boolean installed(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void answer(PayCallback callback) {
        boolean paid = answerPaid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid) {
                callback.onResult(0, "9000", "支付成功", "");
            } else {
                callback.onResult(-1, "6001", "未支付", "支付未完成");
            }
        });
    }
}
