/*
 * Shows a text, passed in as a string extra of the launching intent, in a scrolling view below a
 * toolbar. The whole layout is built in code: a vertical LinearLayout holds a Toolbar titled with
 * the app name and a ScrollView that wraps a single TextView.
 */
package com.lansabex.tunnel;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ExceptionActivity extends AppCompatActivity {


    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle instance){
        super.onCreate(instance);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(llp);
        setContentView(layout);

        toolbar = new androidx.appcompat.widget.Toolbar(this);
        // The toolbar becomes the support action bar first; its title and colours are set after
        // that and it is added to the layout further down.
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextColor(Color.parseColor(StringDecryptor.decrypt("")));
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        ScrollView scrollView = new ScrollView(this);
        TextView txtDetail = new TextView(this);
        scrollView.addView(txtDetail);

        layout.addView(toolbar);
        layout.addView(scrollView);

        // If the intent lacks the extra, setText receives null and the view shows empty text.
        String stackTrace = getIntent().getStringExtra(StringDecryptor.decrypt(""));
        txtDetail.setText(stackTrace);
    }
}
