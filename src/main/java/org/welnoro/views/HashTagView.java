/*
 * Shows tweets for one hashtag as a tab of TwitterActivity, with a loading view until results
 * arrive. populateList refills the list backing the adapter and posts a message; the handler then
 * refreshes the adapter, swaps the loading view for the list and records that a search has
 * finished. onStart shows the loading view only while no result has been shown. Tags offered for a
 * follow-up search are stored by triggerContextMenu, turned into context-menu items, and a
 * selected item's title is queued as a new search through the activity.
 */
package org.welnoro.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.Serializable;
import java.util.ArrayList;

import org.welnoro.R;
import org.welnoro.WelnoroApp;
import org.welnoro.activities.TwitterActivity;
import org.welnoro.adapters.TweetAdapter;
import org.welnoro.interfaces.TabView;
import org.welnoro.util.twitter.TwitterTaskQueue;

import twitter4j.QueryResult;
import twitter4j.Tweet;

public class HashTagView extends LinearLayout implements TabView, Serializable{

	private static final long serialVersionUID = 1L;
	private static final String TAG = "HashTagView";
	private final TwitterActivity parent;
	private final static int bigIconResource = R.drawable.tweetchi_icon_big;
	private final static int tinyIconResource = R.drawable.tweetchi_icon_tiny;
	private final static int tabIconResource = R.drawable.tweetchi_tab;
	private final static int titleResource = R.string.tweet_title;
	/**
	 * Set by triggerContextMenu and read when the context menu is built; null or empty leaves only
	 * the header.
	 */
	private ArrayList<String> currentTags;

	/**
	 * The same list object is handed to the adapter, so it is changed in place rather than
	 * replaced.
	 */
	private ArrayList<Tweet> tweets;
	private final TweetAdapter adapter;
	
	private static final String MSG_KEY_ACTION = "msg_action";
	private static final String MSG_VALUE_UPDATE_LIST = "update_list";
	
	/**
	 * Stays false until the handler has shown the first result; onStart uses it to decide whether
	 * to show the loading view.
	 */
	private boolean searched;
	
	private final Handler tweetHandler;
	
	private final View loading;
	private final ListView tweetsList;

	public HashTagView(TwitterActivity ta, String currentTag) {
		super(ta);
		parent = ta;
		tweets = new ArrayList<Tweet>(0);
		adapter = new TweetAdapter(parent, R.layout.tweet_item, tweets);
		searched = false;
		LayoutInflater.from(getContext()).inflate(R.layout.hash_tweet_view, this, true);
		setBackgroundResource(R.drawable.app_background);
		setOrientation(LinearLayout.VERTICAL);
		tweetsList = (ListView)findViewById(R.id.hashTweetViewList);
		tweetsList.setAdapter(adapter);
		
        loading = findViewById(R.id.hashTweetViewLoading);
        ((TextView)loading.findViewById(R.id.hashTweetViewLoadingText)).setText(R.string.dialog_tweets_loading);
		
		//Handler
		tweetHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
            	// Only the list-update action changes the views; other actions are ignored.
            	if (msg.getData().getString(MSG_KEY_ACTION).equals(MSG_VALUE_UPDATE_LIST))
            	{
            		adapter.notifyDataSetChanged();
            		loading.setVisibility(View.GONE);
                    tweetsList.setVisibility(View.VISIBLE);
                    searched = true;
            	}
            }
        };
        ((TextView) findViewById(R.id.hashTweetViewHeader)).setText(currentTag);	
		
		parent.registerForContextMenu(this);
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
	public void keypadSwitchedOff(int keyboardHeight) {
		// nothing to do here
	}

	@Override
	public void keypadSwitchedOn(int keyboardHeight) {
		// nothing to do here
	}
	
	/**
	 * Stores the given tags and opens the context menu listing them.
	 * @param tv the view the context menu is opened for
	 * @param tags the tags to offer in the context menu
	 */
	public void triggerContextMenu(View tv, ArrayList<String> tags)
	{
		// Stored before the menu opens because onCreateContextMenu reads these tags while building
		// it.
		this.currentTags = tags;
		this.parent.openContextMenu(tv);
		Log.i(TAG, "tritterContextMenu()");
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(R.string.chi_tweet_view_context_menu_header_title);

		if(currentTags != null && !currentTags.isEmpty())
		{
			for(String tag : currentTags)
			{
				// Items are added by title only, so onContextItemSelected identifies the tag from
				// its title text.
				menu.add(tag);
			}
		}
		Log.i(TAG, "onCreateContextMenu()");
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// The chosen tag's text becomes the single search term of a new queued search.
		parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH, new String[] {item.getTitle().toString()});
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		parent.getSupportMenuInflater().inflate(R.menu.twitter_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId())
		{
			case R.id.twitterResetAccount:
				// Clears the stored OAuth token and secret, then reinitialises the Twitter factory
				// without them.
				SharedPreferences.Editor editor = parent.getSharedPreferences(WelnoroApp.PREFS_MAIN, Context.MODE_PRIVATE).edit();
				editor.putString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null);
				editor.putString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, null);
				editor.commit();
				parent.initTwitterFactory();
				ret = true;
				break;
		}
		return ret;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// nothing to store here
	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		// nothing to restore here
	}
	
	@Override
	public void onDestroy() {
		// nothing to do here
	}
	
	@Override
	public void onPause() {
		// nothing to do here
	}
	
	@Override
	public void onStop() {
		// nothing to do here
	}
	
	@Override
	public void onResume() {
		// nothing to do here
	}
	
	@Override
	public void onStart()
	{
		// show loading dialog
		if (!searched)
		{
			tweetsList.setVisibility(View.GONE);
	        loading.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onSearchBoxClosed()
	{
		//nothing to do
	}

	@Override
	public boolean onPrepareMenu(Menu menu)
	{
		// Cleared first so preparing the menu again does not duplicate the inflated items.
		menu.clear();
		return onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{		
		// Back closes the activity through parent.exit(); any other key returns false and is left
		// for other handlers.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			parent.exit();
			return true;
		}
		return false;
	}

	public void populateList(QueryResult result)
	{
		// Old tweets and their cached bitmaps are dropped before the new results are copied in.
		tweets.clear();
		adapter.clearBitmaps();
		for (Tweet t : result.getTweets())
		{
			tweets.add(t);
		}
		// notify the handler to refresh the list
		Message msg = Message.obtain();
        Bundle b = new Bundle();
        b.putString(MSG_KEY_ACTION, MSG_VALUE_UPDATE_LIST);
        msg.setData(b);
        tweetHandler.sendMessage(msg);
	}
}
