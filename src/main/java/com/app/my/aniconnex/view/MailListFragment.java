/*
 * Shows the signed-in user's received mails from Backendless one page at a time, leaving out
 * senders on the local block list and mails the receiver has hidden. onCreate builds one where
 * clause from the fragment arguments, the block list and the current user. onCreateView loads the
 * first page, and the scroll listener calls loadNextList when a full last page has been scrolled
 * to its end. Tapping a row stores it in the static mMail and opens MailActivity. The delete icon
 * asks for confirmation, saves the mail with receiverDisplay false, then removes it from the
 * shared list.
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.Friend;
import com.app.my.aniconnex.model.Mail;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.app.my.aniconnex.utilities.DBHelper;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.victor.loading.rotate.RotateLoading;

import java.text.SimpleDateFormat;
import java.util.List;

public class MailListFragment extends Fragment {
	/**
	 * Rows per request, and also the count the scroll check compares against to tell whether the
	 * last page came back full.
	 */
	private static final int PAGE_SIZE = 50;
	/**
	 * Index of the first row of the page requested last. loadNextList raises it, a failed page
	 * load lowers it again, and each deletion lowers it by one.
	 */
	private int mOffset = 0;

	private String mWhereClause;
	private String mSortBy = "created DESC";
	private ListView mMailListView;
	private mailListViewAdapter mMailListViewAdapter;
	/**
	 * Static and public, and the same list object the adapter reads, so addAll and remove on it
	 * show up after notifyDataSetChanged. Each first-page load replaces it.
	 */
	public static List<Mail> mMailList;
	private RotateLoading mProgressBar;
	/**
	 * Set before loadNextList runs so repeated onScroll calls send no duplicate requests. It is
	 * cleared when a page with rows arrives or when the request fails.
	 */
	private boolean mLoading = false;

	/**
	 * The mail tapped last, set just before MailActivity starts.
	 */
	public static Mail mMail;
	private List<Friend> blackList;
	private boolean mUpdating = false;
	private DBHelper mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDbHelper = new DBHelper(getActivity());
		// The block list is read once here, so the clause reflects the list as it was when the
		// fragment was created.
		blackList = mDbHelper.getAllBlackList();

		Bundle bundle = this.getArguments();
		// Each piece ends with " AND " so the receiver conditions close the clause. For example,
		// an argument clause X and one blocked name a'b give "X AND sender != 'a''b' AND receiver
		// = '...' AND receiverDisplay = True".
		StringBuilder sb = new StringBuilder();
		if (bundle != null) {
			// A missing or empty argument clause adds nothing, so the clause never starts with
			// AND.
			if (!bundle.getString(Constants.WHERE_CLAUSE_KEY, "").isEmpty()) {
				sb.append(bundle.getString(Constants.WHERE_CLAUSE_KEY, ""));
				sb.append(" AND ");
			}
			if (!bundle.getString(Constants.SORT_BY, "").isEmpty())
				mSortBy = bundle.getString(Constants.SORT_BY, "");
		}

		for (Friend blockedUser : blackList) {
			String blockUsername = blockedUser.getUsername();
			// Escape single quotes for the where clause
			if (blockUsername.contains("'")) {
				blockUsername = blockUsername.replace("'", "''");
			}
			sb.append("sender != '" + blockUsername + "'");
			sb.append(" AND ");
		}
		// The user name gets its quotes doubled like the blocked names. The property must be
		// non-null or toString throws.
		sb.append("receiver = '"
				+ ObjectHolder.getInstance().getUser()
						.getProperty(User.USER_USERNAME_KEY).toString().replace("'", "''") + "'");
		sb.append(" AND ");
		// Hides mails the receiver deleted, because the delete button saves them with
		// receiverDisplay false.
		sb.append("receiverDisplay = True");
		mWhereClause = sb.toString();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is null until the first page arrives. Once it exists, this refresh shows any
		// changes made to the shared list while the fragment was paused.
		if (mMailListViewAdapter != null)
			mMailListViewAdapter.notifyDataSetChanged();
	}

	public void onDestroy() {
		// Closes the helper opened in onCreate before the fragment is torn down.
		mDbHelper.closeDB();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mail_list_fragment, container,
				false);
		mProgressBar = (RotateLoading) rootView
				.findViewById(R.id.mail_list_view_progress_bar);
		// The spinner keeps running until a first-page callback stops it.
		mProgressBar.start();
		mMailListView = (ListView) rootView.findViewById(R.id.mail_list_view);
		mMailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position indexes mMailList directly, because the adapter shows that same
				// list.
				mMail = mMailList.get(position);
				Intent i = new Intent(getActivity(), MailActivity.class);
				i.putExtra("Fragment", Constants.MAIL_LIST_FRAGMENT_NAME);
				startActivity(i);
			}
		});

		// Runs on every view creation, so page one is fetched again each time.
		setUpMail();
		return rootView;
	}

	private void setUpMail() {
		// The first page starts at offset 0, also when the view is created again after later
		// pages were loaded.
		mOffset = 0;
		BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE,
				mOffset, mSortBy, mWhereClause);

		Backendless.Persistence.of(Mail.class).find(query,
				new AsyncCallback<BackendlessCollection<Mail>>() {

					@Override
					public void handleResponse(
							BackendlessCollection<Mail> foundMails) {
						mProgressBar.stop();
						// Replaces the shared list with the new page, and a new adapter wraps it.
						mMailList = foundMails.getCurrentPage();
						mMailListViewAdapter = new mailListViewAdapter(
								getActivity(), mMailList);
						mMailListView.setAdapter(mMailListViewAdapter);
						// The scroll listener is set only after the first page succeeds, so a
						// failed first load never triggers paging.
						mMailListView
								.setOnScrollListener(new AbsListView.OnScrollListener() {
									public void onScrollStateChanged(
											AbsListView view, int scrollState) {
									}

									@Override
									public void onScroll(AbsListView view,
											int firstVisibleItem,
											int visibleItemCount,
											int totalItemCount) {
										// Asks for the next page only when the list holds exactly
										// mOffset + PAGE_SIZE mails, so the last page came back
										// full, and the last row is fully on screen. For example,
										// 50 mails at offset 0 loads offset 50, but 37 mails never
										// triggers a load. A deleted row steps mOffset back by
										// one, and a list emptied that way has no row to measure.
										if (((mMailListView.getAdapter()
												.getCount()) == (mOffset + PAGE_SIZE))
												&& mMailListView.getChildCount() > 0
												&& (mMailListView
														.getLastVisiblePosition() == mMailListView
														.getAdapter().getCount() - 1)
												&& (mMailListView
														.getChildAt(mMailListView
																.getChildCount() - 1)
														.getBottom() <= (mMailListView
														.getHeight()))) {
											// Load the next page of mails
											if (!mLoading) {
												mProgressBar.start();
												mLoading = true;
												loadNextList();
											}
										}

									}
								});
					}

					@Override
					public void handleFault(BackendlessFault fault) {
						mProgressBar.stop();
						String message = fault.getMessage();
						// A fault with no message stops the spinner but shows no toast.
						if (message != null) {
							if (message.toLowerCase().contains(
									Constants.NO_INTERNET)) {
								message = Constants.NO_INTERNET_MESSAGE;
							}
							Constants.showToast(getActivity(), message);
						}
					}
				});
	}

	private void loadNextList() {
		// The offset moves forward before the request goes out. A fault moves it back.
		mOffset += PAGE_SIZE;
		BackendlessDataQuery query = Constants.setUpQueryWithOffset(PAGE_SIZE,
				mOffset, mSortBy, mWhereClause);

		Backendless.Persistence.of(Mail.class).find(query,
				new AsyncCallback<BackendlessCollection<Mail>>() {

					@Override
					public void handleResponse(
							BackendlessCollection<Mail> foundMails) {
						mProgressBar.stop();
						// An empty page leaves the list as it was.
						if (foundMails != null
								&& foundMails.getCurrentPage().size() > 0) {
							mMailList.addAll(foundMails.getCurrentPage());
							mMailListViewAdapter.notifyDataSetChanged();
							mLoading = false;
						}
					}

					@Override
					public void handleFault(BackendlessFault fault) {
						mProgressBar.stop();
						String message = fault.getMessage();
						if (message != null) {
							if (message.toLowerCase().contains(
									Constants.NO_INTERNET)) {
								message = Constants.NO_INTERNET_MESSAGE;
							}
							Constants.showToast(getActivity(), message);
						}
						// Rolls back so the next qualifying scroll retries the same offset.
						mOffset -= PAGE_SIZE;
						mLoading = false;
					}
				});
	}

	/**
	 * Draws one row per mail in the list handed in, which is the shared static list.
	 */
	private class mailListViewAdapter extends BaseAdapter {
		private Context mContext;
		private List<Mail> mMailList;

		public mailListViewAdapter(Context c, List<Mail> mailList) {
			this.mContext = c;
			this.mMailList = mailList;
		}

		@Override
		public int getCount() {
			return mMailList.size();
		}

		@Override
		public Mail getItem(int position) {
			return mMailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// No row has its own id, so every row returns 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row when one is given. Every field is set again below, so no old
			// text is left behind.
			if (convertView != null)
				view = convertView;
			else
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.mail_item, null);

			TextView sender = (TextView) view
					.findViewById(R.id.mail_list_view_sender);
			TextView subject = (TextView) view
					.findViewById(R.id.mail_list_view_subject);
			TextView date = (TextView) view
					.findViewById(R.id.mail_list_view_date);
			ImageView deleteButton = (ImageView) view
					.findViewById(R.id.mail_list_view_delete_button);

			sender.setText("From: " + mMailList.get(position).getSender());
			subject.setText(mMailList.get(position).getSubject());
			// Shows only the calendar date of the creation time, formatted with the default locale
			// and time zone.
			date.setText((new SimpleDateFormat("yyyy-MM-dd")).format(mMailList
					.get(position).getCreated()));

			// The row position is kept on the icon because rows are recycled. The confirm handler
			// reads it from the tag when the user confirms.
			deleteButton.setTag(R.id.position, position);
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// mUpdating allows only one delete save at a time. It is set when the user
					// confirms, so a dialog closed with No or the back button leaves it clear,
					// and cleared on a successful save and on a fault.
					if (!mUpdating) {
						new SweetAlertDialog(getActivity(),
								SweetAlertDialog.WARNING_TYPE)
								.setTitleText("Confirmation")
								.setContentText("Are you sure deleting this mail")
								.setConfirmText("Yes")
								.setCancelText("No")
								.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {

											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												// Read when the user confirms, not when the row was
												// drawn.
												final int position = (Integer) v
														.getTag(R.id.position);
												mUpdating = true;
												mProgressBar.start();
												Mail deletedMail = mMailList
														.get(position);
												deletedMail
														.setReceiverDisplay(false);
												Backendless.Persistence.save(
														deletedMail,
														new AsyncCallback<Mail>() {

															@Override
															public void handleResponse(
																	Mail response) {
																mProgressBar
																		.stop();
																mUpdating = false;
																// Removes by the index captured at confirm time,
																// which shifts every later row up by one.
																mMailList
																		.remove(position);
																// The server hid that row too, so the
																// next page starts one row earlier.
																mOffset--;
																Constants
																		.showToast(
																				getActivity(),
																				"Mail deleted");
																mMailListViewAdapter
																		.notifyDataSetChanged();
															}

															@Override
															public void handleFault(
																	BackendlessFault fault) {
																mProgressBar
																		.stop();
																mUpdating = false;
																Constants
																		.showToast(
																				getActivity(),
																				"Mail failed to delete, please try again later");
															}
														});
												// The dialog closes right away while the save keeps
												// running in the background.
												sDialog.dismiss();
											}
										})
								.showCancelButton(true)
								.setCancelClickListener(
										new SweetAlertDialog.OnSweetClickListener() {

											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												mUpdating = false;
												sDialog.cancel();
											}
										}).show();
					}
				}
			});

			return view;
		}

	}
}
