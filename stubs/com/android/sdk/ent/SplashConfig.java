// Stand-in for the maker's launch SDK: how the splash card looks and how long it runs.
package com.android.sdk.ent;

public final class SplashConfig {
    public static long animateTime = 1000;
    public static CardStyle style = new CardStyle();

    public static class CardStyle {
        public int progressRes;

        public CardStyle progressDrawable(int drawableRes) {
            progressRes = drawableRes;
            return this;
        }
    }

    public static void cardAnimateTime(long millis) {
        animateTime = millis;
    }

    public static void cardDrawable(CardStyle cardStyle) {
        style = cardStyle;
    }
}
