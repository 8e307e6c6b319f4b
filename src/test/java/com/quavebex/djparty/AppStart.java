/*
 * Runs the real activity against a Host that plays the system's part, so services, worker threads
 * and main-looper results all finish between steps. Each step (launch, optional tap, optional
 * Home-back-rotation) ends in host.settle(), so the printed screen reflects finished work. print
 * reads the grid through its adapter rather than through its laid-out cells.
 */
package com.quavebex.djparty;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start example, not a test: copies the playlist file named by -Dplaylist into the app's
 * files as playlist.json, launches AudioplayerActivity, taps track -Dtap (from 1) where given, with
 * -Drotate=true goes through Home, back and a rotation, and prints what the screen shows. Run it
 * with: mvn -q test -Dtest=AppStart -Dplaylist=FILE -Dtap=N
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String playlist = System.getProperty("playlist");
        // An empty or absent property leaves the app's files as they are, so the activity loads
        // whatever playlist is already stored.
        if (playlist != null && playlist.length() > 0) {
            // The copy is made before the activity is built, so its first load reads it.
            Files.copy(new File(playlist).toPath(), host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).toPath());
        }
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = controller.get();
        host.settle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.track_grid);
        String tap = System.getProperty("tap");
        if (tap != null && tap.length() > 0) {
            // -Dtap counts from 1; tap=3 selects adapter position 2.
            int position = Integer.parseInt(tap) - 1;
            // Scrolled into view, the track's cell is laid out on the next frame.
            grid.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            grid.findViewHolderForAdapterPosition(position).itemView.performClick();
            host.settle();
        }
        if (Boolean.getBoolean("rotate")) {
            controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
            // The recreated activity owns new views, so the grid is looked up again before
            // printing.
            activity = controller.recreate().get();
            host.settle();
            grid = (RecyclerView) activity.findViewById(R.id.track_grid);
        }
        print(activity, grid);
    }

    static void print(AudioplayerActivity activity, RecyclerView grid) {
        // Binding a fresh holder for each position prints every track, including ones scrolled out
        // of view.
        RecyclerView.Adapter adapter = grid.getAdapter();
        System.out.println("Grid (" + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns):");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("  " + (i + 1) + ". " + ((TextView) holder.itemView).getText());
        }
        System.out.println("Track line: " + ((TextView) activity.findViewById(R.id.track_line)).getText());
        // Dialog 2 is the one AudioplayerActivityTest reads as the track info; each dialog is
        // printed only while it is showing.
        for (int id = 2; id <= 3; id++) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        // The latest toast shown in this run, if there was one.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
