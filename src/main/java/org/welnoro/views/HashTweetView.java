/*
 * Shows the results of a hashtag tweet search inside a tab. onStart and the refresh menu item hide
 * the list, show the loading view and queue a hash search on the parent activity. When results
 * arrive, populateList refills the shared tweet list and posts a message to tweetHandler, which
 * refreshes the adapter and swaps the loading view back for the list. triggerContextMenu stores a
 * tweet's hashtags and opens a menu listing them, and picking one queues a plain search for that
 * tag.
 */
package org.welnoro.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;

import org.welnoro.R;
import org.welnoro.WelnoroApp;
import org.welnoro.activities.TwitterActivity;
import org.welnoro.adapters.TweetAdapter;
import org.welnoro.interfaces.TabView;
import org.welnoro.util.twitter.TwitterTaskQueue;

import twitter4j.QueryResult;
import twitter4j.Tweet;

public class HashTweetView extends LinearLayout implements TabView {
	
	private final TwitterActivity parent;
	private final View loading;
	private final ListView tweetsList;
	/**
	 * The same list object is handed to the adapter, so it is only cleared and refilled, never
	 * reassigned; a new list would not reach the adapter.
	 */
	private ArrayList<Tweet> tweets;
	private final TweetAdapter adapter;
	private ArrayList<String> currentTags;
	private static final String MSG_KEY_ACTION = "msg_action";
	private static final String MSG_VALUE_UPDATE_LIST = "update_list";
	private static final String TAG = "HashTweetView";
	private static final int bigIconResource = R.drawable.tweetchi_icon_big;
	private static final int tabIconResource = R.drawable.tweetchi_tab;
	private static final int tinyIconResource = R.drawable.tweetchi_icon_tiny;
	private static final int titleResource = R.string.tweet_title;
	
	public HashTweetView(TwitterActivity ta){
		super(ta);
		parent = ta;
		setBackgroundResource(R.drawable.app_background);
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.hash_tweet_view, this, true);
		//Show a loading-message
		loading = findViewById(R.id.hashTweetViewLoading);
		((TextView) loading.findViewById(R.id.hashTweetViewLoadingText)).setText(R.string.dialog_tweets_loading);
		//Get the tweet-list
		tweetsList = (ListView) findViewById(R.id.hashTweetViewList);
		//Set header-title
		((TextView)findViewById(R.id.hashTweetViewHeader)).setText(R.string.tweet_hash_tag);
		//Init the list-array
		tweets= new ArrayList<Tweet>(0);
		adapter = new TweetAdapter(parent, R.layout.tweet_item, tweets);
		tweetsList.setAdapter(adapter);
		// A Handler made without a Looper binds to the thread building this view, so the adapter
		// and visibility changes below run there whatever thread calls populateList.
		tweetHandler = new Handler(){
			public void handleMessage(android.os.Message msg)
			{
				// Only messages tagged update_list are acted on; populateList is the sender that
				// sets this tag.
				if(msg.getData().getString(MSG_KEY_ACTION).equals(MSG_VALUE_UPDATE_LIST)){
					adapter.notifyDataSetChanged();
					loading.setVisibility(GONE);
					tweetsList.setVisibility(VISIBLE);
				}
		    };
		};
		
		// Registering the view itself lets parent.openContextMenu in triggerContextMenu show a
		// menu for it.
		parent.registerForContextMenu(this);
	}
	
	private final Handler tweetHandler;
	
	public void onVisible() {
		//Nothing to do here yet.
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
	public void keypadSwitchedOn(int visibleHeight) {
	}
	
	@Override
	public void keypadSwitchedOff(int visibleHeight) {
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are added by title alone in onCreateContextMenu, so the title is the hashtag text
		// to search for.
		String tag = item.getTitle().toString();
		parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH, new String[]{tag});
		return true;
	}
	
	public void triggerContextMenu(View v, ArrayList<String> hashtags) {
		currentTags = hashtags;
		parent.openContextMenu(v);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.chi_tweet_view_context_menu_header_title);
		// The header is set before this check, so with no stored tags the menu shows just the
		// header.
		if(currentTags == null || currentTags.isEmpty()){
			return;
		}
		for(String entry: currentTags){
			menu.add(entry);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		parent.getSupportMenuInflater().inflate(R.menu.chi_tweet_view_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		// Clearing first keeps items from being added again each time the menu is prepared.
		menu.clear();
		return onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home:
			parent.exit();
			return true;
		case R.id.chiTweetViewRefresh:
			tweetsList.setVisibility(GONE);
			loading.setVisibility(VISIBLE);
			// The hash search takes no arguments, unlike the tag search in onContextItemSelected.
			parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH_FOR_HASH, null);
			return true;
		case R.id.twitterResetAccount:
			SharedPreferences prefs = parent.getSharedPreferences(WelnoroApp.PREFS_MAIN, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// Putting null into a SharedPreferences editor removes the key, so both OAuth values
			// are dropped before the factory is rebuilt.
			edit.putString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null);
			edit.putString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, null);
			edit.commit();
			parent.initTwitterFactory();
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
		//Present loading-message while tweets are retrieved
		tweetsList.setVisibility(GONE);
		loading.setVisibility(VISIBLE);
		//Grab some tweets
		parent.addTwitterTask(TwitterTaskQueue.TWITTER_SEARCH_FOR_HASH, null);
	}

	@Override
	public void onStop() {
	}
	
	public void populateList(QueryResult tweetsResult){
		// Emptying the list first makes it hold only the newest result, and the adapter's bitmaps
		// for the old tweets are released with it.
		tweets.clear();
		adapter.clearBitmaps();
		//Get the retrieved tweets
		for(Tweet t : (tweetsResult.getTweets())){
			tweets.add(t);
		}
    	// The list is refilled before the message goes out, so the handler's notifyDataSetChanged
    	// sees the full result.
    	Message msg = Message.obtain();
    	Bundle b = new Bundle();
    	b.putString(MSG_KEY_ACTION, MSG_VALUE_UPDATE_LIST);
    	msg.setData(b);
    	tweetHandler.sendMessage(msg);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
	}
	
	@Override
	public void onDestroy() {
		// Releases the adapter's bitmaps when the tab is destroyed.
		adapter.clearBitmaps();
	}

	@Override
	public void onSearchBoxClosed() {
		//Nothing to do here...
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back leaves the activity instead of stepping back within the tab.
			parent.exit();
			result = true;
			break;
		}

		return result;
	}
}
