/*
 * Lets the user pick one of four search categories, fill in that category's inputs, and open the
 * results on a separate screen. A radio-group listener shows only the chosen category's input
 * container and records the matching list-fragment name in searchPage. The search button then
 * reads only that category's inputs and turns each filled one into a condition. It joins the
 * conditions with AND into a where-clause string and picks a sort order. The result goes into the
 * shared ObjectHolder as a one-element list before SingleActivity is started, and SingleActivity
 * reads element 0 of that list.
 */
package com.app.my.aniconnex.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;
import com.app.my.aniconnex.utilities.Validation;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {
    private Button searchButton;

    private LinearLayout searchAnimeCategoryContainer;
    private LinearLayout searchMusicCategoryContainer;
    private LinearLayout searchThreadCategoryContainer;
    private LinearLayout searchUserCategoryContainer;

    private RadioGroup searchCategoryRadioGroup;

    /**
     * Starts on the anime list name, so a search made before any radio change builds the anime
     * clause. Each checked change overwrites it, and searchAction branches on it.
     */
    private String searchPage = Constants.ANIME_LIST_FRAGMENT_NAME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);

        initUi(rootView);

        return rootView;
    }

    /**
     * The root view is final so the listeners can capture it. searchAction looks up every input
     * field beneath it.
     */
    private void initUi(final View view) {
        searchButton = (Button) view.findViewById(R.id.search_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the captured root view rather than the clicked button v, because the
                // category inputs are found under the root.
                searchAction(view);
            }
        });

        TextView searchAnimeList=(TextView) view.findViewById(R.id.search_anime_full_anime_list);
        searchAnimeList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the address in the shared ObjectHolder before WebPageActivity starts. The
                // intent itself carries no extras.
                ObjectHolder.getInstance().setURL("http://www.sample-host.example/list.html");

                startActivity(new Intent(getActivity(), WebPageActivity.class));
            }
        });

        searchAnimeCategoryContainer = (LinearLayout) view.findViewById(R.id.search_anime_container);
        searchMusicCategoryContainer = (LinearLayout) view.findViewById(R.id.search_music_container);
        searchThreadCategoryContainer = (LinearLayout) view.findViewById(R.id.search_thread_container);
        searchUserCategoryContainer = (LinearLayout) view.findViewById(R.id.search_user_container);

        searchCategoryRadioGroup = (RadioGroup) view.findViewById(R.id.search_category);
        searchCategoryRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hiding all four first leaves exactly one container visible after any change.
                hideAllContainer();

                switch (checkedId){
                    case R.id.search_anime_category:
                        searchPage = Constants.ANIME_LIST_FRAGMENT_NAME;
                        searchAnimeCategoryContainer.setVisibility(View.VISIBLE);
                        break;
                    case R.id.search_music_category:
                        searchPage = Constants.MUSIC_LIST_FRAGMENT_NAME;
                        searchMusicCategoryContainer.setVisibility(View.VISIBLE);
                        break;
                    case R.id.search_thread_category:
                        searchPage = Constants.FORUM_LIST_FRAGMENT_NAME;
                        searchThreadCategoryContainer.setVisibility(View.VISIBLE);
                        break;
                    // Any id other than the first three, the user button included, selects the
                    // user search.
                    default:
                        searchPage = Constants.USER_LIST_FRAGMENT_NAME;
                        searchUserCategoryContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    /**
     * Sets every category container to GONE, so hidden containers also take no layout space.
     */
    private void hideAllContainer() {
        searchAnimeCategoryContainer.setVisibility(View.GONE);
        searchMusicCategoryContainer.setVisibility(View.GONE);
        searchThreadCategoryContainer.setVisibility(View.GONE);
        searchUserCategoryContainer.setVisibility(View.GONE);
    }

    // Doubles single quotes so typed text cannot break out of a quoted where-clause literal
    private static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    public void searchAction(View v) {
        StringBuilder whereClause = new StringBuilder();

        String sortBy;
        
        // The chain tests searchPage against three names. Anything else runs the user branch, so
        // exactly one branch fills sortBy and the clause.
        if(searchPage.equals(Constants.ANIME_LIST_FRAGMENT_NAME)){
            sortBy = "name";

            String animeName = ((EditText) v.findViewById(R.id.search_anime_name)).getText().toString().trim();
            String animeGenreOne = ((Spinner) v.findViewById(R.id.search_anime_genre_spinner_one)).getSelectedItem().toString().trim();
            String animeGenreTwo = ((Spinner) v.findViewById(R.id.search_anime_genre_spinner_two)).getSelectedItem().toString().trim();
            String animeGenreThree = ((Spinner) v.findViewById(R.id.search_anime_genre_spinner_three)).getSelectedItem().toString().trim();
            String animeType = ((Spinner) v.findViewById(R.id.search_anime_type_spinner)).getSelectedItem().toString().trim();
            String animeSub = ((Spinner) v.findViewById(R.id.search_anime_sub_spinner)).getSelectedItem().toString().trim();
            String animeYear = ((Spinner) v.findViewById(R.id.search_anime_year_spinner)).getSelectedItem().toString().trim();

            // Each filled input appends its condition with a trailing "AND ". For example, name
            // "Naruto" plus genre Action gives "name LIKE '%Naruto%' AND genre LIKE '%Action%' AND
            // ".
            if (!animeName.trim().isEmpty()) {
                whereClause.append("name LIKE '%" + escapeQuotes(animeName.trim()) + "%' AND ");
            }

            // "All Genres" means no filter. The three genre spinners add separate conditions that
            // must all hold, so choosing Action and Comedy requires both in the genre column.
            if(!animeGenreOne.equals("All Genres")){
                whereClause.append("genre LIKE '%"+ animeGenreOne +"%' AND ");
            }

            if(!animeGenreTwo.equals("All Genres")){
                whereClause.append("genre LIKE '%"+ animeGenreTwo +"%' AND ");
            }

            if(!animeGenreThree.equals("All Genres")){
                whereClause.append("genre LIKE '%"+ animeGenreThree +"%' AND ");
            }

            if (!animeType.equals("All Types")) {
                whereClause.append("episode LIKE '%" + animeType + "%' AND ");
            }

            // Only the choice "Dub" adds a condition; every other choice leaves the sub column
            // unfiltered.
            if (animeSub.equals("Dub")) {
                whereClause.append("sub = '2' AND ");
            }

            if (!animeYear.equals("All Years")) {
                whereClause.append(String.format("year = '%s' AND ", animeYear));
            }
        } else if(searchPage.equals(Constants.MUSIC_LIST_FRAGMENT_NAME)){
            sortBy = "name";

            String musicName = ((EditText) v.findViewById(R.id.search_music_name)).getText().toString().trim();

            String musicArtist = ((EditText) v.findViewById(R.id.search_music_artist)).getText().toString().trim();

            String musicSource = ((EditText) v.findViewById(R.id.search_music_source)).getText().toString().trim();

            if (!musicName.trim().isEmpty()) {
                // One typed name matches either the name or the japaneseName column. The
                // parentheses keep the OR from escaping the surrounding AND chain.
                whereClause.append("(name LIKE '%" + escapeQuotes(musicName.trim()) + "%' OR japaneseName LIKE '%" + escapeQuotes(musicName.trim()) + "%') AND ");
            }

            if(!musicArtist.isEmpty()){
                whereClause.append("artist LIKE '%"+ escapeQuotes(musicArtist) +"%' AND ");
            }

            if(!musicSource.isEmpty()){
                whereClause.append("source LIKE '%"+ escapeQuotes(musicSource.trim()) +"%' AND ");
            }
        } else if(searchPage.equals(Constants.FORUM_LIST_FRAGMENT_NAME)){
            // Threads sort newest update first; the other branches sort alphabetically.
            sortBy = "updateThreadTime DESC";

            String threadTitle = ((EditText) v.findViewById(R.id.search_thread_title)).getText().toString().trim();

            String threadOwner = ((EditText) v.findViewById(R.id.search_thread_owner)).getText().toString().trim();

            // This uses the spinner's position, not its text. Position 0 means any category, and
            // position n filters on category n-1, so position 3 becomes category = '2'.
            int threadCategory = ((Spinner) v.findViewById(R.id.search_thread_category_spinner)).getSelectedItemPosition();

            if (!threadTitle.trim().isEmpty()) {
                whereClause.append("title LIKE '%"+ escapeQuotes(threadTitle) +"%' AND ");
            }

            if (!threadOwner.trim().isEmpty()) {
                whereClause.append("creator LIKE '%"+ escapeQuotes(threadOwner) +"%' AND ");
            }

            if (threadCategory != 0) {
                whereClause.append(String.format("category = '%s' AND ", "" + (threadCategory - 1)));
            }
        } else {
            sortBy = "username";

            String username = ((EditText) v.findViewById(R.id.search_user_username)).getText().toString().trim();

            // The user branch always adds the username condition, even when the text is empty. If
            // validation then fails on length 3 to 20, the return discards the clause and no
            // search screen opens.
            whereClause.append("username LIKE '%" + escapeQuotes(username.trim()) + "%' AND ");

            if (!Validation.isInputValid(username, 3, 20)) {
                Constants.showToast(getActivity(), Validation.inputInvalidMessage("Username", username, false, 3, 20));
                return;
            }
        }

        String searchQuery = whereClause.toString();

        // Drop the trailing "AND " of the last condition
        if(!searchQuery.trim().isEmpty()){
            // Cuts exactly four characters, the "AND " that ends every appended condition. So "sub
            // = '2' AND " becomes "sub = '2' ", while an empty clause stays empty and is passed on
            // as is.
            searchQuery = searchQuery.substring(0, searchQuery.length() - 4);
        }

        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();

        // The list holds exactly one entry, the search title, target fragment, clause and sort
        // order that SingleActivity takes as element 0.
        setupFragmentDataList.add(new SetupFragmentData("Search Result", searchPage, searchQuery, sortBy));

        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);

        startActivity(new Intent(getActivity(), SingleActivity.class));
    }
}
