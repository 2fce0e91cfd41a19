// Stand-in for the maker's launch SDK (its ad parts are not rebuilt): the launch screen shows the
// agreement dialog given to EntConfig.show until the user agrees (kept in the "ent_config"
// preferences, which selviria.device's ConsentChecker reads), then the splash card SplashConfig
// describes, then calls jumpToMain().
package com.android.sdk.ent.component;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.sdk.ent.EntConfig;
import com.android.sdk.ent.SplashConfig;

public abstract class LBaseActivity extends AppCompatActivity {
    protected abstract void onCreateNew(Bundle savedInstanceState);

    protected abstract void jumpToMain();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateNew(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("ent_config", MODE_PRIVATE);
        if (prefs.getBoolean("agreed", false)) {
            showSplash();
            return;
        }
        View view = EntConfig.agreementView;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(EntConfig.outerCancel);
        view.findViewById(getResources().getIdentifier("tv_agree", "id", getPackageName())).setOnClickListener(v -> {
            prefs.edit().putBoolean("agreed", true).apply();
            dialog.dismiss();
            showSplash();
        });
        view.findViewById(getResources().getIdentifier("tv_disagree", "id", getPackageName())).setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }

    private void showSplash() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        TextView name = new TextView(this);
        name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        name.setTextSize(28);
        card.addView(name);
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        if (SplashConfig.style.progressRes != 0) progress.setProgressDrawable(getDrawable(SplashConfig.style.progressRes));
        card.addView(progress, new LinearLayout.LayoutParams(600, 24));
        setContentView(card);
        ObjectAnimator.ofInt(progress, "progress", 0, 100).setDuration(SplashConfig.animateTime).start();
        card.postDelayed(this::jumpToMain, SplashConfig.animateTime);
    }
}
