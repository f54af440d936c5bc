/*
 * Twitter tab: the send button and menu items queue tasks on the owning TwitterActivity.
 * loadTimeline shows the progress bar and queues a timeline fetch. populateTimeline swaps a
 * received list into the list the adapter reads and hides the bar again. Only onStart, the menus
 * and the back key do work; the other TabView hooks are empty.
 */
package org.welnoro.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.welnoro.R;
import org.welnoro.WelnoroApp;
import org.welnoro.activities.TwitterActivity;
import org.welnoro.adapters.StatusAdapter;
import org.welnoro.interfaces.TabView;
import org.welnoro.util.twitter.TwitterTaskQueue;

import twitter4j.ResponseList;
import twitter4j.Status;

/**
 * Tab with the signed-in user's timeline and a box to post a tweet. The timeline arrives on
 * twitter4j's thread and is shown through the handler on the thread that built the view.
 */
public class TweetView extends LinearLayout implements TabView {

	private static final int bigIconResource = R.drawable.tweet_icon_big;
	private static final int tabIconResource = R.drawable.twitter_tab;
	private static final int tinyIconResource = R.drawable.twitter_icon_tiny;
	private static final int titleResource = R.string.twitter_title;

	private final TwitterActivity parent;
	private final EditText input;
	private final ListView timeline;
	private final View progressBar;
	/**
	 * Backing list shared with the adapter. It is changed only on the handler's thread, and
	 * notifyDataSetChanged follows each change.
	 */
	private final ArrayList<Status> stati = new ArrayList<Status>();
	private final StatusAdapter adapter;
	/**
	 * Bound to the looper of the thread that builds the view, where the list and the adapter may
	 * be touched.
	 */
	private final Handler timelineHandler = new Handler();

	public TweetView(TwitterActivity ta) {
		super(ta);
		parent = ta;
		setBackgroundResource(R.drawable.app_background);
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.tweet_view, this, true);
		input = (EditText) findViewById(R.id.tweetViewInput);
		timeline = (ListView) findViewById(R.id.tweetViewUserTimeline);
		progressBar = findViewById(R.id.tweetViewProgressBar);
		adapter = new StatusAdapter(parent, R.layout.status_item, stati);
		timeline.setAdapter(adapter);
		findViewById(R.id.tweetViewSendTweetBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Whitespace-only text is dropped. Otherwise the trimmed text is queued as the
				// single argument of a status update, and the box is cleared at once, before the
				// task has run.
				String text = input.getText().toString().trim();
				if (text.length() > 0) {
					parent.addTwitterTask(TwitterTaskQueue.TWITTER_UPDATE_STATUS, new String[] { text });
					input.setText("");
				}
			}
		});
	}

	/**
	 * Called on twitter4j's thread; the list is changed on the view's own thread.
	 */
	public void populateTimeline(final ResponseList<Status> statuses) {
		timelineHandler.post(new Runnable() {
			public void run() {
				// Clear plus addAll replaces the whole timeline, so a refresh never appends
				// duplicates.
				stati.clear();
				stati.addAll(statuses);
				adapter.notifyDataSetChanged();
				// Ends the progress that loadTimeline showed.
				progressBar.setVisibility(GONE);
			}
		});
	}

	private void loadTimeline() {
		progressBar.setVisibility(VISIBLE);
		// The timeline task takes no arguments, hence null.
		parent.addTwitterTask(TwitterTaskQueue.TWITTER_GET_USER_TIMELINE, null);
	}

	@Override
	public int getBigIconResource() {
		return bigIconResource;
	}

	@Override
	public int getTabIconResource() {
		return tabIconResource;
	}

	@Override
	public int getTinyIconResource() {
		return tinyIconResource;
	}

	@Override
	public int getTitleResource() {
		return titleResource;
	}

	@Override
	public void onStart() {
		// Each start of the tab fetches the timeline again.
		loadTimeline();
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSearchBoxClosed() {
	}

	@Override
	public void keypadSwitchedOn(int viewHeight) {
	}

	@Override
	public void keypadSwitchedOff(int viewHeight) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		parent.getSupportMenuInflater().inflate(R.menu.chi_tweet_view_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		// onPrepareMenu rebuilds the menu from scratch, so clearing it first keeps items from
		// being added twice.
		menu.clear();
		return onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home:
			parent.exit();
			return true;
		case R.id.chiTweetViewRefresh:
			loadTimeline();
			return true;
		case R.id.twitterResetAccount:
			// Clears the stored OAuth token and secret. commit writes synchronously, so both are
			// gone before initTwitterFactory runs.
			SharedPreferences.Editor edit = parent.getSharedPreferences(WelnoroApp.PREFS_MAIN, Context.MODE_PRIVATE).edit();
			edit.putString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null);
			edit.putString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, null);
			edit.commit();
			parent.initTwitterFactory();
			return true;
		}
		// Items of other menus report unhandled.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves through parent.exit() instead of the default back handling; other keys are
		// not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			parent.exit();
			return true;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		return false;
	}
}
