/*
 * Shows the friends stored in the local database as a scrolling list of cards and offers actions
 * for each one. onCreateView opens a DBHelper, builds the RecyclerView and loads all friends into
 * the adapter. onResume reloads the list from the database, and onDestroy closes the helper.
 * Tapping a card finds its position and opens an action dialog: it either puts a SetupFragmentData
 * query in ObjectHolder and starts SingleActivity, starts MailActivity for a new mail, or, after
 * confirmation, deletes the friend from both the database and the adapter. ObjectHolder carries
 * the shared state handed from this screen to the activities it opens.
 */
package com.app.my.aniconnex.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Friend;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.DBHelper;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class FriendListFragment extends Fragment {

    /**
     * Used for reads in onCreateView and onResume and for the delete in the removal confirm
     * handler.
     */
    private DBHelper mDbHelper;
    private RecyclerView mFriendRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private FriendRecyclerViewAdapter mFriendRecyclerViewAdapter;
    /**
     * Holds the list first loaded; the adapter keeps its own reference, which replaceList swaps,
     * so after onResume this field can point to an older list.
     */
    private List<Friend> friendList;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.friend_list_fragment, container, false);

        //database helper
        // One helper serves the fragment, also when its view is built again; onDestroy closes it.
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(getActivity());
        }

        //recycler view
        mFriendRecyclerView = (RecyclerView) rootView.findViewById(R.id.friend_list_recycler_view);

        //linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());

        mFriendRecyclerView.setLayoutManager(mLayoutManager);
        mFriendRecyclerView.setItemAnimator(new FadeInAnimator());

        //fetching data from database and setting up recycler view
        try {
            // On any failure while reading friends or setting the adapter, finishAffinity closes
            // this task's activities and System.exit ends the process.
            SetUpAnimeWatchList();
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

        return rootView;
    }

    private void SetUpAnimeWatchList() {

        // The same list object becomes the adapter's backing list, so removeItem edits it in
        // place.
        friendList = mDbHelper.getAllFriendList();

        mFriendRecyclerViewAdapter = new FriendRecyclerViewAdapter(friendList);
        mFriendRecyclerView.setAdapter(mFriendRecyclerViewAdapter);
    }

    @Override
    public void onResume() {

        super.onResume();
        try {
            // onResume also runs after onCreateView on first display, so the list is read twice at
            // start; later it picks up friends added or removed while this screen was hidden.
            // Failures end the process as in onCreateView.
            mFriendRecyclerViewAdapter.replaceList(mDbHelper.getAllFriendList());
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {

        // Closed before super.onDestroy; the helper must not be used after this point.
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /**
     * Binds Friend entries to friend_item cards; each change to its list, through replaceList or
     * removeItem, calls notifyDataSetChanged so every visible row is bound again.
     */
    private class FriendRecyclerViewAdapter extends RecyclerView.Adapter<FriendRecyclerViewAdapter.FriendViewHolder> {

        List<Friend> friendList;

        FriendRecyclerViewAdapter(List<Friend> Anime) {

            this.friendList = Anime;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {

            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public FriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            // Each created row view gets its own MyOnClickListener, which works out the position
            // at click time, so a recycled view reports the friend currently bound to it.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.friend_item, viewGroup, false);
            v.setOnClickListener(new MyOnClickListener());
            return new FriendViewHolder(v);
        }

        @Override
        public void onBindViewHolder(FriendViewHolder friendViewHolder, int i) {

            friendViewHolder.friendName.setText(friendList.get(i).getUsername());
            // getCreated() is shown as it is after the "Added on " prefix, with no date formatting
            // here.
            friendViewHolder.friendCreatedDate.setText("Added on " + friendList.get(i).getCreated());

            //Image resizing for ImageView
            friendViewHolder.friendProfile.setAdjustViewBounds(true);

            //showing image, falling back to a default picture
            String url;
            // Compares against the text "null" ignoring case, so "NULL" also matches and a fixed
            // default picture is loaded; getUrl() must not return a Java null, as equalsIgnoreCase
            // is called on it.
            if (friendList.get(i).getUrl().equalsIgnoreCase("null")) {
                url = "http://media.example/img/default.jpg";
            } else {
                url = friendList.get(i).getUrl();
            }
            UrlImageViewHelper.setUrlDrawable(friendViewHolder.friendProfile, url);

        }

        @Override
        public int getItemCount() {

            return friendList.size();
        }

        public void removeItem(Friend friend) {

            // remove(Object) drops the first element equal to friend; the Friend passed in was
            // taken from this list by the click handler, so the tapped entry matches.
            friendList.remove(friend);
            notifyDataSetChanged();
        }

        public void replaceList(List<Friend> friend) {

            // Keeps the caller's list itself rather than a copy, so later removals change that
            // list.
            friendList = friend;
            notifyDataSetChanged();
        }

        public class FriendViewHolder extends RecyclerView.ViewHolder {

            CardView cv;
            ImageView friendProfile;
            TextView friendName;
            TextView friendCreatedDate;

            FriendViewHolder(View itemView) {

                super(itemView);

                cv = (CardView) itemView.findViewById(R.id.friend_list_card_view);
                friendProfile = (ImageView) itemView.findViewById(R.id.friend_list_view_profile_image);
                friendName = (TextView) itemView.findViewById(R.id.friend_list_view_username);
                friendCreatedDate = (TextView) itemView.findViewById(R.id.friend_list_view_created);

            }
        }

        //        Implementing on click listener
        class MyOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {

                // Turns the tapped row view into its adapter position, which indexes the adapter's
                // current list.
                int itemPosition = mFriendRecyclerView.getChildPosition(v);
                listAlertBuilder(friendList.get(itemPosition));

            }
        }

    }

    /**
     * Builds a four-item action dialog for one friend; the index of the tapped item selects the
     * action in the handler below.
     */
    private void listAlertBuilder(final Friend friend) {

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Action");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
        arrayAdapter.add("View Profile");
        arrayAdapter.add("View Inbox");
        arrayAdapter.add("Send Mail");
        arrayAdapter.add("Remove Friend");

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {

                // which follows the order the items were added: 0 profile, 1 inbox, 2 send mail,
                // and any other value means removal.
                if (which == 0) {

                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    // Builds an objectId filter for the user list screen; single quotes in the id
                    // are doubled, so an id a'b ends up as 'a''b' inside the quoted literal.
                    // String.valueOf turns the id into text whatever its type.
                    setupFragmentDataList.add(new SetupFragmentData("Search Result", Constants.USER_LIST_FRAGMENT_NAME, "objectId = '" + String.valueOf(friend.getId()).replace("'", "''") + "'", "username"));

                    // The setup list goes through the ObjectHolder singleton, not the Intent, and
                    // is stored before the activity is started.
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));

                } else if (which == 1) {

                    // Inbox and send mail both need a user in ObjectHolder; without one only a
                    // toast is shown and nothing starts.
                    if (ObjectHolder.getInstance().getUser() != null) {

                        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                        // The sender filter doubles single quotes in the same way as the profile
                        // filter.
                        setupFragmentDataList.add(new SetupFragmentData("Inbox", Constants.MAIL_LIST_FRAGMENT_NAME, "sender = '" + String.valueOf(friend.getUsername()).replace("'", "''") + "'", ""));

                        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                        startActivity(new Intent(getActivity(), SingleActivity.class));

                    } else {
                        Constants.showToast(getActivity(), "You have to login first in order to perform this action");
                    }

                } else if (which == 2) {

                    if (ObjectHolder.getInstance().getUser() != null) {

                        // The recipient name travels through ObjectHolder; the Intent carries only
                        // the "Fragment" extra with the value "SendFriendMail".
                        ObjectHolder.getInstance().setFriendName(friend.getUsername());
                        Intent i = new Intent(getActivity(), MailActivity.class);
                        i.putExtra("Fragment", "SendFriendMail");
                        startActivity(i);

                    } else {
                        Constants.showToast(getActivity(), "You have to login first in order to perform this action");
                    }

                } else {
                    // Removal asks for a second confirmation; only its confirm button touches the
                    // database.
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Removing Friend?")
                            .setContentText("Are you sure removing this user from your friend list?")
                            .setConfirmText("Yes")
                            .setCancelText("No")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    // The database row is deleted first, then the same object is
                                    // dropped from the adapter's list, so the screen matches the
                                    // stored list without a reload; both dialogs are dismissed
                                    // afterwards.
                                    mDbHelper.deleteFriendList(friend.getId());
                                    mFriendRecyclerViewAdapter.removeItem(friend);
                                    sDialog.dismiss();
                                    dialog.dismiss();
                                    Constants.showToast(getActivity(), friend.getUsername() + " has been removed from friend list");

                                }
                            })
                            .showCancelButton(true)
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                @Override
                                public void onClick(SweetAlertDialog sDialog) {

                                    // Cancelling leaves the friend in both the database and the
                                    // list.
                                    sDialog.cancel();
                                }
                            })

                            .show();
                }

            }
        });
        builderSingle.show();
    }

}
