package com.app.my.aniconnex.view;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.app.my.aniconnex.R;
import com.app.my.aniconnex.model.ObjectHolder;

/**
 * The forum screen: SingleActivity's screen for the "Discussion Post" setup that ForumMenuFragment
 * stores, with an entry that opens CreateThreadActivity for a signed-in user.
 */
public class ForumActivity extends SingleActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (ObjectHolder.getInstance().getUser() != null) {
			getMenuInflater().inflate(R.menu.menu_forum, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_forum_new_thread) {
			startActivity(new Intent(this, CreateThreadActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
