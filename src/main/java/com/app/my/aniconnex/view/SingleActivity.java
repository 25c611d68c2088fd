/*
 * Hosts one fragment chosen by the first SetupFragmentData entry in ObjectHolder, which callers
 * store before starting this activity. It titles the action bar from that entry and adds the
 * fragment from Constants.getFragmentByName only on a fresh start. Any exception during creation,
 * such as an empty or null list, closes every activity of the task and exits the process.
 */
package com.app.my.aniconnex.view;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.app.my.aniconnex.Constants;
import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;
import com.app.my.aniconnex.model.SetupFragmentData;

public class SingleActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_single);

			SetupFragmentData setupFragmentData = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(setupFragmentData.getTitle());

			// After a recreation the fragment manager restores the fragment already added, so
			// adding it again would stack a duplicate.
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.single_fragment_container, Constants.getFragmentByName(setupFragmentData.getFragmentName(),
                                setupFragmentData.getWhereClause(), setupFragmentData.getSortBy(),
                                setupFragmentData.isCollectionPage(), setupFragmentData.isUserCollectionPage())
                        ).commit();
			}
		}catch (Exception e){
			ActivityCompat.finishAffinity(this);
			System.exit(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this screen, like back, instead of navigating to a declared parent.
                finish();
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override 
	public void onBackPressed() { 
	   finish();
	} 
}
