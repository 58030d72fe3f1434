package com.telbevik.gururandhawasongs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the screens: lays out the screen's content and sets its toolbar up as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Null when the toolbar is disabled or the layout has no R.id.toolbar view.
	 */
	private Toolbar toolbar;

	/** Lays out the screen's content. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, or the toolbar is not there yet.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A toolbar missing from the layout leaves the default action bar and skips the colour
			// callback.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// The up arrow shows only when a parent screen can be reached.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/** Once the screen has built its views, it is told the toolbar's colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			// A toolbar without a plain colour background falls back to the theme's colorPrimary.
			int color = toolbar.getBackground() instanceof ColorDrawable
					? ((ColorDrawable) toolbar.getBackground()).getColor()
					: ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
			// -1 here means no text colour is known.
			onToolbarSwatchReady(color, -1);
		}
	}

	protected void setToolbarTitle(int titleRes) {
		// Without a support action bar the title goes to the window.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/** The toolbar's colour and the text colour on it, -1 for none. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes this screen rather than starting the parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A screen can go up when one of the parent screens it names is a screen of this app. */
	public static class ParentReachability {

		public boolean isReachable(Activity activity, String style) {
			// Only this app's screens name parents, so any other activity is never reachable.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					Class<?> parent = Class.forName(name);
					// A parent naming this very screen does not count.
					if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
						return true;
					}
				} catch (ClassNotFoundException e) {
					// not a screen of this app
				}
			}
			return false;
		}
	}
}
