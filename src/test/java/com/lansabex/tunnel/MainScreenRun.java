/*
 * A runnable walkthrough rather than a suite of checks. It launches LauncherActivity, follows the
 * intent that activity starts to the main activity, prints that screen's toolbar title and view
 * tree, and saves a PNG of the window. The print method walks the view hierarchy depth-first and
 * labels each visible view with its id, text and entry count. Native graphics mode is what makes
 * drawing the decor view produce real pixels for the picture.
 */
package com.lansabex.tunnel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README's start command: launches LauncherActivity in Robolectric, follows it to the main screen, prints
 * what that screen shows and writes target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenRun {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher only hands off to the main screen, so its next started intent is replayed
        // to build the main activity with the same extras.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // visible() attaches the window so the decor view has a size to draw at.
        handyMainActivity main = Robolectric.buildActivity(handyMainActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        System.out.println("Screen: " + main.getClass().getSimpleName() + " \"" + toolbar.getTitle() + "\"");
        print(main.findViewById(R.id.drawerLayout), "");

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The picture goes under target/screenshots in the working directory, and that folder is
        // created if missing.
        File out = new File(System.getProperty("user.dir"), "target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // compress returns false if the PNG could not be written, which fails the run.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("Picture: " + out);
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String items = view instanceof android.widget.AdapterView
                ? " (" + ((android.widget.AdapterView<?>) view).getCount() + " entries)" : "";
        // A RecyclerView is not an AdapterView, so its adapter's item count is reported in place
        // of the AdapterView count.
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            items = " (" + ((androidx.recyclerview.widget.RecyclerView) view).getAdapter().getItemCount() + " log entries)";
        }
        // Views that aren't visible are left out of the printout, but their children are still
        // walked and printed if they are visible themselves.
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text + items);
        }
        // Log rows inside a RecyclerView are summed up by the count above rather than printed one
        // by one.
        if (view instanceof ViewGroup && !(view instanceof androidx.recyclerview.widget.RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
