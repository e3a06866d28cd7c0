/*
 * Shows application log entries in a RecyclerView, filtered by a maximum level value. AppLog
 * listener callbacks post Messages to a Handler, and handleMessage changes the entry lists and
 * calls onChanged on the observers this adapter tracks itself. allEntries keeps every retained
 * entry up to a cap, while visibleEntries is the filtered subset behind getItemCount and binding.
 * The constructor loads the current log snapshot before registering as a listener, so later
 * entries arrive only as incremental appends.
 */
package com.lansabex.tunnel.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.FormattedMessage;
import com.lansabex.service.prefs.PreferenceStore;
import com.lansabex.tunnel.R;
import com.lansabex.tunnel.StringDecryptor;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> implements AppLog.LogListener, Handler.Callback, View.OnTouchListener {

    /**
     * Receives the tapped view, the adapter position and the exact text shown for that row, time
     * prefix included.
     */
    public static interface OnLogClickListener {
        void onItemClick(View view, int position, String text);
        void onItemLongClick(View view, int position, String text);
    }
    
    /**
     * Every retained entry in arrival order; appendEntry trims it from the front once it grows
     * past the cap.
     */
    private Vector<FormattedMessage> allEntries      = new Vector<FormattedMessage>();
    /**
     * The subset of allEntries whose level value is at most minLevel, rebuilt in full by
     * refreshVisible or extended by appendEntry.
     */
    private Vector<FormattedMessage> visibleEntries  = new Vector<FormattedMessage>();
    /**
     * Mirror of the observers registered with the superclass, kept so handleMessage can call
     * onChanged on each one directly.
     */
    private Vector<RecyclerView.AdapterDataObserver>  observers       = new Vector<RecyclerView.AdapterDataObserver>();
    
    private Handler handler;
    private Context context;
    /**
     * -100 is neither 0, 1 nor 2, so formatTime takes its default branch and uses the device time
     * format until this changes.
     */
    private int timeFormat  = -100;
    /**
     * An entry is shown when its level value is less than or equal to this, so a larger value
     * shows more entries.
     */
    private int minLevel    = AppLog.LogConfig.DEFAULT.getValue();
    private boolean autoScroll = false;
    private LinearLayoutManager layoutManager;
    private OnLogClickListener listener;
    
    public LogAdapter(LinearLayoutManager layoutManager, Context context) {
        super();
        this.context    = context;
        this.layoutManager = layoutManager;
        // When compression is enabled, the threshold drops to the restricted level before the
        // first filtering pass runs.
        PreferenceStore store = new PreferenceStore(this.context);
        if(store.isCompressionEnabled()) {
            this.setMinLevel(AppLog.LogConfig.RESTRICTED.getValue());
        }
        // Loads the existing log and filters it with the threshold chosen above, before any
        // listener callback can append to the lists.
        reloadAll();
        if(handler == null) {
            // Handler(Callback) binds to the constructing thread's Looper, so every list change in
            // handleMessage runs on that thread.
            handler = new Handler(this);
        }
        // Registration comes last because both callbacks post through the handler created just
        // above.
        AppLog.addLogListener(this);
    }
    
    /**
     * Returns whether observers must be told to redraw. Example: the 1001st add copies elements 50
     * to 1000 into a new vector, leaving 951 entries, then refilters; this path returns true
     * whatever the new entry's level.
     */
    private boolean appendEntry(FormattedMessage entry) {
        allEntries.add(entry);
        if(allEntries.size() > 1000) { // trim the list once it grows past 1000 entries
            Vector<FormattedMessage> tmpEntries = allEntries;
            allEntries = new Vector<FormattedMessage>(allEntries.size());
            for(int i=50;i<tmpEntries.size();i++) {
                // drop the oldest 50 entries
                allEntries.add(tmpEntries.elementAt(i));
            }
            refreshVisible();
            return true; // required to redraw view
        }
        else if(entry.getLevel().getValue() <= minLevel) {
            visibleEntries.add(entry);
            return true;
        }
        return false;
    }
    
    /**
     * Returns an empty string for format 0, which tells onBindViewHolder to omit the time prefix.
     */
    private String formatTime(FormattedMessage entry, int formatType) {
        if(formatType != 0) {
            Date d = new Date(entry.getTimestamp());
            java.text.DateFormat sdf;
            switch(formatType) {
                case 1: sdf = new SimpleDateFormat(StringDecryptor.decrypt("")); break;
                // pattern in the default locale
                case 2: sdf = new SimpleDateFormat(StringDecryptor.decrypt(""), Locale.getDefault()); break;
                // the device's time format
                default: sdf = DateFormat.getTimeFormat(context);
            }
            // A new formatter is built for each call, so formatting keeps no state between rows.
            return sdf.format(d);
        }
        return "";
    }
    
    /**
     * Rebuilds the visible list from scratch in the same order as allEntries, using the current
     * minLevel.
     */
    private void refreshVisible() {
        visibleEntries.clear();
        for(FormattedMessage entry: allEntries) {
            if(entry.getLevel().getValue() <= minLevel) {
                visibleEntries.add(entry);
            }
        }
    }
    
    /**
     * Replaces all entries with the AppLog snapshot and refilters, dropping anything appended
     * earlier.
     */
    private void reloadAll() {
        allEntries.clear();
        Collections.addAll(allEntries, AppLog.getLogEntries());
        refreshVisible();
    }
    
    @Override
    public void onLogsReset() {
        // Posts instead of acting directly, so the reset is handled on the handler's thread.
        handler.sendEmptyMessage(MESSAGE_CLEAR);
    }
    
    @Override
    public void onLogAdded(FormattedMessage entry) {
        // The entry travels as a Parcelable inside the Message Bundle and is read back in
        // handleMessage under the same key.
        Message msg = Message.obtain();
        msg.what = MESSAGE_APPEND;
        Bundle bundle = new Bundle();
        bundle.putParcelable(StringDecryptor.decrypt(""), entry);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    
    @Override
    public int getItemCount() {
        return visibleEntries.size();
    }
    
    @Override
    public long getItemId(int i) {
        // Ids come from the entry's hashCode, so two entries with equal hashes get the same id.
        return visibleEntries.get(i).hashCode();
    }
    
    /**
     * Message codes handled in handleMessage: code 2 only notifies observers, while code 3
     * refilters with the current minLevel first.
     */
    private final static int MESSAGE_APPEND = 0;
    private final static int MESSAGE_CLEAR  = 1;
    private final static int MESSAGE_LEVEL_CHANGED  = 2;
    private final static int MESSAGE_VIEW_CHANGED  = 3;

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == MESSAGE_APPEND) {
            Bundle b = msg.getData();
            FormattedMessage entry = b.getParcelable(StringDecryptor.decrypt(""));
            // Observers are notified only when appendEntry reports a visible change.
            if(appendEntry(entry)) {
                for(RecyclerView.AdapterDataObserver observer: observers) {
                    observer.onChanged();
                }
                if(autoScroll == false) {
                    scrollToBottom();
                }
            }
        }
        else if(msg.what == MESSAGE_CLEAR) {
            for(RecyclerView.AdapterDataObserver observer: observers) {
                observer.onChanged();
            }
            // Replaces both lists with the current AppLog contents.
            reloadAll();
        }
        else if(msg.what == MESSAGE_LEVEL_CHANGED) {
            for(RecyclerView.AdapterDataObserver observer: observers) {
                observer.onChanged();
            }
        }
        else if(msg.what == MESSAGE_VIEW_CHANGED) {
            refreshVisible();
            for(RecyclerView.AdapterDataObserver observer: observers) {
                observer.onChanged();
            }
        }
        // Returns true for every message, unknown codes included, marking each one as handled.
        return true;
    }
    
    public void clearLogs() {
        // Clears the log at its source; this adapter's lists change only through the listener
        // callbacks.
        AppLog.clearLog();
    }
    
    @Override
    public void onBindViewHolder(LogViewHolder holder, final int position) {
        FormattedMessage entry;
        final String text;
        // When anything in formatting fails, the exception is logged and the holder keeps the text
        // and click listeners from its previous binding.
        try {
            entry = visibleEntries.get(position);
            String message = entry.format(context);
        
            String timeString = formatTime(entry, timeFormat);
        
            String timePrefix;
            if(!timeString.isEmpty()) {
                // The time string is put into a fixed pattern, and the combined text is rendered
                // as HTML.
                timePrefix = String.format(StringDecryptor.decrypt(""), timeString);
            }
            else {
                timePrefix = "";
            }
            text = timePrefix + message;
            holder.messageView.setText(Html.fromHtml(text));
        }
        catch(Exception e) {
            AppLog.logException(e);
            return;
        }
        // Both listeners capture the position and text from bind time, so they report what this
        // binding displayed.
        holder.messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onItemClick(view, position, text);
                }
            }
        });
        holder.messageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(listener != null) {
                    listener.onItemLongClick(view, position, text);
                }
                // The long click is consumed even when no listener is set.
                return true;
            }
        });
    }
    
    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_log_drawer, parent, false);
        // onTouch returns false, so touches still reach the view's click handling.
        root.setOnTouchListener(this);
        return new LogViewHolder(root);
    }
    
    public void scrollToBottom() {
        layoutManager.scrollToPosition(layoutManager.getItemCount()-1);
    }

    public class LogViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;
        LogViewHolder(View view) {
            super(view);
            messageView = view.findViewById(R.id.textLog);
        }
    }
    
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        return false;
    }
    
    /**
     * Only stores the threshold; the visible list is not refiltered until refreshVisible runs, on
     * a trim, a reset or a view-changed message.
     */
    public void setMinLevel(int level) {
        this.minLevel = level;
    }
    
    public void setOnLogClickListener(OnLogClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // The superclass registration is kept, and the observer is also recorded locally for the
        // direct notifications in handleMessage.
        super.registerAdapterDataObserver(observer);
        observers.add(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        observers.remove(observer);
    }
}
