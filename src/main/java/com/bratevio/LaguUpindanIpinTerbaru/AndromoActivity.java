/*
 * Gives every screen the same lifecycle. A subclass supplies its layout, whether its toolbar shows
 * and the class names of its parent screens, and this class does the rest. onCreate fills in the
 * layout before it touches the action bar. onPostCreate reports the theme colour and schedules the
 * ad hook on a Handler. onDestroy cancels that hook so it cannot run on a destroyed screen. Up
 * navigation starts the first named parent directly.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate sets the screen's layout through setContentView() and
 * sets up the action bar that serves as its toolbar. Once the screen has made its views, it is
 * told the toolbar colour, and a moment later it may load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Milliseconds between onPostCreate and the call to onDelayedAdLoad.
	 */
	private static final long AD_LOAD_DELAY= 1000;

	/**
	 * Made while the activity is being constructed on the main thread, so the delayed ad load runs
	 * on that thread.
	 */
	private final Handler handler= new Handler();
	private final Runnable delayedAdLoad= new Runnable() {
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	/**
	 * toolbarColor is the toolbar's colour; a backgroundColor of -1 means there is no swatch.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int backgroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar= getSupportActionBar();
		// getSupportActionBar gives null when the theme has no action bar, and then neither the up
		// arrow nor hiding applies.
		if(actionBar != null) {
			// With the toolbar shown, the up arrow appears only when isParentReachable returns
			// true, which the base class never does.
			if(isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				actionBar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No swatch exists at this point, so the theme's colorPrimary goes in as the toolbar
		// colour and -1 goes in as the background.
		onToolbarSwatchReady(ThemeAttributes.getColor(this, R.attr.colorPrimary), -1);
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	@Override
	protected void onDestroy() {
		// Drops a load that is still pending when the screen dies less than AD_LOAD_DELAY after
		// onPostCreate.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public void onDelayedAdLoad() {
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Finishes the options menu that the screen has inflated.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up goes to the first parent screen, which is brought to the top of the task.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		String[] parents= getParentClassNamesArray();
		// With no parent names, the support library's default up handling decides.
		if(parents == null || parents.length == 0)
			return super.onSupportNavigateUp();
		// setClassName takes the string as given, so parents[0] must be a fully qualified activity
		// class of this app.
		startActivity(new Intent().setClassName(this, parents[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		return true;
	}

	/**
	 * Tells whether the app's theme is of a given family, by its name.
	 */
	public static class ThemeChecker {
		public boolean matchesTheme(Context context, String family) {
			int theme= context.getApplicationInfo().theme;
			// A theme id of 0 means the app declares no theme, so the answer is false without a
			// resource lookup. family is not lowercased, so it must be passed in lower case:
			// "dark" matches an entry named "AppTheme.Dark".
			return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(family);
		}
	}
}
