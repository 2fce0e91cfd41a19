// Stand-in for the maker's launch SDK: what the launch screen's agreement dialog shows.
package com.android.sdk.ent;

import android.view.View;

import com.android.sdk.ent.impl.BaseAgreementNavigator;

public final class EntConfig {
    public static BaseAgreementNavigator navigator;
    public static boolean outerCancel;
    public static View agreementView;

    public static void navigator(BaseAgreementNavigator agreementNavigator) {
        navigator = agreementNavigator;
    }

    /** Whether a touch outside the dialog closes it. */
    public static void dialogOuterCancel(boolean cancel) {
        outerCancel = cancel;
    }

    /** The agreement view: it holds the controls with the ids "tv_agree" and "tv_disagree". */
    public static void show(View view) {
        agreementView = view;
    }
}
