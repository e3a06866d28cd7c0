/*
 * Runs a DNS proxy process on a background thread. run writes a config file built from a raw
 * resource template and the given servers, then starts the native binary from the app's native
 * library directory with that file. It forwards both output streams to AppLog and blocks until the
 * process exits. The listener gets onStart before any work and onStop after exit or a caught
 * failure. interrupt may be called from another thread: it destroys the process and deletes the
 * config file through the process and configFile fields it shares with run.
 */
package com.lansabex.service.tunnel.vpn;

import android.content.Context;
import android.util.Log;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.util.FileUtils;
import com.lansabex.service.util.LineReader;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

import java.io.File;
import java.io.IOException;

public class PdnsdThread extends Thread {

    private static final String TAG = StringDecryptor.decrypt("");
    private static final String SERVER_FORMAT = StringDecryptor.decrypt("");
    private static final String CACHE_FILE_NAME = StringDecryptor.decrypt("");
    private static final String CONFIG_ARG = StringDecryptor.decrypt("");
    private PdnsdListener listener;
    private String[] servers;
    private int port;
    private String listenAddress;
    private Process process;
    private int timeout;
    private Context context;
    private File configFile;

    public PdnsdThread(Context context, String[] servers, int port, String listenAddress, int timeout) {
        this.context = context;
        this.servers = servers;
        this.port = port;
        this.listenAddress = listenAddress;
        this.timeout = timeout;
    }

    /**
     * String.format fills the template in this order: server blocks, canonical directory path,
     * listen address, timeout. The raw resource's placeholders must follow that order and count.
     * Each server gets its own block, numbered from 1, with the same port.
     */
    private File writeConfig(File path, String[] servers, int port, String listenAddress, int timeout) throws IOException {
        String pdnsdConf = FileUtils.readRawResource(context, R.raw.pdnsd_local);

        StringBuilder configIps = new StringBuilder();
        for (int i = 0; i < servers.length; ++i) {
            String server = servers[i];
            configIps.append(String.format(SERVER_FORMAT, StringDecryptor.decrypt("") + Integer.toString(i + 1), server, port));
        }

        // write the config file
        String config = String.format(pdnsdConf, configIps.toString(), path.getCanonicalPath(), listenAddress, timeout);
        Log.d(TAG, StringDecryptor.decrypt("") + config);
        File configFile = new File(path, StringDecryptor.decrypt(""));
        // Deleting an old config first makes sure the file holds only the newly formatted text.
        if (configFile.exists()) {
            configFile.delete();
        }
        FileUtils.writeFile(configFile, config);

        // The cache file is created empty if absent, and a failure to create it is ignored rather
        // than stopping startup.
        File cache = new File(path, StringDecryptor.decrypt(""));
        if (!cache.exists()) {
            try {
                cache.createNewFile();
            } catch (Exception e) {
            }
        }

        return configFile;
    }

    public void setListener(PdnsdListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void interrupt() {
        super.interrupt();
        if (process != null) {
            process.destroy();
        }
        try {
            if (configFile != null) {
                NetworkUtils.delete(configFile);
            }
        } catch (Exception e) {

        }
        process = null;
        configFile = null;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onStart();
        }
        try {
            String nativePath = context.getApplicationInfo().nativeLibraryDir;
            // The config file is kept in a field so that interrupt can delete it later.
            configFile = writeConfig(context.getFilesDir(), servers, port, listenAddress, timeout);
            String cmd = nativePath + StringDecryptor.decrypt("") + CONFIG_ARG + StringDecryptor.decrypt("") + configFile.toString();
            process = Runtime.getRuntime().exec(cmd);
            LineReader.LineListener logListener = new LineReader.LineListener() {
                @Override
                public void onLine(String line) {
                    AppLog.info(StringDecryptor.decrypt("") + line);
                }
            };
            // Each stream is drained on its own thread so the process cannot block on a full
            // output pipe while run waits.
            Thread stdInput = new LineReader(process.getInputStream(), logListener);
            Thread stdErr = new LineReader(process.getErrorStream(), logListener);
            stdInput.start();
            stdErr.start();

            process.waitFor();
        } catch (IOException e) {
            AppLog.error(StringDecryptor.decrypt(""), e);
        } catch (Exception e) {
            AppLog.info(StringDecryptor.decrypt("") + e);
        }
        process = null;

        if (listener != null) {
            listener.onStop();
        }
    }

    public interface PdnsdListener {
        void onStart();

        void onStop();
    }
}
