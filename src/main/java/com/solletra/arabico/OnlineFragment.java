/*
 * Shows signed-in users a three-column grid of other users drawn from a search tree keyed by
 * country, then sex, then age band. The default list uses the current user's own country, the
 * opposite sex and the user's age band, ordered by last_active and capped at a page size that
 * show-more raises one page at a time. The filter icon opens a dialog to choose country, sex and
 * age band, but only for users whose purchase value is "true"; others are sent to the purchase
 * screen when the PaymentSTATE flag reads "true". Each cell re-reads its user node for name,
 * thumbnail and premium badge, and tapping a cell opens a profile card with a chat button. The
 * filter flag and the paging counters are shared by the filter icon, the show-more button and the
 * scroll listener, and must change together.
 */
package com.solletra.arabico;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class OnlineFragment extends Fragment {

    private String TAG;
    private RecyclerView rcUsersOnline;
    /**
     * Root of the inflated layout; widgets() and onCreateView look up child views through it, so
     * it must be set before either of them runs.
     */
    private View view;
    private TextView tvCountryProfileUser, tvAge, tvUsername, tvWaitload;

    /**
     * Three-column vertical grid; the scroll listener reads the last visible position from it to
     * decide when show-more appears.
     */
    private GridLayoutManager mLayoutManager;
    /**
     * Uid of the signed-in user, set only when one exists; cell clicks compare against it so a
     * user cannot open their own profile card.
     */
    String idUser;

    private ImageView imgvUser, imgvCloseUserProfile, imgvFilerUsers, imgvCloseFiler;

    /**
     * The second adapter is bound by the default list, by show-more and by filtered searches, each
     * replacing the one before it; the first is bound only by firebaseRecyclerview.
     */
    private FirebaseRecyclerAdapter<User, usersOnlineViewHolder> usersOnlineRecyclerAdapte, usersOnlineRecyclerAdapteFilter;
    private DatabaseReference userdatabseRef;
    private Query qury;
    /**
     * Node holding a global payment flag, read when a user without a "true" purchase value taps
     * the filter icon.
     */
    private DatabaseReference datarefPAYMENT;

    private Button btnSendMsg, btnSHowMore, btn18_24, btn25_35, btn36_46, btn47, btnSearchFilter;
    /**
     * True while the default list is showing and the filter icon opens the dialog; false while
     * filtered results or the open dialog own the list and the icon restores the default list
     * instead.
     */
    private boolean filter;
    /**
     * Kept in a field so the close icon and queryFilerUsers can dismiss the same dialog instance.
     */
    private AlertDialog alertDialogFilter;
    private RadioButton rbtnMen, rbtnWoman;
    private Spinner spCountry;
    private View mViewInflate, mViewInflateFilterUsers;

    /**
     * Paging counters: index is the number of pages loaded, nextPage the page that show-more loads
     * next, and pageOffset the page offset used by the scroll check.
     */
    private int index = 1, nextPage = 2, indexBTN = 1, valueFive;
    /**
     * Source of the user and search references used by the default, show-more and profile-card
     * reads.
     */
    private FirebaseMethods method;
    /**
     * Page size and the last position of a page (50 - 1 = 49); both are static, so every instance
     * of this fragment shares them.
     */
    private static int numberuser = 50, calcNumberItems = numberuser - 1;
    private int pageOffset = 0;
    /**
     * Current filter choices; age is set by the band buttons, sex by selectionSex and country by
     * finalClick before each search.
     */
    private String age, ageCopet, country, sex;
    FirebaseUser currentUser;
    private DatabaseReference dbrefOnline, dbCountrUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_online, container, false);
        // Must run before onClick and the scroll listener below, since both use the RecyclerView
        // and filter icon it looks up.
        widgets();
        method = new FirebaseMethods();
        btnSHowMore = view.findViewById(R.id.btnSHowMore);
        tvWaitload = view.findViewById(R.id.tvWaitload);

        // PaymentSTATE is read later, only from the filter icon's path for users without a "true"
        // purchase value.
        datarefPAYMENT = FirebaseDatabase.getInstance().getReference()
                .child("PaymentSTATE");
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user no list is loaded and none of the click or scroll listeners are
        // attached, leaving an empty grid.
        if (currentUser != null) {

            idUser = currentUser.getUid();
            userdatabseRef = FirebaseDatabase.getInstance().getReference()
                    .child("Users");

            // First page: limit 50, so positions 0 to 49 can appear before show-more is needed.
            loadDefaultUsers(numberuser);

            onClick();
            // Decides show-more visibility on every scroll; see the counters in onClick for how
            // the compared position advances per page.
            rcUsersOnline.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Scrolling up or not at all always hides the button, and so do filtered
                    // results, which have no limit and no next page.
                    if (dy > 0 && filter) {
                        // Position of the last visible cell, compared with the last position of
                        // the most recently loaded page.
                        int itemCount = mLayoutManager.findLastVisibleItemPosition();
                        // The button shows only on the last row of the currently loaded page. With
                        // 50 per page, the last position is 50*k - 1, which equals 49*index +
                        // pageOffset. Page 1 gives 49, page 2 gives 99, page 3 gives 149. The first
                        // term alone matches page 1 only, and the second covers later pages.
                        if (itemCount == (calcNumberItems * index) || itemCount == (calcNumberItems * index) + pageOffset) {
                            Log.v("...", " Reached Last Item");
                            btnSHowMore.setVisibility(View.VISIBLE);
                        } else {
                            btnSHowMore.setVisibility(View.GONE);
                        }
                    } else {
                        btnSHowMore.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Set after the listeners are attached, so the first filter-icon tap takes the dialog
        // path.
        filter = true;
        return view;
    }

    private void onClick() {


        // Toggles between two modes: with filter true it checks the user's purchase value and may
        // open the dialog; with filter false it resets paging and reloads the default list.
        imgvFilerUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filter) {
                    // A single read of the current user's node, so a purchase change is seen only
                    // on the next tap.
                    userdatabseRef.child(idUser).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                User user = dataSnapshot.getValue(User.class);
                                String premium = user.getPurchase();

                                // The hasChild test runs first, so when the purchase child is
                                // absent the && stops before premium.equals is reached; a value
                                // other than "true" or "false" does nothing.
                                if (dataSnapshot.hasChild("purchase") && !premium.equals("false")) {

                                    if (premium.equals("true")) {
                                        // Opening the dialog switches the icon to its cancel image
                                        // and sets filter false at once, before any search; the
                                        // dialog's close icon undoes both.
                                        setupCustomDialogFilerUsers();
                                        imgvFilerUsers.setImageResource(R.drawable.user_cancel_filer_onlinefrag);
                                        filter = false;
                                    }

                                } else {
                                    // A value listener rather than a single read: it fires now and
                                    // again whenever PaymentSTATE changes, each time opening the
                                    // purchase screen if the value reads "true".
                                    datarefPAYMENT.addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            String value = String.valueOf(dataSnapshot.getValue());
                                            if (value.equals("true")) {
                                                Intent purchase = new Intent(getActivity(), PaymentPurchaseActivity.class);
                                                getActivity().startActivity(purchase);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    });

                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    // Returns the paging counters to first-page values so the scroll check again
                    // expects position 49, then reloads a 50-row default list.
                    index = 1;
                    calcNumberItems = numberuser - 1;
                    pageOffset = 0;
                    nextPage = 2;
                    numberuser = 50;

                    imgvFilerUsers.setImageResource(R.drawable.user_filer_onlinefrag);
                    loadDefaultUsers(numberuser);

                    filter = true;
                }
            }
        });


        // Each tap asks for one more page than is loaded and scrolls to the first new row.
        btnSHowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvWaitload.setVisibility(View.VISIBLE);
                // With nextPage 2 and index 1 the query limit is 100 and the first new position is
                // 50; the next tap uses 150 and 100.
                loadMoreDefaultUsers(numberuser * nextPage, numberuser * index);
                // These three counters move together. nextPage stays index + 1, and pageOffset
                // stays index - 1, which the scroll listener's position check relies on.
                nextPage++;
                index++;
                pageOffset++;
                btnSHowMore.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Sets up the grid and looks up the filter icon; the rest of the views are found in
     * onCreateView or in the dialogs.
     */
    private void widgets() {
        rcUsersOnline = view.findViewById(R.id.rcUsersOnline);
        rcUsersOnline.setHasFixedSize(true);
        // Three columns per row, vertical scrolling, not reversed.
        mLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        rcUsersOnline.setLayoutManager(mLayoutManager);
        imgvFilerUsers = view.findViewById(R.id.imgvFilerUsers);
    }

    /**
     * Binds a query to the first adapter, releasing the previous one first so its query listener
     * stops.
     */
    private void firebaseRecyclerview(Query query) {
        // Releasing before reassigning matters: once the field is overwritten the old adapter can
        // no longer be cleaned up.
        release(usersOnlineRecyclerAdapte);
        usersOnlineRecyclerAdapte = new FirebaseRecyclerAdapter<User, usersOnlineViewHolder>(
                User.class,
                R.layout.layout_item_online,
                usersOnlineViewHolder.class,
                query) {
            @Override
            protected void populateViewHolder(usersOnlineViewHolder viewHolder, final User model, int position) {

                // The row's database key is the user id; it is stored as the cell's tag so the
                // async read below can tell whether the holder still shows this user.
                final String list_user_id = getRef(position).getKey();
                viewHolder.mView.setTag(list_user_id);

                // The row itself supplies only the key; name, thumbnail and purchase come from a
                // fresh read of that user's own node.
                userdatabseRef.child(list_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A holder recycled for another user before this read returned keeps
                        // that user's cell.
                        if (!list_user_id.equals(viewHolder.mView.getTag())) {
                            return;
                        }

                        try {
                            User display = dataSnapshot.getValue(User.class);
                            final String userName = display.getUsername();
                            final String thumb_image = display.getThumb_image();
                            String premium = display.getPurchase();

                            viewHolder.setusername(userName);
                            viewHolder.setUserImage(thumb_image, getContext());

                            // Badge shows for purchase "true" and hides when the child is missing
                            // or "false"; any other value leaves the badge as the recycled holder
                            // had it.
                            if (dataSnapshot.hasChild("purchase") && !premium.equals("false")) {
                                if (premium.equals("true")) {
                                    viewHolder.imgvBadgPremuim.setVisibility(View.VISIBLE);
                                }
                            } else {
                                viewHolder.imgvBadgPremuim.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The online marker is shown on every cell in the list.
                viewHolder.imgvUserOnline.setVisibility(View.VISIBLE);

                viewHolder.lyItemUsersOnline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping one's own cell does nothing.
                        if (!list_user_id.equals(idUser)) {
                            showProfileCard(list_user_id, model);
                        }
                    }
                });

            }
        };

        rcUsersOnline.setAdapter(usersOnlineRecyclerAdapte);
    }

    /**
     * Builds and shows a non-cancelable card for one user, then fills it from a single read of
     * that user; the card stays visible with empty fields until the read returns.
     */
    private void showProfileCard(final String from, User user) {
        mViewInflate = getLayoutInflater().inflate(R.layout.customdialog, null);

        tvAge = mViewInflate.findViewById(R.id.tvAgeUser);
        tvCountryProfileUser = mViewInflate.findViewById(R.id.tvCountryProfileUser);
        tvUsername = mViewInflate.findViewById(R.id.tvUsernameUser);
        btnSendMsg = mViewInflate.findViewById(R.id.btnSendMsg);
        imgvCloseUserProfile = mViewInflate.findViewById(R.id.imgvCloseUserProfile);
        imgvUser = mViewInflate.findViewById(R.id.imgvUser);
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent chatIntent = new Intent(getActivity(), ChatUserActivity.class);
                // The chat screen receives the visited user's id under the "userIDvisited" key.
                chatIntent.putExtra("userIDvisited", from);
                startActivity(chatIntent);
            }
        });

        // setCancelable(false) means back or an outside tap will not close the card; only the
        // close icon below dismisses it.
        AlertDialog alertDialog = DialogUtils.CustomAlertDialog(mViewInflate, getActivity()).create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        imgvCloseUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Reads the user again rather than using the passed model, so the card shows the stored
        // values at the time of the tap.
        method.getDataUsers().child(from).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                try {
                    String name = user.getUsername();
                    final String image = user.getThumb_image();
                    String age = user.getAge();
                    String country = user.getCountry();

                    tvAge.setText(age);
                    tvUsername.setText(name);
                    // Stored English country names map to localized strings; a name not in this
                    // chain is shown exactly as stored.
                    if (country.equals("Egypt")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.egy)));
                    } else if (country.equals("Algeria")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.algeria)));
                    } else if (country.equals("Sudan")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.sud)));
                    } else if (country.equals("Bahrain")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.bahr)));
                    } else if (country.equals("Comoros")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.como)));
                    } else if (country.equals("Djibouti")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.dji)));
                    } else if (country.equals("Iraq")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.irq)));
                    } else if (country.equals("Jordan")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.jord)));
                    } else if (country.equals("Kuwait")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.kut)));
                    } else if (country.equals("Lebanon")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.leb)));
                    } else if (country.equals("Libya")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.lib)));
                    } else if (country.equals("Mauritania")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.maur)));
                    } else if (country.equals("Morocco")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.mar)));
                    } else if (country.equals("Oman")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.omar)));
                    } else if (country.equals("Palestine")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.pals)));
                    } else if (country.equals("Qatar")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.qatar)));
                    } else if (country.equals("Saudi Arabia")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.saud)));
                    } else if (country.equals("Yemen")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.yem)));
                    } else if (country.equals("Syria")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.syr)));
                    } else if (country.equals("Somalia")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.sola)));
                    } else if (country.equals("Tunisia")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.tun)));
                    } else if (country.equals("UAE")) {
                        tvCountryProfileUser.setText(String.valueOf(getString(R.string.uae)));
                    } else
                        tvCountryProfileUser.setText(country);

                    // The value "imageDefault" skips loading, leaving whatever the layout's image
                    // view already shows.
                    if (!image.equals("imageDefault")) {
                        // Tries the image from Picasso's local cache only, with no network
                        // request.
                        Picasso.with(getActivity()).load(image).networkPolicy(NetworkPolicy.OFFLINE).placeholder(R.drawable.user).into(imgvUser, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // The cache missed, so the same image is fetched again with the
                                // default network policy.
                                Picasso.with(getActivity()).load(image).placeholder(R.drawable.user).into(imgvUser);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, such as a null user or a missing country or image, is logged
                    // and leaves the card partly filled.
                    Log.d(TAG, "onDataChange: " + e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Holds the views of one grid cell; static so the Firebase adapter can create it from the
     * class passed to its constructor.
     */
    public static class usersOnlineViewHolder extends RecyclerView.ViewHolder {

        TextView tvUsername;
        ImageView imgvUsersOnlineProfile, imgvBadgPremuim, imgvUserOnline;
        View mView;
        LinearLayout lyItemUsersOnline;

        public usersOnlineViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tvUsername = mView.findViewById(R.id.tvUsernameOnline);
            imgvUsersOnlineProfile = mView.findViewById(R.id.civUserOnline);
            imgvBadgPremuim = mView.findViewById(R.id.imgvBadgPremuim);
            imgvUserOnline = mView.findViewById(R.id.imgvUserOnline);
            lyItemUsersOnline = mView.findViewById(R.id.lyItemUsersOnline);
        }

        public void setusername(String name) {
            tvUsername.setText(name);
        }


        public void setUserImage(String thumb_image, Context ctx) {
            // Loads the thumbnail over the placeholder image; the Context comes from the caller
            // because this class holds none.
            Picasso.with(ctx).load(thumb_image).placeholder(R.drawable.user).into(imgvUsersOnlineProfile);

        }
    }

    /**
     * Binds a query to the second adapter; used for both the default list and filtered searches,
     * and hides the wait text once the adapter is set.
     */
    private void firebaseRecyclerviewFilerUser(Query query) {
        release(usersOnlineRecyclerAdapteFilter);
        usersOnlineRecyclerAdapteFilter = new FirebaseRecyclerAdapter<User, usersOnlineViewHolder>(
                User.class,
                R.layout.layout_item_online,
                usersOnlineViewHolder.class,
                query) {
            @Override
            protected void populateViewHolder(usersOnlineViewHolder viewHolder, final User model, int position) {

                // Same cell binding as firebaseRecyclerview: the key is the user id and the tag
                // guards the async read below.
                final String list_user_id = getRef(position).getKey();
                viewHolder.mView.setTag(list_user_id);

                userdatabseRef.child(list_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A holder recycled for another user before this read returned keeps
                        // that user's cell.
                        if (!list_user_id.equals(viewHolder.mView.getTag())) {
                            return;
                        }

                        try {
                            User display = dataSnapshot.getValue(User.class);
                            final String userName = display.getUsername();
                            final String thumb_image = display.getThumb_image();
                            String premium = display.getPurchase();

                            viewHolder.setusername(userName);
                            viewHolder.setUserImage(thumb_image, getContext());

                            // Same badge rule as the first adapter: shown only for "true", hidden
                            // for missing or "false".
                            if (dataSnapshot.hasChild("purchase") && !premium.equals("false")) {
                                if (premium.equals("true")) {
                                    viewHolder.imgvBadgPremuim.setVisibility(View.VISIBLE);
                                }
                            } else {
                                viewHolder.imgvBadgPremuim.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                viewHolder.imgvUserOnline.setVisibility(View.VISIBLE);

                viewHolder.lyItemUsersOnline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tapping one's own cell does nothing.
                        if (!list_user_id.equals(idUser)) {
                            showProfileCard(list_user_id, model);
                        }
                    }
                });

            }
        };

        rcUsersOnline.setAdapter(usersOnlineRecyclerAdapteFilter);
        // Hidden as soon as the adapter is set, not when rows arrive.
        tvWaitload.setVisibility(View.GONE);
    }

    /**
     * Adapter used for show-more. firstNewPosition is the position of the first newly loaded row.
     */
    private void firebaseRecyclerviewShowMore(Query query, final int firstNewPosition) {
        // Replaces the second adapter with one holding the larger show-more query, so the whole
        // list reloads from the first row.
        release(usersOnlineRecyclerAdapteFilter);
        usersOnlineRecyclerAdapteFilter = new FirebaseRecyclerAdapter<User, usersOnlineViewHolder>(
                User.class,
                R.layout.layout_item_online,
                usersOnlineViewHolder.class,
                query) {
            @Override
            protected void populateViewHolder(usersOnlineViewHolder viewHolder, final User model, int position) {

                // The key is the user id; the tag guards the async read as in the other adapters.
                final String list_user_id = getRef(position).getKey();
                viewHolder.mView.setTag(list_user_id);

                userdatabseRef.child(list_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A holder recycled for another user before this read returned keeps
                        // that user's cell.
                        if (!list_user_id.equals(viewHolder.mView.getTag())) {
                            return;
                        }

                        try {
                            User display = dataSnapshot.getValue(User.class);
                            final String userName = display.getUsername();
                            final String thumb_image = display.getThumb_image();
                            String premium = display.getPurchase();

                            viewHolder.setusername(userName);
                            viewHolder.setUserImage(thumb_image, getContext());

                            if (dataSnapshot.hasChild("purchase") && !premium.equals("false")) {
                                if (premium.equals("true")) {
                                    viewHolder.imgvBadgPremuim.setVisibility(View.VISIBLE);
                                }
                            } else {
                                viewHolder.imgvBadgPremuim.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                viewHolder.imgvUserOnline.setVisibility(View.VISIBLE);

                viewHolder.lyItemUsersOnline.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!list_user_id.equals(idUser)) {
                            showProfileCard(list_user_id, model);
                        }
                    }
                });

            }
        };

        rcUsersOnline.setAdapter(usersOnlineRecyclerAdapteFilter);

        // The new adapter starts empty and fills by insert notifications, so this observer fires
        // as rows arrive and keeps the view at the first new row.
        usersOnlineRecyclerAdapteFilter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Without this the reloaded list would start again at the top; for the second page
                // it jumps to position 50.
                rcUsersOnline.scrollToPosition(firstNewPosition);
                tvWaitload.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Inflates and shows the filter dialog, sets its defaults, and wires the age buttons, the
     * close icon and the search button.
     */
    private void setupCustomDialogFilerUsers() {
        mViewInflateFilterUsers = getLayoutInflater().inflate(R.layout.customdialog_filer_users, null);

        btnSearchFilter = mViewInflateFilterUsers.findViewById(R.id.btnSearchFilerUsers);

        btn18_24 = mViewInflateFilterUsers.findViewById(R.id.btn18_24);
        btn25_35 = mViewInflateFilterUsers.findViewById(R.id.btn25_35);
        btn36_46 = mViewInflateFilterUsers.findViewById(R.id.btn36_46);
        btn47 = mViewInflateFilterUsers.findViewById(R.id.btn47);

        rbtnMen = mViewInflateFilterUsers.findViewById(R.id.rMenFilter);
        rbtnWoman = mViewInflateFilterUsers.findViewById(R.id.rbtnWoman);

        spCountry = mViewInflateFilterUsers.findViewById(R.id.spCountryfilerusers);
        imgvCloseFiler = mViewInflateFilterUsers.findViewById(R.id.imgvCloseFilerUser);


        // Fills the spinner from the countries array, whose order finalClick depends on.
        remplirSpinnerCountry();

        // The dialog always opens with 18-24 chosen and highlighted, whatever was chosen last
        // time.
        btn18_24.setBackgroundColor(getResources().getColor(R.color.colorOrange));
        age = "18-24";

        alertDialogFilter = DialogUtils.CustomAlertDialog(mViewInflateFilterUsers, getActivity()).create();
        // Not cancelable, so leaving the dialog goes through the close icon, which restores the
        // filter flag and icon.
        alertDialogFilter.setCancelable(false);
        alertDialogFilter.show();
        // Closing without searching puts back the filter image and sets filter true, so the next
        // tap opens the dialog again.
        imgvCloseFiler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogFilter.dismiss();
                imgvFilerUsers.setImageResource(R.drawable.user_filer_onlinefrag);
                filter = true;
            }
        });

        // The four age buttons behave as a single choice: each stores its band and paints itself
        // orange and the other three white.
        btn18_24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = "18-24";
                btn18_24.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                btn25_35.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn36_46.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn47.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
        });
        btn25_35.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = "25-35";
                btn25_35.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                btn18_24.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn36_46.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn47.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
        });
        btn36_46.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = "36-46";
                btn18_24.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn25_35.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn36_46.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                btn47.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
        });
        btn47.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                age = "47-";
                btn18_24.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn25_35.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn36_46.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                btn47.setBackgroundColor(getResources().getColor(R.color.colorOrange));
            }
        });

        // Searching leaves filter false, so the next icon tap goes back to the default list.
        btnSearchFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalClick();
            }
        });
    }

    /**
     * Reads sex and country from the dialog and runs the search with the age band already stored
     * by the buttons.
     */
    private void finalClick() {

        selectionSex();

        // Spinner positions map to stored country names by the order of the countries array; a
        // position outside 0 to 21 keeps the country set by an earlier search.
        int selected = spCountry.getSelectedItemPosition();
        if (selected == 0) {
            country = "Egypt";
        } else if (selected == 1) {
            country = "Algeria";
        } else if (selected == 2) {
            country = "Sudan";
        } else if (selected == 3) {
            country = "Iraq";
        } else if (selected == 4) {
            country = "Morocco";
        } else if (selected == 5) {
            country = "Saudi Arabia";
        } else if (selected == 6) {
            country = "Yemen";
        } else if (selected == 7) {
            country = "Syria";
        } else if (selected == 8) {
            country = "Somalia";
        } else if (selected == 9) {
            country = "Tunisia";
        } else if (selected == 10) {
            country = "UAE";
        } else if (selected == 11) {
            country = "Jordan";
        } else if (selected == 12) {
            country = "Libya";
        } else if (selected == 13) {
            country = "Palestine";
        } else if (selected == 14) {
            country = "Lebanon";
        } else if (selected == 15) {
            country = "Oman";
        } else if (selected == 16) {
            country = "Kuwait";
        } else if (selected == 17) {
            country = "Mauritania";
        } else if (selected == 18) {
            country = "Qatar";
        } else if (selected == 19) {
            country = "Bahrain";
        } else if (selected == 20) {
            country = "Djibouti";
        } else if (selected == 21) {
            country = "Comoros";
        }

        // For example, position 4 with Female and "25-35" queries the node Morocco, Female, 25-35.
        queryFilerUsers(country, age, sex);

    }

    /**
     * Shows every user under the chosen country, sex and age band, with no ordering or limit, then
     * closes the dialog.
     */
    private void queryFilerUsers(String country, String age, String sex) {

        firebaseRecyclerviewFilerUser(method.getDataSearch().child(country).child(sex).child(age));
        alertDialogFilter.dismiss();
    }

    /**
     * Checks the men button; any other state, including neither checked, selects "Female".
     */
    void selectionSex() {

        // Each branch also clears the other radio button so the two never read as both checked.
        if (rbtnMen.isChecked()) {
            sex = "Man";
            rbtnWoman.setChecked(false);
        } else {
            sex = "Female";
            rbtnMen.setChecked(false);
        }
    }

    /**
     * The entries' order must match the position-to-country map in finalClick.
     */
    private void remplirSpinnerCountry() {
        CharSequence[] values = getResources().getTextArray(R.array.countries);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_item, values);
        spCountry.setAdapter(adapter);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Releases both adapters so their queries stop listening once the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        release(usersOnlineRecyclerAdapte);
        release(usersOnlineRecyclerAdapteFilter);
    }

    /** Stops a replaced or destroyed adapter from listening to its query. */
    private static void release(FirebaseRecyclerAdapter<?, ?> adapter) {
        // Both adapter fields start null, so the first bind of each has nothing to release.
        if (adapter != null) {
            adapter.cleanup();
        }
    }

    /**
     * Reads the current user's age, country and sex, then shows up to number users from the
     * matching search node in the second adapter.
     */
    private void loadDefaultUsers(final int number) {


        // A single read, so later changes to the user's age, country or sex apply only on the next
        // load.
        method.getDataUsers().child(idUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                try {
                    String ageUser = user.getAge();
                    String countryUser = user.getCountry();
                    String sexUser = user.getSex();

                    String Age = "";

                    // Ages under 18 share the 18-24 band; for example 30 falls to 25-35 and 52 to
                    // "47-".
                    int age = Integer.parseInt(ageUser);
                    if (age < 18) {
                        Age = "18-24";
                    } else if (age <= 24) {
                        Age = "18-24";
                    } else if (age <= 35) {
                        Age = "25-35";
                    } else if (age <= 46) {
                        Age = "36-46";
                    } else {
                        Age = "47-";
                    }
                    // the opposite sex is searched
                    String sex;
                    if (sexUser.equals("Man")) {
                        sex = "Female";
                    } else
                        sex = "Man";

                    // limitToFirst after orderByChild keeps the number users with the lowest
                    // last_active values.
                    Query dataSearch = method.getDataSearch().child(countryUser).child(sex).child(Age).orderByChild("last_active").limitToFirst(number);

                    firebaseRecyclerviewFilerUser(dataSearch);

                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Called by show-more with the new total limit and the position where the new page starts.
     */
    private void loadMoreDefaultUsers(final int number, final int firstNewPosition) {

        // Same lookup as loadDefaultUsers, but with a larger limit. The result goes to the
        // adapter that scrolls to firstNewPosition once rows arrive.
        method.getDataUsers().child(idUser).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                try {
                    String ageUser = user.getAge();
                    String countryUser = user.getCountry();
                    String sexUser = user.getSex();

                    String Age = "";

                    // A non-numeric age throws here, so the next page is not loaded and the catch
                    // hides the wait text.
                    int age = Integer.parseInt(ageUser);
                    if (age < 18) {
                        Age = "18-24";
                    } else if (age <= 24) {
                        Age = "18-24";
                    } else if (age <= 35) {
                        Age = "25-35";
                    } else if (age <= 46) {
                        Age = "36-46";
                    } else {
                        Age = "47-";
                    }
                    String sex;
                    if (sexUser.equals("Man")) {
                        sex = "Female";
                    } else
                        sex = "Man";

                    // With number 100 this fetches rows 0 to 99, of which the view scrolls to 50
                    // once they arrive.
                    Query dataSearch = method.getDataSearch().child(countryUser).child(sex).child(Age).orderByChild("last_active").limitToFirst(number);

                    firebaseRecyclerviewShowMore(dataSearch, firstNewPosition);

                } catch (Exception e) {
                    // Any failure, such as a missing user or sex field, also ends here and hides
                    // the wait text with no reload.
                    tvWaitload.setVisibility(View.GONE);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }


}
