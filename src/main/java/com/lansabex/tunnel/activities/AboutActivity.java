/*
 * Fills the about screen with the config version, two fixed text fields and the package's version
 * name and code, then loads a banner ad when a network is connected. After setting the two fixed
 * fields it reads them back and finishes the activity if either differs from the value it was
 * given. The banner stays hidden until an ad loads, and it follows the activity's pause, resume
 * and destroy calls.
 */
package com.lansabex.tunnel.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lansabex.service.proxy.ProxyUtils;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;
import com.lansabex.tunnel.security.ConfigReader;

public class AboutActivity extends BaseActivity {

    private AdView adView;
    private ConfigReader config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar tb = findViewById(R.id.toolbar_main);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        config = new ConfigReader(AboutActivity.this);
        TextView version = findViewById(R.id.configVersion);
        version.setText(StringDecryptor.decrypt("") + config.getVersion());

        TextView dev1 = findViewById(R.id.dev1);
        dev1.setText(new String(new byte[]{}));

        TextView dev2 = findViewById(R.id.dev2);
        dev2.setText(new String(new byte[]{}));

        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Version name and code are formatted into one string; if the package lookup fails,
            // the field keeps its layout text.
            String versionName = String.format(StringDecryptor.decrypt(""), packInfo.versionName, packInfo.versionCode);
            ((TextView) findViewById(R.id.versionName)).setText(versionName);
        } catch (PackageManager.NameNotFoundException ex) {

        }

        // Each field is compared with the same byte content it was set from; if either text
        // differs, the screen closes at once.
        if(!(dev1.getText().toString().equals(new String(new byte[]{}))
                && dev2.getText().toString().equals(new String(new byte[]{})))){
            finish();
        }

        adView = findViewById(R.id.adBannerSecondView);
        // No ad request is made while offline, so the banner keeps the visibility its layout
        // defines.
        if(ProxyUtils.isNetworkConnected(AboutActivity.this)) {
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    if(adView != null){
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner's destroy, pause and resume calls follow the activity's, so the ad stops its
        // work along with the screen.
        if(adView != null){
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(adView != null){
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null){
            adView.resume();
        }
    }
}
