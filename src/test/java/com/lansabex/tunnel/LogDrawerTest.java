/*
 * Drives the main activity's log drawer, a RecyclerView fed from the static AppLog. It checks what
 * the drawer lists, how entries are copied out and cleared, how log entries survive a Parcel, and
 * how the drawer trims itself to its newest entries. Because AppLog is shared process-wide, each
 * test starts from a cleared log. Rows are read either from laid-out view holders or by binding a
 * fresh holder, depending on whether the row fits within the drawer's measured height.
 */
package com.lansabex.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lansabex.service.messages.AppLog;
import com.lansabex.service.messages.Category;
import com.lansabex.service.messages.FormattedMessage;
import com.lansabex.service.prefs.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogDrawerTest {

    @Before
    public void freshLog() {
        // Without this, entries logged by an earlier test would change every count below.
        AppLog.clearLog();
    }

    private static RecyclerView drawerList(handyMainActivity main) {
        // Runs the adapter updates posted to the main looper, then gives the list a fixed 280 by
        // 2000 size so it creates view holders for the rows that fit.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerDrawerView);
        list.measure(0, 0);
        list.layout(0, 0, 280, 2000);
        return list;
    }

    @Test
    public void theDrawerShowsFiltersCopiesAndClearsTheLog() {
        ActivityController<handyMainActivity> controller = Robolectric.buildActivity(handyMainActivity.class).setup();
        handyMainActivity main = controller.get();
        AppLog.log("hello drawer");
        AppLog.info("native detail");
        RecyclerView list = drawerList(main);
        // the app's info entry heads the log; the detail level is hidden unless compression is on
        assertEquals(2, list.getAdapter().getItemCount());

        // Position 0 is the app's own entry, so the message logged here is at position 1.
        TextView entry = (TextView) list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("hello drawer", entry.getText().toString());
        // A long press puts the row's text on the clipboard.
        entry.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello drawer", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(PreferenceStore.KEY_COMPRESSION, true).commit();
        // Pausing and resuming makes the activity pick up the changed preference. After that, a
        // new detail-level entry is listed and the count rises from 2 to 3.
        controller.pause().resume();
        AppLog.info("more detail");
        assertEquals(3, drawerList(main).getAdapter().getItemCount());

        shadowOf(main).clickMenuItem(R.id.clrlog);
        // The clear-log menu item empties AppLog, leaving a single row in the drawer.
        assertEquals(1, drawerList(main).getAdapter().getItemCount());
        controller.destroy();
    }

    @Test
    public void anEntryCrossesAParcelWhole() {
        FormattedMessage entry = new FormattedMessage(AppLog.LogConfig.WARNING, "careful");
        Parcel parcel = Parcel.obtain();
        entry.writeToParcel(parcel, 0);
        // Reading starts from the parcel's current position, which writing left at the end, so the
        // parcel has to be rewound first.
        parcel.setDataPosition(0);
        FormattedMessage copy = FormattedMessage.CREATOR.createFromParcel(parcel);
        assertEquals("careful", copy.format(null));
        assertEquals(AppLog.LogConfig.WARNING, copy.getLevel());
        // The timestamp travels with the entry rather than being reset when the copy is created.
        assertEquals(entry.getTimestamp(), copy.getTimestamp());

        parcel = Parcel.obtain();
        Category.CONNECTED.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The enum comes back as the same constant.
        assertEquals(Category.CONNECTED, Category.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void theDrawerDropsTheOldestEntriesPastAThousand() {
        handyMainActivity main = Robolectric.buildActivity(handyMainActivity.class).setup().get();
        for (int i = 0; i < 1000; i++) {
            AppLog.log("entry " + i);
        }
        RecyclerView.Adapter adapter = drawerList(main).getAdapter();
        // The drawer holds fewer than the thousand entries logged.
        assertTrue(adapter.getItemCount() < 1000);
        assertEquals("entry 999", row(main, adapter, adapter.getItemCount() - 1));
        // Trimming drops entries from the oldest end: with 900 rows kept, the first would be entry
        // 100 and the last entry 999.
        assertEquals("entry " + (1000 - adapter.getItemCount()), row(main, adapter, 0));
    }

    @SuppressWarnings("unchecked")
    private static String row(handyMainActivity main, RecyclerView.Adapter adapter, int position) {
        // Binds a fresh holder directly, since rows past the 2000-pixel layout have no holder to
        // look up.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(main.findViewById(R.id.recyclerDrawerView), 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView).getText().toString();
    }
}
