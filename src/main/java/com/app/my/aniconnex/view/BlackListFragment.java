/*
 * Shows the users stored in the local blacklist as cards and lets one be removed. onCreateView
 * loads the list from DBHelper through SetUpAnimeWatchList into a new adapter, and onResume
 * reloads it from the database. Tapping a card opens an action dialog whose single item leads to a
 * confirmation dialog. Confirming deletes the entry with deleteFriendList and removes that Friend
 * from the adapter's list.
 */
package com.app.my.aniconnex.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Friend;
import com.app.my.aniconnex.utilities.DBHelper;

import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class BlackListFragment extends Fragment {
    private RecyclerView mBlackListRecyclerView;
    private BlacklistRecyclerViewAdapter mBlackListRecyclerViewAdapter;
    private LinearLayoutManager mLayoutManager;
    private DBHelper mDbHelper;
    /**
     * Set only by SetUpAnimeWatchList. After onResume gives the adapter a fresh list, clicks and
     * removals use the adapter's own list, not this field.
     */
    private List<Friend> blackList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.friend_list_fragment, container, false);

        // One helper serves the fragment, also when its view is built again; onDestroy closes it.
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(getActivity());
        }

        mBlackListRecyclerView = (RecyclerView) rootView.findViewById(R.id.friend_list_recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mBlackListRecyclerView.setLayoutManager(mLayoutManager);
        mBlackListRecyclerView.setItemAnimator(new FadeInAnimator());

        // Any exception while loading finishes every activity in the task and ends the process
        // with status 0.
        try {
            SetUpAnimeWatchList();
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

        return rootView;
    }

    /**
     * Reads the blacklist and attaches a new adapter over it. mBlackListRecyclerView must already
     * be found, so this runs after that lookup.
     */
    private void SetUpAnimeWatchList() {
        blackList = mDbHelper.getAllBlackList();

        mBlackListRecyclerViewAdapter = new BlacklistRecyclerViewAdapter(blackList);
        mBlackListRecyclerView.setAdapter(mBlackListRecyclerViewAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            mBlackListRecyclerViewAdapter.replaceList(mDbHelper.getAllBlackList());
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /**
     * Keeps a reference to the list it is given. removeItem and replaceList change what shows and
     * redraw every row through notifyDataSetChanged.
     */
    private class BlacklistRecyclerViewAdapter extends RecyclerView.Adapter<BlacklistRecyclerViewAdapter.BlacklistViewHolder> {
        List<Friend> blackList;

        BlacklistRecyclerViewAdapter(List<Friend> blackListUsers) {
            blackList = blackListUsers;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public BlacklistViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.black_list_item, viewGroup, false);
            v.setOnClickListener(new MyOnClickListener());

            return new BlacklistViewHolder(v);
        }

        @Override
        public void onBindViewHolder(BlacklistViewHolder blacklistViewHolder, int position) {
            blacklistViewHolder.blockedUserName.setText(blackList.get(position).getUsername());
        }

        @Override
        public int getItemCount() {
            return blackList.size();
        }

        public void removeItem(Friend blockedUser) {
            // List.remove(Object) drops the first element equal to the given Friend. The Friend
            // passed in was read from this same list on click, so it is found unless the list was
            // replaced in between.
            blackList.remove(blockedUser);
            notifyDataSetChanged();
        }

        public void replaceList(List<Friend> blockedUsers) {
            blackList = blockedUsers;
            notifyDataSetChanged();
        }

        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // The row is looked up from the clicked view at click time, because holders are
                // recycled.
                int itemPosition = mBlackListRecyclerView.getChildPosition(v);
                listAlertBuilder(blackList.get(itemPosition));
            }
        }

        public class BlacklistViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView blockedUserName;

            BlacklistViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.black_list_card_view);
                blockedUserName = (TextView) itemView.findViewById(R.id.black_list_view_username);
            }
        }
    }

    /**
     * Two-step removal: an action list, then a confirmation. The database row is deleted by id
     * before the card is removed, both dialogs are dismissed, and a toast names the user.
     */
    private void listAlertBuilder(final Friend blockedUser) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this.getActivity());
        builderSingle.setTitle("Action");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
        // The item listener ignores which, since this is the only item.
        arrayAdapter.add("Remove from blacklist");
        builderSingle.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Remove Block List")
                        .setContentText("Are you sure removing this user from your block list?")
                        .setConfirmText("Yes")
                        .setCancelText("No")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Deletes by the Friend's id through deleteFriendList, then
                                // updates the adapter so the list shows the change without a
                                // reload.
                                mDbHelper.deleteFriendList(blockedUser.getId());
                                mBlackListRecyclerViewAdapter.removeItem(blockedUser);
                                sDialog.dismiss();
                                dialog.dismiss();
                                Constants.showToast(getActivity(), blockedUser.getUsername() + " has been removed from block list");
                            }
                        })
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
        });
        builderSingle.show();
    }
}
