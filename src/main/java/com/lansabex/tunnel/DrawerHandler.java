/*
 * Sets up the navigation drawer that lists app log entries and handles taps on them. setupDrawer
 * must run first: it finds the drawer and its RecyclerView in the activity's layout, builds the
 * LogAdapter and registers this object as its click listener. reload, unbindAdapter and
 * updateDrawerMode all use that adapter afterwards. A long press copies the entry's text to the
 * clipboard, and the lowest log level shown follows the compression preference.
 */
package com.lansabex.tunnel;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.tunnel.adapter.LogAdapter;
import com.lansabex.tunnel.security.AndroidUtils;

public class DrawerHandler implements LogAdapter.OnLogClickListener{

    private Activity activity;
    private RecyclerView recyclerView;
    private DrawerLayout drawerLayout;
    private LogAdapter adapter;
    private Handler handler;

    public DrawerHandler(Activity activity) {
        this.activity = activity;
        this.handler = new Handler();
    }

    /**
     * Any exception while copying is logged and shown as a short toast instead of propagating to
     * the list.
     */
    @Override
    public void onItemLongClick(View view, int position, String message) {
        try {
            AndroidUtils.copyToClipboard(activity, message);
        } catch (Exception e) {
            AppLog.error(StringDecryptor.decrypt(""), e);
            Toast.makeText(activity,
                    StringDecryptor.decrypt(""),
                    Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onItemClick(View view, int position, String message) {

    }

    public void reload() {
        adapter.clearLogs();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public void unbindAdapter() {
        AppLog.detachAdapter(adapter);
    }

    public void updateDrawerMode() {
        // Reads the preference fresh on each call: with compression on, the adapter's minimum
        // level becomes the RESTRICTED value, otherwise the DEFAULT value.
        boolean isCompressEnabled = new PreferenceStore(activity).isCompressionEnabled();

        adapter.setMinLevel(isCompressEnabled ? AppLog.LogConfig.RESTRICTED.getValue() : AppLog.LogConfig.DEFAULT.getValue());
    }

    public void setupDrawer(DrawerLayout.DrawerListener toggle) {

        drawerLayout = activity.findViewById(R.id.drawerLayout);
        recyclerView = activity.findViewById(R.id.recyclerDrawerView);
        // The caller's listener is attached so it receives the drawer's open and close events.
        drawerLayout.addDrawerListener(toggle);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        adapter = new LogAdapter(layoutManager, activity);
        adapter.setOnLogClickListener(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        adapter.scrollToBottom();

    }
}
