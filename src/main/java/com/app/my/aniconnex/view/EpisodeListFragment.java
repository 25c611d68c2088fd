/*
 * Loads the episodes of ObjectHolder's current anime from Backendless in pages of 100, newest
 * episode first, and lists them. The next page is fetched when the user scrolls to the end of a
 * full page. The fragment and its adapter share one List object, so pages appended to it in
 * loadNextList show up after notifyDataSetChanged. mOffset and mLoading are shared between the
 * scroll listener and the request callbacks so that only one next-page request is in flight at a
 * time. Tapping a row puts that episode and a one-entry SetupFragmentData list into ObjectHolder,
 * then opens SingleActivity. Episodes whose object id DBHelper already stores are drawn in grey.
 */
package com.app.my.aniconnex.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Episode;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.DBHelper;
import com.app.my.aniconnex.utilities.UrlOpener;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.victor.loading.rotate.RotateLoading;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EpisodeListFragment extends Fragment
{
  private String mWhereClause;
  /**
   * Offset of the most recently requested page: 0, 100, 200 and so on.
   */
  private int mOffset = 0;
  private static final int PAGE_SIZE = 100;
  /**
   * True while a next-page request is pending. It keeps onScroll, which fires many times while
   * scrolling, from starting duplicate requests.
   */
  private boolean mLoading = false;

  private RotateLoading mProgressbar;
  private ListView mEpisodeListView;
  private List<Episode> mEpisodeList;
  /**
   * Object ids read once in onCreate. The list is not refreshed while the fragment lives, so rows
   * keep the colour this snapshot gives them.
   */
  private List<String> mDatabaseEpisodeList;
  private EpisodeListViewAdapter mEpisodeListViewAdapter;
  /**
   * Sort order passed to the query: by the episode column, descending.
   */
  private String mSortBy = "episode DESC";
  private DBHelper mDbHelper;

  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    final Bundle bundle = this.getArguments();
    if (bundle != null)
    {
      this.mWhereClause = bundle.getString(Constants.WHERE_CLAUSE_KEY, "");
    }

    // The filter limits the query to episodes of the current anime; for an anime whose object id
    // is X the clause reads anime = 'X'.
    String s = "anime = '"
        + ObjectHolder.getInstance().getAnime().getObjectId()
        + "'";
    this.mWhereClause = "" + s;

    mDbHelper = new DBHelper(getActivity());
    mDatabaseEpisodeList = mDbHelper.getAllEpisode();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    final View rootView = inflater.inflate(R.layout.episode_list_fragment, container, false);

    mProgressbar = (RotateLoading) rootView.findViewById(R.id.episode_list_progress_bar);
    // The spinner keeps running until the first page's callback stops it, on success or on fault.
    mProgressbar.start();

    mEpisodeListView = (ListView) rootView.findViewById(R.id.episode_list_view);
    mEpisodeListView.setOnItemClickListener(new ListView.OnItemClickListener()
    {

      @Override public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
      {
        // The position indexes mEpisodeList, the same object the adapter reads, so it also covers
        // rows from later pages.
        ObjectHolder.getInstance().setEpisode(mEpisodeList.get(position));
        List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();

        // A single entry naming the display-episode fragment, with the episode's label as its
        // first argument.
        setupFragmentDataList.add(new SetupFragmentData(mEpisodeList.get(position).getEpisode(),
            Constants.DISPLAY_EPISODE_FRAGMENT_NAME, "", ""));

        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
        startActivity(new Intent(getActivity(), SingleActivity.class));
      }
    });

    ImageView banner = (ImageView) rootView.findViewById(R.id.episode_banner_ads);
    // A banner image cached for 60000 ms, which is one minute.
    UrlImageViewHelper.setUrlDrawable(banner, "http://anime-app.example/ads/banner_ads.jpg"
        , null, 60000L);
    banner.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View v)
      {
        UrlOpener.openUrl(getActivity(), "http://anime-app.example/ads/redirect.html");
      }
    });

    SetUpEpisodeList();
    return rootView;
  }

  /**
   * Fetches the first page and builds a fresh adapter around it. The scroll listener is installed
   * only after setAdapter, so onScroll never sees a null adapter.
   */
  private void SetUpEpisodeList()
  {
    // The first page uses mOffset 0, also when the view is built again after later pages were
    // loaded. Later pages go through loadNextList.
    mOffset = 0;
    mLoading = false;
    BackendlessDataQuery dataQuery =
        Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

    Backendless.Persistence.of(Episode.class)
        .find(dataQuery, new AsyncCallback<BackendlessCollection<Episode>>()
        {
          @Override public void handleResponse(BackendlessCollection<Episode> foundEpisodes)
          {
            mProgressbar.stop();
            // This page's list becomes the shared list that later pages are appended to.
            mEpisodeList = foundEpisodes.getCurrentPage();
            mEpisodeListViewAdapter = new EpisodeListViewAdapter(getActivity(), mEpisodeList);
            mEpisodeListView.setAdapter(mEpisodeListViewAdapter);

            mEpisodeListView.setOnScrollListener(new AbsListView.OnScrollListener()
            {
              // Worked example: after the first page, the count is 100, which equals 0 + 100. Once
              // the last row's bottom is within the list height, loadNextList raises mOffset to
              // 100. If that page returns 100 rows, the count 200 equals 100 + 100 and a third
              // page can load. If it returns 40, the count 140 never equals 200, so no further
              // requests start.
              @Override
              public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                  int totalItemCount)
              {
                // load the next page once the last item of a full page is fully visible
                if (mEpisodeListView.getAdapter().getCount() == mOffset + PAGE_SIZE
                    && mEpisodeListView.getLastVisiblePosition()
                    == mEpisodeListView.getAdapter().getCount() - 1 && mEpisodeListView.getChildAt(
                    mEpisodeListView.getChildCount() - 1).getBottom() <= mEpisodeListView.getHeight()
                    && !mLoading)
                {
                  mProgressbar.start();
                  mLoading = true;
                  loadNextList();
                }
              }

              @Override public void onScrollStateChanged(AbsListView view, int scrollState)
              {
              }
            });
          }

          @Override public void handleFault(BackendlessFault fault)
          {
            // A fault whose message is null stops the spinner without any toast.
            mProgressbar.stop();
            String message = fault.getMessage();
            if (message != null)
            {
              Constants.showToast(getActivity(), message);
            }
          }
        });
  }

  private void loadNextList()
  {
    // The offset is advanced before the request. handleFault moves it back, so the next scroll
    // retries the same page.
    mOffset += PAGE_SIZE;
    BackendlessDataQuery dataQuery =
        Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

    Backendless.Persistence.of(Episode.class)
        .find(dataQuery, new AsyncCallback<BackendlessCollection<Episode>>()
        {
          @Override public void handleResponse(BackendlessCollection<Episode> foundEpisodes)
          {
            mProgressbar.stop();
            // A null or empty page stops the spinner but leaves mLoading true, so the scroll
            // listener starts no more requests.
            if (foundEpisodes != null && foundEpisodes.getCurrentPage().size() > 0)
            {
              // The rows are appended to the list the adapter holds, so notifying it is enough and
              // no new adapter is needed.
              mEpisodeList.addAll(foundEpisodes.getCurrentPage());
              mEpisodeListViewAdapter.notifyDataSetChanged();
              mLoading = false;
            }
          }

          @Override public void handleFault(BackendlessFault fault)
          {
            mProgressbar.stop();
            Constants.showToast(getActivity(), fault.getMessage());
            mOffset -= PAGE_SIZE;
            // Clearing the flag after the rollback lets scrolling request the failed page again.
            mLoading = false;
          }
        });
  }

  /**
   * Reads rows from the list passed in, which is the fragment's own list object, so appended pages
   * are visible here.
   */
  private class EpisodeListViewAdapter extends BaseAdapter
  {
    public EpisodeListViewAdapter(Context context, List<Episode> episodeList)
    {
      mContext = context;
      mEpisodeList = episodeList;
    }

    @Override public int getCount()
    {
      return mEpisodeList.size();
    }

    @Override public Episode getItem(int position)
    {
      return mEpisodeList.get(position);
    }

    @Override public long getItemId(int position)
    {
      // Every row reports id 0. The click listener works from the position instead.
      return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent)
    {
      // A new row is inflated only when no recycled view is offered. Its child views are looked up
      // once and cached in a Holder tag.
      if (convertView == null)
      {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.episode_item, parent
            , false);

        TextView episode = (TextView) convertView.findViewById(R.id.episode);
        TextView date = (TextView) convertView.findViewById(R.id.episode_date);
        ImageView episodeEngLabel = (ImageView) convertView.findViewById(R.id.episode_eng_label);
        ImageView episodeDubLabel = (ImageView) convertView.findViewById(R.id.episode_dub_label);
        ImageView episodeChnLabel = (ImageView) convertView.findViewById(R.id.episode_chn_label);
        ImageView episodeRawLabel = (ImageView) convertView.findViewById(R.id.episode_raw_label);

        convertView.setTag(
            new Holder(episodeEngLabel, episodeDubLabel, episodeChnLabel, episodeRawLabel,
                episode, date));
      }

      Holder h = (Holder) convertView.getTag();

      h.episode.setText(mEpisodeList.get(position).getEpisode());
      // The creation date is shown as year-month-day; a new formatter is built for each row.
      h.date.setText(
          new SimpleDateFormat("yyyy-MM-dd").format(mEpisodeList.get(position).getCreated()));

      // A source field holding the text "null", in any letter case, hides that label. VISIBLE is
      // set explicitly because a recycled row may have had the label hidden for another episode.
      if (mEpisodeList.get(position).getEnglishSubtitleFrom().equalsIgnoreCase("null"))
      {
        h.episodeEngLabel.setVisibility(View.GONE);
      }
      else
      {
        h.episodeEngLabel.setVisibility(View.VISIBLE);
      }

      if (mEpisodeList.get(position).getChineseSubtitleFrom().equalsIgnoreCase("null"))
      {
        h.episodeChnLabel.setVisibility(View.GONE);
      }
      else
      {
        h.episodeChnLabel.setVisibility(View.VISIBLE);
      }

      if (mEpisodeList.get(position).getEnglishDubFrom().equalsIgnoreCase("null"))
      {
        h.episodeDubLabel.setVisibility(View.GONE);
      }
      else
      {
        h.episodeDubLabel.setVisibility(View.VISIBLE);
      }

      if (mEpisodeList.get(position).getRawFrom().equalsIgnoreCase("null"))
      {
        h.episodeRawLabel.setVisibility(View.GONE);
      }
      else
      {
        h.episodeRawLabel.setVisibility(View.VISIBLE);
      }

      // episodes already stored locally are shown greyed out
      if (mDatabaseEpisodeList.contains(mEpisodeList.get(position).getObjectId()))
      {
        h.episode.setTextColor(Color.GRAY);
      }
      else
      {
        // Black is set explicitly so that a recycled row that was grey does not stay grey for an
        // episode not stored locally.
        h.episode.setTextColor(Color.BLACK);
      }

      return convertView;
    }

    private Context mContext;
    private List<Episode> mEpisodeList;
  }

  /**
   * Caches one row's child views so getView does not call findViewById for recycled rows.
   */
  private class Holder
  {
    private Holder(ImageView episodeEngLabel, ImageView episodeDubLabel,
        ImageView episodeChnLabel, ImageView episodeRawLabel, TextView episode, TextView date)
    {
      this.episodeEngLabel = episodeEngLabel;
      this.episodeDubLabel = episodeDubLabel;
      this.episodeChnLabel = episodeChnLabel;
      this.episodeRawLabel = episodeRawLabel;
      this.episode = episode;
      this.date = date;
    }

    public final TextView episode, date;
    public final ImageView episodeEngLabel, episodeDubLabel, episodeChnLabel, episodeRawLabel;
  }
}
