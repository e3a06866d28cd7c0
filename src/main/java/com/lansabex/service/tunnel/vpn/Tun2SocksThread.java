/*
 * Runs a native binary on a background thread and hands it the VPN tunnel's file descriptor. run
 * builds a command line from the address, netmask, DNS server, MTU, descriptor number, a socket
 * file path and optional DNS and extra arguments. It starts the process and drains its output into
 * AppLog. It then sends the descriptor over a filesystem Unix-domain socket at that path before
 * waiting for exit. The listener gets onStart before the work and onStop after it. interrupt
 * destroys the process and deletes the socket file, sharing those fields with run.
 */
package com.lansabex.service.tunnel.vpn;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import androidx.core.content.ContextCompat;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.util.LineReader;
import com.lansabex.tunnel.StringDecryptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class Tun2SocksThread extends Thread implements LineReader.LineListener {

    private Context context;
    private ParcelFileDescriptor tunFd;
    private int mtu;
    private String address;
    private String netmask;
    private String dnsServer;
    private String dnsOption;
    private String extraArgs;
    private Tun2SocksListener listener;
    private Process process;
    private boolean appendFlag;
    private File socketFile;
    private static final String BINARY_NAME = StringDecryptor.decrypt("");
    private static final String TAG = Tun2SocksThread.class.getSimpleName();

    public Tun2SocksThread(Context context, ParcelFileDescriptor tunFd, int mtu, String address, String netmask, String dnsServer, String dnsOption, String extraArgs, boolean appendFlag) {
        this.context = context;
        this.tunFd = tunFd;
        this.mtu = mtu;
        this.address = address;
        this.netmask = netmask;
        this.dnsServer = dnsServer;
        this.dnsOption = dnsOption;
        this.extraArgs = extraArgs;
        this.appendFlag = appendFlag;
    }


    @Override
    public void onLine(String line) {
        AppLog.info(StringDecryptor.decrypt("") + line);
    }

    /**
     * Tries up to 11 times, as tries counts from 10 down to 0, sleeping 500 ms after each failed
     * connect, because the process may not yet be listening. setFileDescriptorsForSend attaches
     * the descriptor to the next write, so the single byte written carries it. An interrupted
     * sleep throws out to run.
     */
    private boolean sendFileDescriptor(ParcelFileDescriptor tunFd, File socketFile) throws InterruptedException {
        AppLog.info(StringDecryptor.decrypt(""));
        int tries = 10;
        while (tries >= 0) {
            try (LocalSocket localSocket = new LocalSocket()) {
                localSocket.connect(new LocalSocketAddress(socketFile.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                FileDescriptor[] fds = new FileDescriptor[]{tunFd.getFileDescriptor()};
                localSocket.setFileDescriptorsForSend(fds);
                localSocket.getOutputStream().write(42);
                localSocket.shutdownOutput();
                localSocket.close();
                return true;
            } catch (IOException e) {
                Thread.sleep(500);
                tries--;
            }
        }
        return false;
    }

    public void setListener(Tun2SocksListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void interrupt() {
        super.interrupt();
        if (process != null) {
            process.destroy();
        }
        try {
            if (socketFile != null) {
                NetworkUtils.delete(socketFile);
            }
        } catch (Exception e) {

        }
        process = null;
        socketFile = null;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onStart();
        }

        try {
            String nativePath = context.getApplicationInfo().nativeLibraryDir;

            StringBuilder cmd = new StringBuilder();
            // With no tunnel descriptor nothing is started, and run goes straight to onStop.
            if (tunFd != null) {

                // The socket file lives in the no-backup files directory and is created ahead of
                // launch. A creation failure is rethrown with the file's path.
                socketFile = new File(ContextCompat.getNoBackupFilesDir(context), StringDecryptor.decrypt(""));

                try {
                    if (!socketFile.exists()) {
                        socketFile.createNewFile();
                    }
                } catch (IOException e) {
                    throw new IOException(StringDecryptor.decrypt("") + socketFile.getCanonicalPath());
                }

                cmd.append(nativePath + StringDecryptor.decrypt("") + BINARY_NAME);
                cmd.append(StringDecryptor.decrypt("") + address);
                cmd.append(StringDecryptor.decrypt("") + netmask);
                cmd.append(StringDecryptor.decrypt("") + dnsServer);
                cmd.append(StringDecryptor.decrypt("") + Integer.toString(mtu));
                cmd.append(StringDecryptor.decrypt("") + tunFd.getFd());

                cmd.append(StringDecryptor.decrypt("") + socketFile.getAbsolutePath());

                cmd.append(StringDecryptor.decrypt("") + Integer.toString(3));

                // The appendFlag argument is added only when a DNS option is present, and it comes
                // before that option.
                if (dnsOption != null) {
                    if (appendFlag) {
                        cmd.append(StringDecryptor.decrypt(""));
                    }

                    cmd.append(StringDecryptor.decrypt("") + dnsOption);
                }

                if (extraArgs != null) {
                    cmd.append(StringDecryptor.decrypt("") + extraArgs);
                }

                process = Runtime.getRuntime().exec(cmd.toString());
                Thread stdInput = new LineReader(process.getInputStream(), this);
                Thread stdErr = new LineReader(process.getErrorStream(), this);
                stdInput.start();
                stdErr.start();
                // If the descriptor cannot be delivered, the process is destroyed and an
                // IOException is logged as an error instead of waiting.
                if (sendFileDescriptor(tunFd, socketFile)) {
                    process.waitFor();
                } else {
                    process.destroy();
                    throw new IOException(StringDecryptor.decrypt(""));
                }
            }

        } catch (IOException e) {
            AppLog.error(StringDecryptor.decrypt(""), e);
        } catch (Exception e) {
            AppLog.info(StringDecryptor.decrypt("") + e.getMessage());
        }
        // After exit or any caught failure, the field is cleared and onStop is still sent.
        process = null;

        if (listener != null) {
            listener.onStop();
        }

    }

    public interface Tun2SocksListener {
        void onStart();

        void onStop();
    }
}
