// Stand-in for the maker's launch SDK: opens the pages behind the agreement's two links.
package com.android.sdk.ent.impl;

public abstract class BaseAgreementNavigator {
    public abstract void onPrivacyPolicyClick();

    public abstract void onUserAgreementClick();
}
