/*
 * Shows an about screen whose version label reads "V" followed by the installed package's
 * versionName, with a back image that closes the screen; the base class supplies the layout and
 * lifecycle, and no toolbar is provided.
 */
package com.galsavan.superrecord.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.galsavan.superrecord.R;
import com.galsavan.superrecord.base.BaseActivity;

public class AboutActivity extends BaseActivity {
    @BindView(R.id.app_version)
    TextView appVersion;

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void initialize() {
        findViewById(R.id.back_img).setOnClickListener(this::onBackClicked);
        try {
            // Flag 0 requests no extra package details, since only versionName is read.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion.setText("V" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }
}
