/*
 * Shows a paged list of users fetched from Backendless, filtered by a where clause taken from the
 * fragment arguments and sorted by username. onCreate reads the clause, and onCreateView starts
 * the spinner and calls SetUpUserList for the first page. The success callback for that page
 * installs the adapter and a scroll listener, which calls loadNextList when the user reaches the
 * bottom of a full page. mUserList is the same list object the adapter reads, so pages appended to
 * it appear after notifyDataSetChanged. Tapping a row stores the chosen user and the tab setup in
 * ObjectHolder, then starts TabActivity.
 */
package com.app.my.aniconnex.view;

import android.content.Context;
import android.content.Intent;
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
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.model.User;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends Fragment {

	/**
	 * Set by the first query's response and handed to the adapter as the same object, so later
	 * pages added with addAll show up in the list without a new adapter.
	 */
	private List<BackendlessUser> mUserList;
	private ListView mUserListView;
	private UserListViewAdapter mUserListViewAdapter;
	
	private RotateLoading mProgressbar;
	
	private static final int PAGE_SIZE = 10;
	/**
	 * Offset of the last page requested; with PAGE_SIZE 10 it moves 0, 10, 20 as pages load, and
	 * drops back by 10 when a request fails.
	 */
	private int mOffset = 0;
	/**
	 * Keeps a second page request from starting while one is pending. It is set before
	 * loadNextList and cleared when a non-empty page arrives or the request fails. After an empty
	 * page it stays true, so no further loads start.
	 */
	private boolean mLoading = false;
	
	private String mSortBy = "username";
	private String mWhereClause;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getArguments();
		// With no arguments or no stored clause, mWhereClause ends up as an empty string, never
		// null.
		StringBuilder whereClause = new StringBuilder();
		if (extras != null) {
			whereClause.append(extras.getString(Constants.WHERE_CLAUSE_KEY, ""));
		}
		
		mWhereClause = whereClause.toString();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.user_list_fragment, container, false);
		
		mProgressbar = (RotateLoading) rootView.findViewById(R.id.user_list_view_progress_bar);
		mProgressbar.start();
		
		mUserListView = (ListView) rootView.findViewById(R.id.user_list_view);
		mUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped user must be stored in the shared holder before TabActivity starts,
				// because the profile and collection tabs read it from there.
				ObjectHolder.getInstance().setSearchUser(mUserList.get(position));
				
				// This list tells TabActivity which tabs to build: a profile tab and an anime
				// collection tab.
				List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
				setupFragmentDataList.add(new SetupFragmentData("User Profile", Constants.DISPLAY_USER_FRAGMENT_NAME, "", ""));
				setupFragmentDataList.add(new SetupFragmentData("Anime Collection", Constants.ANIME_LIST_FRAGMENT_NAME, "", false, true));
				ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
				
				startActivity(new Intent(getActivity(), TabActivity.class)
							.putExtra(
									Constants.Tab_TITLE_KEY, 
									mUserList.get(position).getProperty(User.USER_USERNAME_KEY).toString()
								)
				);
			}
			
		});
		
		SetUpUserList();
		
		return rootView;
	}
	
	private void SetUpUserList(){
		// The query carries the page size, the current offset (0 on the first call), the sort
		// field and the where clause.
		BackendlessDataQuery dataQuery = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

		Backendless.Persistence.of( BackendlessUser.class ).find(dataQuery, new AsyncCallback<BackendlessCollection<BackendlessUser>>(){

			@Override
			public void handleResponse(BackendlessCollection<BackendlessUser> foundUsers) {
				mProgressbar.stop();
				
				// The first page replaces any earlier list and adapter, so calling this again
				// restarts paging from mOffset.
				mUserList = foundUsers.getCurrentPage();
				mUserListViewAdapter = new UserListViewAdapter(getActivity(), mUserList);
				mUserListView.setAdapter(mUserListViewAdapter);
				// The listener is attached only after the adapter is set, so getAdapter() inside
				// onScroll is never null.
				mUserListView.setOnScrollListener( new AbsListView.OnScrollListener(){


				    @Override
				    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				    {
				    	
				        // A load starts only when four things hold. The adapter count must equal
				        // mOffset + PAGE_SIZE, meaning the last page was full; for example, at
				        // offset 10 the count must be 20. The last row must be visible, its bottom
				        // must be inside the list, and no load may be running. A short final page
				        // leaves the count below that target, so loading stops.
				        if( mUserListView.getAdapter().getCount() == mOffset + PAGE_SIZE && 
				        		mUserListView.getLastVisiblePosition() == mUserListView.getAdapter().getCount() - 1 && 
				        		mUserListView.getChildAt( mUserListView.getChildCount() -1).getBottom() <= mUserListView.getHeight() && 
				        		mLoading == false )
				        {
				        	mProgressbar.start();
				        	mLoading = true;
				            loadNextList();
				        }
				        
				    }


				    @Override
				    public void onScrollStateChanged(AbsListView view, int scrollState){} });
			}

			@Override
			public void handleFault(BackendlessFault fault) {
				mProgressbar.stop();
				
				String errorMessage = fault.getMessage();
				// The toast is skipped when the fault has no message.
				if (errorMessage != null) {
					Constants.showToast(getActivity(), errorMessage);
				}
				
			}
			
		});
	}
	
	private void loadNextList() {
        // The offset is raised before the query so the request asks for the next page; handleFault
        // rolls it back.
        mOffset += PAGE_SIZE;
        BackendlessDataQuery backendlessDataQuery = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

		Backendless.Persistence.of( BackendlessUser.class ).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<BackendlessUser>>(){

			@Override
			public void handleResponse(BackendlessCollection<BackendlessUser> foundUsers) {
				mProgressbar.stop();
				
				// An empty or null page leaves the list as it was and keeps mLoading true.
				if (foundUsers != null) {
					if (foundUsers.getCurrentPage().size() > 0) {
						mUserList.addAll(foundUsers.getCurrentPage());
						
						//Notify the data set that data has changed
			        	mUserListViewAdapter.notifyDataSetChanged();
						
						mLoading = false;
					}
				}
			}

			@Override
			public void handleFault(BackendlessFault fault) {
				mProgressbar.stop();
				
				Constants.showToast(getActivity(), fault.getMessage());
				
				//Subtract from the offset the amount before the exception occurred
				//This is because with exception, mOffset will still be incremented
				mOffset = mOffset - PAGE_SIZE;
				mLoading = false;
			}
			
		});
    }
	
	/**
	 * Reads the fragment's shared user list directly and builds one row per user, with a profile
	 * picture and a username.
	 */
	private class UserListViewAdapter extends BaseAdapter {
		
		private Context mContext;
		private List<BackendlessUser> mUserList;

		public UserListViewAdapter(Context context, List<BackendlessUser> userList) {
			mContext = context;
			mUserList = userList;
		}
		@Override
		public int getCount() {
			return mUserList.size();
		}

		@Override
		public BackendlessUser getItem(int position) {
			return mUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler looks rows up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are reused, so every field below must be set on each call, or a reused
			// row would keep the previous user's data.
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.user_item, null);
			}
			
			ImageView profileImage = (ImageView) view.findViewById(R.id.user_list_view_profile_image);
			TextView username = (TextView) view.findViewById(R.id.user_list_view_username);
			
			// A profile URL equal to User.DEFAULT_STRING_VALUE means no picture, so the
			// placeholder drawable is set. Otherwise the image is loaded from the URL. Either way
			// the ImageView is overwritten, which matters for recycled rows.
			if(!mUserList.get(position).getProperty(User.USER_PROFILE_URL_KEY).toString().equals(User.DEFAULT_STRING_VALUE))
				UrlImageViewHelper.setUrlDrawable(profileImage, mUserList.get(position).getProperty(User.USER_PROFILE_URL_KEY).toString());
			else
				UrlImageViewHelper.setUrlDrawable(profileImage, null, R.drawable.no_profile_image);
			
			username.setText(mUserList.get(position).getProperty(User.USER_USERNAME_KEY).toString());
			
			return view;
		}
		
	}

}
