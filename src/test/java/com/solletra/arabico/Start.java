package com.solletra.arabico;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start, not a test: the host's part. It runs MainActivity under Robolectric and prints what
 * the screen shows. The README gives the command, with the data file and the signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Lets queued database callbacks run; the database stub never calls back inside the
        // registering call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView grid = activity.findViewById(R.id.rcUsersOnline);
        // The fragment leaves the adapter unset when no one is signed in.
        if (grid.getAdapter() == null) {
            System.out.println("Signed out: no list.");
            return;
        }
        System.out.println("Signed in as " + System.getProperty("firebase.uid") + ": " + grid.getAdapter().getItemCount() + " users");
        // Only laid-out cells are children, so fewer names than the count may print.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            boolean premium = cell.findViewById(R.id.imgvBadgPremuim).getVisibility() == View.VISIBLE;
            System.out.println("  " + ((TextView) cell.findViewById(R.id.tvUsernameOnline)).getText() + (premium ? "  [premium]" : ""));
        }
    }
}
