/*
 * Runs a background thread that reads text lines from a stream until the stream ends or fails,
 * passing each line to an optional listener. The caller starts it with start(), and onLine then
 * runs on this reader thread, not the caller's. When reading stops, the reader closes, which also
 * closes the source stream.
 */
package com.lansabex.service.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reads a stream line by line on its own thread and passes each line to a listener.
 */
public class LineReader extends Thread {

    private final BufferedReader reader;
    private List<String> lines;
    private LineListener listener;

    public LineReader(InputStream src, LineListener _listener) {

        reader = new BufferedReader(new InputStreamReader(src));
        listener = _listener;
    }

    @Override
    public void run() {

        // Stops on end of stream (readLine returns null) or on the first IOException. A read error
        // is not reported to the listener.
        while (true)
            try {
                String line = reader.readLine();

                if (line == null)
                    break;
                if (lines != null) lines.add(line);
                if (listener != null) listener.onLine(line);
            } catch (IOException e) {

                break;
            }

        // Any error while closing is swallowed, because reading has already finished.
        try {
            reader.close();
        } catch (IOException e) {
        }
    }

    public static interface LineListener {

        void onLine(String line);
    }
}
