/*
 * Watches the device's local IPv4 address and reports when it starts with a prefix the user typed.
 * A background thread wakes every second and, on the UI thread, refreshes the shown address from
 * getLocalIp(). It also enables the toggle only while the prefix field is not empty. The check
 * runs once, at the moment the toggle is turned on: with no match it appends lines and stays on;
 * with a match it appends lines, toasts the address and switches itself off. The toggle handler
 * and the clear menu item share one list of lines through a single ArrayAdapter.
 */
package com.lansabex.tunnel.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class IpHunter extends AppCompatActivity {
    private TextView addressView;
    private EditText input;
    private ListView listView;
    private ArrayList<String> logItems;
    private ArrayAdapter<String> adapter;
    private ToggleButton toggle;
    private Thread poller;

    static public String getLocalIp() {
        String ret = StringDecryptor.decrypt("");
        try {
            for (Enumeration<NetworkInterface> elist = NetworkInterface.getNetworkInterfaces(); elist.hasMoreElements();) {
                for(Enumeration<InetAddress> alist = elist.nextElement().getInetAddresses();alist.hasMoreElements();) {
                    InetAddress address = alist.nextElement();
                    if (!address.isLoopbackAddress()) {
                        String addr = address.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(addr))
                            return addr;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iphunter);
        Toolbar tb = findViewById(R.id.toolbar_main);
        tb.setSubtitle(StringDecryptor.decrypt(""));
        tb.setSubtitleTextColor(Color.WHITE);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addressView = findViewById(R.id.ip);
        input = findViewById(R.id.edt);

        listView = findViewById(R.id.lv);
        logItems = new ArrayList<>();
        // The list starts with a single divider line.
        String divider = new String(new byte[]{});
        logItems.add(divider);
        adapter = new ArrayAdapter<>(this, R.layout.list_text, logItems);
        listView.setAdapter(adapter);

        toggle = findViewById(R.id.toggle);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.notifyDataSetChanged();
                if (isChecked) {
                    input.setEnabled(false);
                    if(!addressView.getText().toString().startsWith(input.getText().toString())) {
                        logItems.add(StringDecryptor.decrypt(""));
                        logItems.add(StringDecryptor.decrypt("") + addressView.getText().toString());
                        logItems.add(StringDecryptor.decrypt(""));
                        // Returning here skips the re-enable at the bottom, so the field stays
                        // locked while the toggle remains on.
                        return;
                    }
                    else {
                        logItems.add(StringDecryptor.decrypt(""));
                        logItems.add(StringDecryptor.decrypt("") + addressView.getText().toString());
                        logItems.add(StringDecryptor.decrypt("") + addressView.getText().toString());
                        logItems.add(StringDecryptor.decrypt(""));
                        input.setEnabled(true);
                        Toast.makeText(getApplicationContext(), StringDecryptor.decrypt("") + addressView.getText().toString(), Toast.LENGTH_LONG).show();
                        // setChecked(false) calls this listener again with isChecked false. That
                        // call appends one more line and re-enables the field before this one
                        // finishes.
                        toggle.setChecked(false);
                    }
                } else {
                    logItems.add(StringDecryptor.decrypt(""));
                }
                input.setEnabled(true);
            }
        });

        poller = new Thread() {
            @Override
            public void run() {
                try {
                    // interrupt() from onDestroy ends the loop, either at this check or by waking
                    // sleep with InterruptedException, which the catch below absorbs.
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        // Views may only be touched on the main thread, so each one-second tick
                        // posts its update through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addressView.setText(getLocalIp());
                                String start = input.getText().toString();
                                if (start.isEmpty()) {
                                    toggle.setEnabled(false);
                                } else {
                                    toggle.setEnabled(true);
                                }
                            }
                        });
                    }
                } catch (InterruptedException ignore) {
                }
            }
        };
        poller.start();
    }

    @Override
    protected void onDestroy() {
        poller.interrupt();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.clrlog) {
            // The adapter was built on logItems itself, so clear() empties that same list and
            // notifies the ListView.
            adapter.clear();
            Toast.makeText(getApplicationContext(), StringDecryptor.decrypt(""), Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

}
