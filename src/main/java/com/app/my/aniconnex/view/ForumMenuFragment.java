/*
 * Shows a fixed menu of forum categories under a remote banner image. Each tap turns the row
 * position into a where clause on the stored category code. That clause is wrapped in a single
 * SetupFragmentData naming the forum list fragment, stored in ObjectHolder, and ForumActivity is
 * started. The order of mForumCategory and the cases in the click handler must stay in step,
 * because the handler works from the position alone.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.UrlOpener;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

public class ForumMenuFragment extends Fragment {
    /**
     * These names set the display order only; the stored codes differ, e.g. "Chat" at position 2
     * filters on code 6 and "Game" at position 3 on code 1.
     */
    private final String[] mForumCategory = {"All", "Anime", "Chat", "Game", "Music",
            "Manga", "General", "Other", "Issue"};
    private LinearLayoutManager mLayoutManager;
    private ForumCategoryRecyclerViewAdapter mForumCategoryRecyclerViewAdapter;
    private RecyclerView mForumCategoryRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.forum_menu_fragment, container, false);
        mForumCategoryRecyclerView = (RecyclerView) rootView.findViewById(R.id.forum_menu_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mForumCategoryRecyclerView.setLayoutManager(mLayoutManager);
        mForumCategoryRecyclerView.setItemAnimator(new FadeInAnimator());
        ImageView banner = (ImageView) rootView.findViewById(R.id.forum_menu_banner_ads);
        // Loads the banner with no placeholder drawable and caches it for 60000 ms, one minute.
        UrlImageViewHelper.setUrlDrawable(banner, "http://forumapp.example/ads/banner_ads.jpg", null, 60000);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlOpener.openUrl(getActivity(), "http://forumapp.example/ads/redirect.html");
            }
        });
        SetUpForumMenuList();
        return rootView;
    }

    private void SetUpForumMenuList() {
        // Arrays.asList gives a fixed-size view over the array, so the adapter cannot add or
        // remove categories.
        mForumCategoryRecyclerViewAdapter = new ForumCategoryRecyclerViewAdapter(Arrays.asList(mForumCategory));
        mForumCategoryRecyclerView.setAdapter(mForumCategoryRecyclerViewAdapter);
    }

    /**
     * Binds each category name to a card whose click opens the forum filtered to that category.
     */
    private class ForumCategoryRecyclerViewAdapter extends RecyclerView.Adapter<ForumCategoryRecyclerViewAdapter.ForumCategoryViewHolder> {

        List<String> forumCategoryList;

        ForumCategoryRecyclerViewAdapter(List<String> forumCategory) {
            forumCategoryList = forumCategory;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public ForumCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.forum_menu_item, viewGroup, false);
            v.setOnClickListener(new MyOnClickListener());
            return new ForumCategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ForumCategoryViewHolder forumCategoryViewHolder, int position) {
            forumCategoryViewHolder.category.setText(forumCategoryList.get(position));
        }

        @Override
        public int getItemCount() {
            return forumCategoryList.size();
        }

        class MyOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // The clicked card's adapter position, which equals its index in mForumCategory.
                int itemPosition = mForumCategoryRecyclerView.getChildPosition(v);
                String whereClause = "";
                // Maps menu positions to stored category codes
                switch (itemPosition) {
                    // Position 0, "All", leaves the clause empty, so the list fragment adds no
                    // category term and filters only on the blacklist and banned status.
                    case 0:
                        whereClause = "";
                        break;
                    case 1:
                        whereClause = "category = '0'";
                        break;
                    case 2:
                        whereClause = "category = '6'";
                        break;
                    case 3:
                        whereClause = "category = '1'";
                        break;
                    case 4:
                        whereClause = "category = '4'";
                        break;
                    case 5:
                        whereClause = "category = '3'";
                        break;
                    case 6:
                        whereClause = "category = '2'";
                        break;
                    case 7:
                        whereClause = "category = '5'";
                        break;
                    // Position 8, "Issue", and any higher position filter on code 7.
                    default:
                        whereClause = "category = '7'";
                        break;
                }
                // Replaces whatever ObjectHolder held with a list of exactly one entry before the
                // activity starts.
                List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                setupFragmentDataList.add(new SetupFragmentData("Discussion Post", Constants.FORUM_LIST_FRAGMENT_NAME, whereClause, ""));
                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                startActivity(new Intent(getActivity(), ForumActivity.class));
            }

        }

        /**
         * Holds the card and its label, looked up once per inflated row.
         */
        public class ForumCategoryViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView category;


            ForumCategoryViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.forum_menu_card_view);
                category = (TextView) itemView.findViewById(R.id.forum_menu_category);
            }

        }
    }


}
