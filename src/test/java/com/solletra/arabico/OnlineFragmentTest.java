/*
 * Drives MainActivity under Robolectric against the in-memory database and checks the online-users
 * grid the fragment builds: which search bucket it lists, paging with Show More, the profile card,
 * the premium filter and the purchase gate. Each test writes data with user() and listed(), then
 * start() builds the activity and idles the main looper so the queued database callbacks run.
 * Before each test the whole tree is wiped and "me" is signed in as a 23-year-old Egyptian man, so
 * the default list is the Egypt/Female/18-24 bucket; after each the uid is cleared.
 */
package com.solletra.arabico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OnlineFragmentTest {

    /**
     * One root reference to the shared database; its writes reach listeners only when the main
     * looper is run.
     */
    private final DatabaseReference database = FirebaseDatabase.getInstance().getReference();
    /**
     * Kept so a test can destroy the activity and check that its adapters stop listening.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void signIn() {
        // A null value removes the node, so at the root it empties the tree and no test sees
        // another's data.
        database.setValue(null);
        // FirebaseAuth reads this property as the signed-in uid; unset means signed out.
        System.setProperty("firebase.uid", "me");
        // Age 23 falls in 18-24 and a man is shown women, so the default query is
        // search/Egypt/Female/18-24.
        user("me", "23", "Egypt", "Man", null);
    }

    @After
    public void signOut() {
        // Cleared so a later test's own sign-in state is not mixed with this one's.
        System.clearProperty("firebase.uid");
    }

    /** Users/<uid>, with the uid as its username; a null purchase is left out. */
    private void user(String uid, String age, String country, String sex, String purchase) {
        Map<String, Object> user = new HashMap<>();
        user.put("username", uid);
        user.put("thumb_image", "imageDefault");
        user.put("age", age);
        user.put("country", country);
        user.put("sex", sex);
        // A null value is dropped when the map is stored, so the purchase child is then absent.
        user.put("purchase", purchase);
        // Replaces the whole Users/<uid> node, so calling it again for a uid rewrites every field,
        // username included.
        database.child("Users").child(uid).setValue(user);
    }

    /** A search entry; the user gets its uid as username unless user() gives more. */
    private void listed(String uid, String search, long lastActive) {
        // Writes only the username child, leaving profile fields that user() stored.
        database.child("Users").child(uid).child("username").setValue(uid);
        // The key is country/sex/age-bucket; last_active is what the grid orders by, smallest
        // first, as the default test shows.
        database.child("search/" + search + "/" + uid + "/last_active").setValue(lastActive);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the fragment's
        // queries are registered but not yet answered.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within a simulated second, including ones posted meanwhile,
        // which is when database callbacks are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tap(View view) {
        // The click is followed by idle() so reads the handler starts can answer before the next
        // check.
        view.performClick();
        idle();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.rcUsersOnline);
    }

    /**
     * Searches only laid-out rows, not every adapter item; throws if none shows the username.
     */
    private View cell(String username) {
        for (int i = 0; i < grid().getChildCount(); i++) {
            View cell = grid().getChildAt(i);
            if (text(cell, R.id.tvUsernameOnline).equals(username)) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + username);
    }

    /**
     * Usernames of the laid-out cells in screen order, compared with the expected query order.
     */
    private List<String> cells() {
        List<String> usernames = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            usernames.add(text(grid().getChildAt(i), R.id.tvUsernameOnline));
        }
        return usernames;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shows(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ImageView filterIcon() {
        return activity.findViewById(R.id.imgvFilerUsers);
    }

    /**
     * The resource id the drawable was inflated from, which tells the filter and cancel-filter
     * icons apart.
     */
    private static int drawn(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static Dialog dialog() {
        // A dismissed dialog stays the latest one, so only a showing dialog counts; null lets
        // tests assert nothing opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static int background(Dialog dialog, int id) {
        // Reads the color of a ColorDrawable background, which is how the age buttons' orange or
        // white selection is checked.
        return ((ColorDrawable) dialog.findViewById(id).getBackground()).getColor();
    }

    private Intent started() {
        // Takes the next queued start intent, or null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startSignedOutShowsNoListAndIgnoresTaps() {
        // Removes the uid @Before set, so no user is signed in.
        System.clearProperty("firebase.uid");
        listed("a", "Egypt/Female/18-24", 1);
        start();
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // No adapter means no list query was set up for a signed-out user.
        assertNull(grid().getAdapter());
        tap(filterIcon());
        tap(activity.findViewById(R.id.btnSHowMore));
        assertNull(dialog());
        // The wait label stays hidden because Show More did nothing.
        assertFalse(shows(activity.getWindow().getDecorView(), R.id.tvWaitload));
    }

    @Test
    public void defaultListShowsOwnCountryOtherSexAndAgeInLastActiveOrder() {
        user("a", "20", "Egypt", "Female", "true");
        user("b", "21", "Egypt", "Female", "false");
        user("c", "22", "Egypt", "Female", null);
        listed("a", "Egypt/Female/18-24", 300);
        listed("b", "Egypt/Female/18-24", 200);
        listed("c", "Egypt/Female/18-24", 100);
        // Each of these three differs from the default bucket in one part (sex, age bucket,
        // country), so none may appear.
        listed("sameSex", "Egypt/Man/18-24", 1);
        listed("olderBucket", "Egypt/Female/25-35", 1);
        listed("otherCountry", "Morocco/Female/18-24", 1);
        start();
        // Ascending last_active: c (100), b (200), a (300).
        assertEquals(Arrays.asList("c", "b", "a"), cells());
        // Only purchase "true" shows the premium badge; "false" and an absent value do not.
        assertTrue(shows(cell("a"), R.id.imgvBadgPremuim));
        assertFalse(shows(cell("b"), R.id.imgvBadgPremuim));
        assertFalse(shows(cell("c"), R.id.imgvBadgPremuim));
        assertTrue(shows(cell("c"), R.id.imgvUserOnline));
        // With thumb_image "imageDefault" the avatar is the bundled user drawable.
        assertEquals(R.drawable.user, drawn(cell("c").findViewById(R.id.civUserOnline)));
    }

    @Test
    public void ageBucketsAndOtherSexPickTheDefaultList() {
        listed("young", "Egypt/Female/18-24", 1);
        listed("middle", "Egypt/Female/25-35", 1);
        listed("older", "Egypt/Female/36-46", 1);
        listed("oldest", "Egypt/Female/47-", 1);
        listed("man", "Egypt/Man/18-24", 1);
        // Each case is {my age, my sex, the only uid expected}: 17 and 24 give 18-24, 35 gives
        // 25-35, 46 gives 36-46, 47 gives 47-, and a female user sees the Man bucket.
        String[][] cases = {{"17", "Man", "young"}, {"24", "Man", "young"}, {"35", "Man", "middle"},
                {"46", "Man", "older"}, {"47", "Man", "oldest"}, {"20", "Female", "man"}};
        for (String[] c : cases) {
            user("me", c[0], "Egypt", c[1], null);
            start();
            assertEquals(c[0] + " " + c[1], Arrays.asList(c[2]), cells());
        }
        // An age that is not a number picks no bucket, so no list is set up.
        user("me", "twenty", "Egypt", "Man", null);
        start();
        assertNull(grid().getAdapter());
    }

    @Test
    public void showMoreLoadsFiftyMoreAndScrollsToTheFirstNewRow() {
        // Sixty users with last_active 0 to 59 in one bucket, ten more than a first page of 50.
        for (int i = 0; i < 60; i++) {
            listed("u" + i, "Egypt/Female/18-24", i);
        }
        start();
        FirebaseRecyclerAdapter<?, ?> firstPage = (FirebaseRecyclerAdapter<?, ?>) grid().getAdapter();
        assertEquals(50, firstPage.getItemCount());
        View screen = activity.getWindow().getDecorView();
        // Show More stays hidden until the grid is scrolled to its end.
        assertFalse(shows(screen, R.id.btnSHowMore));
        grid().scrollBy(0, 100000);
        idle();
        assertTrue(shows(screen, R.id.btnSHowMore));
        // Clicked without idle() so the wait label can be seen while the larger query is still
        // pending.
        screen.findViewById(R.id.btnSHowMore).performClick();
        assertTrue(shows(screen, R.id.tvWaitload));
        idle();
        // Fifty more are asked for but only 60 exist, so the new page holds 60.
        assertEquals(60, grid().getAdapter().getItemCount());
        GridLayoutManager layout = (GridLayoutManager) grid().getLayoutManager();
        // Row 50, the first new one, is on screen after the load.
        assertTrue(layout.findFirstVisibleItemPosition() <= 50 && layout.findLastVisibleItemPosition() >= 50);
        assertFalse(shows(screen, R.id.tvWaitload));
        assertFalse(shows(screen, R.id.btnSHowMore));
        // The replaced page, and at destroy the shown one, stop listening.
        FirebaseRecyclerAdapter<?, ?> secondPage = (FirebaseRecyclerAdapter<?, ?>) grid().getAdapter();
        controller.destroy();
        // Removing u0 after destroy must reach neither adapter: both still list u0 first, so
        // neither listener is registered any more.
        database.child("search/Egypt/Female/18-24/u0").setValue(null);
        idle();
        assertEquals("u0", firstPage.getRef(0).getKey());
        assertEquals("u0", secondPage.getRef(0).getKey());
    }

    @Test
    public void profileCardShowsTheUserAndOnlyItsCloseIconClosesIt() {
        // Stored as "UAE"; the card shows the full country name.
        user("a", "20", "UAE", "Female", null);
        listed("a", "Egypt/Female/18-24", 1);
        start();
        tap(cell("a"));
        Dialog card = dialog();
        View shown = card.getWindow().getDecorView();
        assertEquals("a", text(shown, R.id.tvUsernameUser));
        assertEquals("20", text(shown, R.id.tvAgeUser));
        assertEquals("United Arab Emirates", text(shown, R.id.tvCountryProfileUser));
        // Not cancelable, so back or a touch outside cannot close it; only the close icon does.
        assertFalse(shadowOf(card).isCancelable());
        tap(card.findViewById(R.id.imgvCloseUserProfile));
        assertFalse(card.isShowing());
    }

    @Test
    public void profileCardShowsAnUnknownCountryAsStored() {
        user("a", "20", "Atlantis", "Female", null);
        listed("a", "Egypt/Female/18-24", 1);
        start();
        tap(cell("a"));
        // A stored country with no known full name is shown as written.
        assertEquals("Atlantis", text(dialog().getWindow().getDecorView(), R.id.tvCountryProfileUser));
    }

    @Test
    public void ownCellOpensNothing() {
        // listed() gives me a username, so my own cell appears in the Female grid.
        listed("me", "Egypt/Female/18-24", 1);
        start();
        tap(cell("me"));
        // Tapping one's own cell opens no card.
        assertNull(dialog());
    }

    @Test
    public void sendMessageOpensTheChatWithThatUser() {
        user("a", "20", "Egypt", "Female", null);
        listed("a", "Egypt/Female/18-24", 1);
        start();
        tap(cell("a"));
        tap(dialog().findViewById(R.id.btnSendMsg));
        Intent chat = started();
        assertEquals(ChatUserActivity.class.getName(), chat.getComponent().getClassName());
        // The chat receives the visited uid under the extra userIDvisited.
        assertEquals("a", chat.getStringExtra("userIDvisited"));
    }

    @Test
    public void premiumFilterSearchesTheChosenAgeSexAndCountryThenResets() {
        // Purchase "true" lets the filter dialog open rather than the purchase gate.
        user("me", "23", "Egypt", "Man", "true");
        listed("default", "Egypt/Female/18-24", 1);
        listed("found", "Jordan/Female/47-", 1);
        listed("men", "Jordan/Man/47-", 1);
        start();
        tap(filterIcon());
        Dialog filter = dialog();
        // While the filter is open the icon becomes the cancel-filter drawable.
        assertEquals(R.drawable.user_cancel_filer_onlinefrag, drawn(filterIcon()));
        int orange = activity.getColor(R.color.colorOrange);
        int white = activity.getColor(R.color.colorWhite);
        // The 18-24 button starts selected, shown orange.
        assertEquals(orange, background(filter, R.id.btn18_24));
        // Age buttons act as one choice: picking 47- turns 18-24 back to white.
        tap(filter.findViewById(R.id.btn47));
        assertEquals(orange, background(filter, R.id.btn47));
        assertEquals(white, background(filter, R.id.btn18_24));
        // Only Jordan/Female/47- holds "found", so with Woman and 47- chosen, country position 11
        // must resolve to Jordan.
        tap(filter.findViewById(R.id.rbtnWoman));
        ((Spinner) filter.findViewById(R.id.spCountryfilerusers)).setSelection(11);
        tap(filter.findViewById(R.id.btnSearchFilerUsers));
        // Search closes the dialog and swaps the grid to the chosen bucket.
        assertFalse(filter.isShowing());
        assertEquals(Arrays.asList("found"), cells());
        // A second icon tap cancels the filter: the default list and the plain icon come back.
        tap(filterIcon());
        assertEquals(Arrays.asList("default"), cells());
        assertEquals(R.drawable.user_filer_onlinefrag, drawn(filterIcon()));
    }

    @Test
    public void filteredResultsOfferNoShowMore() {
        user("me", "23", "Egypt", "Man", "true");
        // Exactly 50 matches, filling one page.
        for (int i = 0; i < 50; i++) {
            listed("u" + i, "Egypt/Female/18-24", i);
        }
        start();
        tap(filterIcon());
        tap(dialog().findViewById(R.id.rbtnWoman));
        tap(dialog().findViewById(R.id.btnSearchFilerUsers));
        assertEquals(50, grid().getAdapter().getItemCount());
        grid().scrollBy(0, 100000);
        idle();
        // Filtered results offer no Show More even with a full page scrolled to its end.
        assertFalse(shows(activity.getWindow().getDecorView(), R.id.btnSHowMore));
    }

    @Test
    public void closingTheFilterWithoutSearchRestoresIconAndFlag() {
        user("me", "23", "Egypt", "Man", "true");
        start();
        tap(filterIcon());
        // Closing without searching restores the plain icon.
        tap(dialog().findViewById(R.id.imgvCloseFilerUser));
        assertNull(dialog());
        assertEquals(R.drawable.user_filer_onlinefrag, drawn(filterIcon()));
        // The filter opens again, so closing reset whatever blocks a second open.
        tap(filterIcon());
        assertNotNull(dialog());
    }

    @Test
    public void purchaseGateOpensThePurchaseScreenInsteadOfTheFilter() {
        // PaymentSTATE "true" with my purchase absent sends the filter tap to the purchase screen.
        database.child("PaymentSTATE").setValue("true");
        start();
        tap(filterIcon());
        assertNull(dialog());
        assertEquals(PaymentPurchaseActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void purchaseGateWaitsForPaymentStateTrue() {
        user("me", "23", "Egypt", "Man", "false");
        start();
        tap(filterIcon());
        // The tap waits for PaymentSTATE; with none stored nothing starts.
        assertNull(started());
        database.child("PaymentSTATE").setValue("false");
        idle();
        // "false" starts nothing either.
        assertNull(started());
        // The check is still listening: once PaymentSTATE turns "true" the purchase screen opens
        // and no filter dialog does.
        database.child("PaymentSTATE").setValue("true");
        idle();
        assertNull(dialog());
        assertEquals(PaymentPurchaseActivity.class.getName(), started().getComponent().getClassName());
    }
}
