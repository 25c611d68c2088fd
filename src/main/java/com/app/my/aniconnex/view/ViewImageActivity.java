/*
 * Shows the image from the imageUrl extra in an ImageView built in code, with an up arrow that
 * closes the screen.
 */
package com.app.my.aniconnex.view;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.app.my.aniconnex.Constants;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * Shows the image at the URL given in the imageUrl extra on a screen of its own.
 */
public class ViewImageActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No layout file is inflated; the single ImageView fills the content area.
		ImageView image = new ImageView(this);
		setContentView(image);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UrlImageViewHelper.setUrlDrawable(image, getIntent().getStringExtra(Constants.IMAGE_URL_KEY));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Finishing returns to whichever screen started this one, not to a fixed parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
