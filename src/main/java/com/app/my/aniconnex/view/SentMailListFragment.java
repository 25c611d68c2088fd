/*
 * Shows the logged-in user's sent mails from the Backendless Mail table, page by page, opens a
 * mail on tap, and hides a mail from the sender on delete. onCreate builds the where-clause once.
 * onCreateView calls setUpMail, which fetches the first page, binds the adapter to the static
 * mSentMailList, and attaches a scroll listener that calls loadNextList at the end of a full page.
 * The callbacks share mOffset, mLoading and mUpdating to track the next page, block overlapping
 * page loads and block overlapping deletes. The tapped mail is handed on through the static mMail
 * field.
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
import com.app.my.aniconnex.model.Mail;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.User;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.victor.loading.rotate.RotateLoading;

import java.text.SimpleDateFormat;
import java.util.List;

public class SentMailListFragment extends Fragment {
    /**
     * The adapter holds this same list object, so the addAll in loadNextList and the remove in the
     * delete callback both show once notifyDataSetChanged runs.
     */
    public static List<Mail> mSentMailList;

    /**
     * mOffset is the offset of the last requested page, less one for each row deleted since.
     */
    private int mOffset = 0;

    /**
     * Serves both as the page size of every request and as the step that tells a full page from a
     * short one.
     */
    private final static int PAGE_SIZE = 50;

    /**
     * Newest mails come first, so later pages hold older mail.
     */
    private String mSortBy = "created DESC";

    private String mWhereClause;

    /**
     * Set to the tapped mail just before MailActivity starts; the intent carries only the fragment
     * name.
     */
    public static Mail mMail;

    private ListView mSentMailListView;

    private sentMailListViewAdapter mSentMailListViewAdapter;

    /**
     * Set when a next-page load starts. It is cleared when a page with rows arrives or the request
     * fails.
     */
    private boolean mLoading = false;

    private boolean mUpdating = false;

    private RotateLoading mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs a logged-in user in ObjectHolder when the fragment is created. A quote inside the
        // username is doubled, so a'b becomes 'a''b' in the clause.
        String senderClause = "sender = '" + ObjectHolder.getInstance().getUser().getProperty(User.USER_USERNAME_KEY).toString().replace("'", "''") + "'";

        // senderDisplay = True leaves out mails this sender has already deleted, since deleting
        // only clears that flag.
        mWhereClause = senderClause + " AND senderDisplay = True";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows from the shared list when the screen returns. The adapter is still null
        // until the first page has arrived.
        if(mSentMailListViewAdapter != null){
            mSentMailListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mail_list_fragment, container, false);

        mProgressBar = (RotateLoading) rootView.findViewById(R.id.mail_list_view_progress_bar);
        // The spinner runs until the first page request answers, whether it succeeds or fails.
        mProgressBar.start();

        mSentMailListView = (ListView) rootView.findViewById(R.id.mail_list_view);
        mSentMailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The row position is also the list index, because the adapter shows mSentMailList
                // directly.
                mMail = mSentMailList.get(position);

                Intent intent = new Intent(getActivity(), MailActivity.class);
                intent.putExtra("Fragment", Constants.SENT_MAIL_LIST_FRAGMENT_NAME);

                startActivity(intent);
            }
        });

        setUpMail();

        return rootView;
    }

    private void setUpMail() {
        // The first page starts at offset 0, also when the view is created again after later
        // pages were loaded.
        mOffset = 0;
        // Requests PAGE_SIZE rows starting at mOffset, filtered by the sender clause and sorted
        // newest first.
        BackendlessDataQuery backendlessDataQuery = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Mail.class).find(backendlessDataQuery,
                new AsyncCallback<BackendlessCollection<Mail>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<Mail> foundMails) {
                        mProgressBar.stop();

                        // Replaces the shared list outright, so a recreated view starts again from
                        // the first page only.
                        mSentMailList = foundMails.getCurrentPage();

                        mSentMailListViewAdapter = new sentMailListViewAdapter(getActivity(), mSentMailList);

                        mSentMailListView.setAdapter(mSentMailListViewAdapter);

                        // Load the next page once the last row of a full page is completely visible
                        mSentMailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {}

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                                 int totalItemCount) {
                                // A load starts only when the list holds exactly mOffset +
                                // PAGE_SIZE rows, meaning the last page came back full. Example:
                                // with mOffset 50 and 100 rows, the next request asks for offset
                                // 100. A short page never matches again, so paging stops there.
                                // !mLoading keeps scroll events from starting a second request
                                // while one is pending. A deleted row steps mOffset back by one,
                                // and a list emptied that way has no row to measure.
                                if (mSentMailListView.getAdapter().getCount() == mOffset + PAGE_SIZE
                                        && mSentMailListView.getChildCount() > 0
                                        && mSentMailListView.getLastVisiblePosition() == (mSentMailListView.getAdapter().getCount() - 1)
                                        && mSentMailListView.getChildAt(mSentMailListView.getChildCount()-1).getBottom() <= mSentMailListView.getHeight()
                                        && !mLoading) {
                                    mProgressBar.start();
                                    mLoading = true;
                                    loadNextList();
                                }
                            }
                        });
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        mProgressBar.stop();

                        // A message containing the no-internet marker is swapped for the friendly
                        // text. A fault with a null message shows no toast.
                        String errorMessage = fault.getMessage();

                        if (errorMessage != null) {
                            if (errorMessage.toLowerCase().contains(Constants.NO_INTERNET)) {
                                errorMessage = Constants.NO_INTERNET_MESSAGE;
                            }

                            Constants.showToast(getActivity(), errorMessage);
                        }
                    }
                }
        );
    }

    private void loadNextList() {
        mProgressBar.start();

        // The offset advances before the request, so the scroll check then expects mOffset +
        // PAGE_SIZE rows. A failure steps it back in handleFault.
        mOffset = mOffset + PAGE_SIZE;

        BackendlessDataQuery backendlessDataQuery = Constants.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Mail.class).find(backendlessDataQuery,
                new AsyncCallback<BackendlessCollection<Mail>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<Mail> foundMails) {
                        mProgressBar.stop();

                        if (foundMails != null) {
                            // An empty page leaves mLoading set and the row count unchanged, so no
                            // further load starts from this list.
                            if (foundMails.getCurrentPage().size() > 0) {
                                mSentMailList.addAll(foundMails.getCurrentPage());

                                mSentMailListViewAdapter.notifyDataSetChanged();

                                mLoading = false;
                            }
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        mProgressBar.stop();

                        String errorMessage = fault.getMessage();

                        if (errorMessage != null) {
                            if (errorMessage.toLowerCase().contains(Constants.NO_INTERNET)) {
                                errorMessage = Constants.NO_INTERNET_MESSAGE;
                            }

                            Constants.showToast(getActivity(), errorMessage);
                        }

                        // Restoring the offset makes the next qualifying scroll request the same
                        // page again.
                        mOffset = mOffset - PAGE_SIZE;

                        mLoading = false;
                    }
                }
        );
    }

    /**
     * Binds each mail to a row showing receiver, subject and date, with a delete button that hides
     * the mail for the sender.
     */
    private class sentMailListViewAdapter extends BaseAdapter{
        private List<Mail> mMailList;

        private Context mContext;

        public sentMailListViewAdapter(Context context, List<Mail> mailList) {
            mContext = context;
            mMailList = mailList;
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
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;

            if (convertView != null) {
                view = convertView;
            }else {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.mail_item, null);
            }

            TextView sender = (TextView) view.findViewById(R.id.mail_list_view_sender);
            TextView subject = (TextView) view.findViewById(R.id.mail_list_view_subject);
            TextView date = (TextView) view.findViewById(R.id.mail_list_view_date);
            ImageView deleteButton = (ImageView) view.findViewById(R.id.mail_list_view_delete_button);

            sender.setText("To: " + mMailList.get(position).getReceiver());
            subject.setText(mMailList.get(position).getSubject());
            // A new formatter on each bind shows the created date as year-month-day, for example
            // 2016-03-09 style.
            date.setText(new SimpleDateFormat("yyyy-MM-dd").format(mMailList.get(position).getCreated()));

            // The tag holds the position bound most recently. A recycled row's button therefore
            // acts on its current mail, not on the one it was first built for.
            deleteButton.setTag(R.id.position, position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // mUpdating lets only one delete run at a time. It is set when the user
                    // confirms, so a dialog closed with No or the back button leaves it clear,
                    // and cleared when the save responds.
                    if (!mUpdating) {
                        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("Confirmation")
                                .setContentText("Are you sure deleting this mail")
                                .setConfirmText("Yes")
                                .setCancelText("No")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        // The tag is read when the user confirms, not when the row
                                        // is bound.
                                        final int position = (int) v.getTag(R.id.position);
                                        mUpdating = true;
                                        mProgressBar.start();

                                        Mail deletedMail = mMailList.get(position);

                                        // Hide the mail on the sender's side only
                                        deletedMail.setSenderDisplay(false);

                                        Backendless.Persistence.save(deletedMail,
                                            new AsyncCallback<Mail>() {
                                                @Override
                                                public void handleResponse(Mail response) {
                                                    mProgressBar.stop();
                                                    mUpdating = false;

                                                    // The list loses the row only after the server saved
                                                    // the hidden flag. On a fault the row stays and the
                                                    // flag was set only on the local object.
                                                    mMailList.remove(position);
                                                    // The server hid that row too, so the next
                                                    // page starts one row earlier.
                                                    mOffset--;

                                                    Constants.showToast(getActivity(), "Mail deleted");

                                                    // Rebinding after removal also refreshes every row's
                                                    // position tag, since the later rows shifted up by
                                                    // one.
                                                    mSentMailListViewAdapter.notifyDataSetChanged();
                                                }

                                                @Override
                                                public void handleFault(BackendlessFault fault) {
                                                    mProgressBar.stop();
                                                    mUpdating = false;

                                                    Constants.showToast(getActivity(), "Mail failed to delete, please try again later");
                                                }
                                            }
                                        );

                                        sDialog.dismiss();
                                    }
                                })
                                .showCancelButton(true)
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        mUpdating = false;
                                        sDialog.cancel();
                                    }
                                })
                                .show();
                    }
                }
            });

            return view;
        }
    }
}
