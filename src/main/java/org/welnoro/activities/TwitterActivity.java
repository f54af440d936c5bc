/*
 * Hosts the Twitter screens and runs the OAuth 1.0a sign-in that every Twitter call depends on.
 * onCreate builds the signpost consumer and provider, then initTwitterFactory does one of two
 * things: it builds an AsyncTwitterFactory from the access token and secret saved in shared
 * preferences and starts the task queue with it, or it sends the user to the browser to authorise.
 * The browser redirect comes back through onNewIntent, which trades the verifier for an access
 * token, saves it and starts the queue. Results arrive in AsyncListener on twitter4j's threads and
 * are either written to the views directly or posted as Bundles to asyncListenerHandler; a 401
 * restarts authorisation.
 */
package org.welnoro.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.welnoro.R;
import org.welnoro.WelnoroApp;
import org.welnoro.interfaces.TabView;
import org.welnoro.util.Util;
import org.welnoro.util.twitter.TwitterTaskQueue;
import org.welnoro.views.HashTagView;
import org.welnoro.views.HashTweetView;
import org.welnoro.views.TweetView;

import twitter4j.AsyncTwitterFactory;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends TabsHolderActivity {
	private static final String TAG = "TWITTER";
	
	private TweetView tweetView;
	private HashTweetView hashTweetView;
	private Handler asyncListenerHandler;
	private TwitterTaskQueue queue;
	/**
	 * Set by addTwitterTask for a search and cleared by the first searched callback after it, so
	 * only that one result opens a new HashTagView; all other search results fill hashTweetView.
	 */
	private boolean openInNewView; 
	/**
	 * Tag of the latest search requested through addTwitterTask, read on the UI thread to title
	 * the new HashTagView.
	 */
	private String currentTag;
	
	/* Message specifications */
	private static final String MSG_VALUE_STATUS_UPDATED = "status_updated";
	/**
	 * Action values stored under MSG_KEY_ACTION in a message Bundle, which handleMessage
	 * dispatches on; MSG_KEY_TWEETS carries a search's QueryResult as a Serializable.
	 */
	private static final String MSG_VALUE_ACCESS_DENIED = "access_denied";
	private static final String MSG_VALUE_SEARCHED = "searched";
	private static final String MSG_KEY_TWEETS = "msg_tweets";
	private static final String MSG_KEY_ACTION = "msg_action";
	
	/* Values necessary for OAuth*/
	private CommonsHttpOAuthConsumer OAuthConsumer;
	private OAuthProvider OAuthProvider;
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String REQUEST_TOKEN_URL = "http://twitter.com/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "http://twitter.com/oauth/access_token";
	private static final String AUTHORIZE_URL = "http://twitter.com/oauth/authorize";
	/**
	 * onNewIntent handles only intents whose data starts with this string, and the same string is
	 * sent as the callback when the request token is fetched.
	 */
	private static final String CALLBACK_URL = "welnoro2012://oauth";

	/*Used to preserve the Twitter factory session*/ 
	private AsyncTwitterFactory twitterFactory;
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		openInNewView = false;
		prefs = getSharedPreferences(WelnoroApp.PREFS_MAIN, MODE_PRIVATE);

		/* Initialise OAuth variables */
		OAuthConsumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		OAuthProvider = new DefaultOAuthProvider(REQUEST_TOKEN_URL,ACCESS_TOKEN_URL,AUTHORIZE_URL);
		// OAuth 1.0a mode, in which retrieveAccessToken needs the oauth_verifier that comes back
		// with the callback.
		OAuthProvider.setOAuth10a(true);
		queue = new TwitterTaskQueue();

		// Needs prefs, the OAuth objects and queue set above, so it must stay after them.
		initTwitterFactory();
		
		final TwitterActivity activity = this;
		
		// Created on the UI thread, so handleMessage runs there; AsyncListener posts to it from
		// twitter4j's threads so toasts, authorisation and new views happen on the UI thread.
		asyncListenerHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				String msg_value = msg.getData().getString(MSG_KEY_ACTION);
				if(msg_value.equals(MSG_VALUE_STATUS_UPDATED)){
					Toast.makeText(activity, "Status successfully updated", Toast.LENGTH_SHORT).show();
				}else if(msg_value.equals(MSG_VALUE_ACCESS_DENIED)){
						askForOAuth();
				}else if(msg_value.equals(MSG_VALUE_SEARCHED)){
					// The search result travels through the Bundle as a Serializable and is cast
					// back here; currentTag titles the new view.
					QueryResult r = (QueryResult) msg.getData().getSerializable(MSG_KEY_TWEETS);
					HashTagView v = new HashTagView(activity, currentTag);
					addView(v);
					v.populateList(r);
				}else{
					Log.e(TAG, "handleMessage(): message not identifiable");
				}
			}
		};
		
		tweetView = new TweetView(this);
		hashTweetView = new HashTweetView(this);
		TabView[] tabViews = {tweetView, hashTweetView};
		setViews(tabViews);
	}
	
     /**
      * Modal alert that back cannot dismiss; its only button leaves through exit() to
      * HomeActivity.
      */
     private void showDialog()
     {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_no_internet_title);
        builder.setMessage(R.string.dialog_no_internet_msg);
        
		builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		                exit();
		           }
		       });
		AlertDialog alertDialog = builder.create();      
		alertDialog.show();
		return;
     }
		@Override
		public void onResume(){
			super.onResume();
			
			// Without a connection the blocking dialog is shown and nothing further runs.
			if (!Util.isInternetAvailable(this)){
				showDialog();
				return;
			}
			
		}
	
		@Override
		public void onRestart(){
			super.onRestart();
			// Restarts the queue that onStop stopped when a factory already exists; without a
			// factory, initTwitterFactory is retried when an access token is saved or the consumer
			// holds no token yet, and is skipped otherwise.
			if(twitterFactory != null && queue != null){
				if(!queue.isRunning()){
					queue.start(twitterFactory);
					Log.w(TAG, "Thread was not running");
				}
					
			}else if(prefs.getString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null) != null || OAuthConsumer.getToken() == null){
				// a held request token means the browser's callback is still to come
				initTwitterFactory();
			}
		}
	
		@Override
		public void onStop(){ 
			super.onStop();
			// Paired with the restart in onRestart.
			queue.stop();
		}
		
		@Override
		public void onPause(){	
			super.onPause();
		}
		
	
	    /**
	     * Used by the no-connection dialog: stops the queue, opens HomeActivity and closes this
	     * activity.
	     */
	    public void exit(){
			queue.stop();
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		}
		
	    /*
	     * Ask the user to authorise Twitter access through the website (mobile).
	     */

		public void askForOAuth(){
			try {
				StrictMode.enableDefaults();
			} catch (Exception e) {
				
			}
			try {
				// Fetches a request token over the network, which stays inside OAuthConsumer, and
				// returns the authorisation page URL; onNewIntent later needs that same consumer
				// to finish the exchange.
				String authUrl = OAuthProvider.retrieveRequestToken(OAuthConsumer, CALLBACK_URL);
				Toast.makeText(this, "Please authorize Twitter access.", Toast.LENGTH_LONG).show();
				// The browser's redirect to CALLBACK_URL is handled in onNewIntent.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
			} catch (Exception e) {
				// Failures are only logged, leaving no token and no running queue.
				Log.e(TAG, "askForAuth(): " + e.getMessage());
			}
		}
		
		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);

			Uri uri = intent.getData();
			// Any other incoming intent is ignored.
			if (uri != null && uri.toString().startsWith(CALLBACK_URL)){
				
				try {
					uri.getQueryParameter("oauth_token");
					String verifier = uri.getQueryParameter("oauth_verifier");
					
					 // this will populate token and token_secret in consumer
				    OAuthProvider.retrieveAccessToken(OAuthConsumer, verifier);
				    
				    // Get the access token to be used in later requests
				    String token = OAuthConsumer.getToken();
				    String tokenSecret = OAuthConsumer.getTokenSecret(); 
				    
				    // Store access token for future accesses
				    SharedPreferences.Editor editor = prefs.edit();
				    editor.putString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, token);
				    editor.putString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, tokenSecret );
				    // commit() writes synchronously, so initTwitterFactory finds these values on
				    // the next start.
				    editor.commit();
				    
				    ConfigurationBuilder cb = new ConfigurationBuilder();
				    cb.setDebugEnabled(true)
				      .setOAuthConsumerKey(CONSUMER_KEY)
				      .setOAuthConsumerSecret(CONSUMER_SECRET)
				      .setOAuthAccessToken(token)
				      .setOAuthAccessTokenSecret(tokenSecret);
				    // Same configuration as in initTwitterFactory, built from the new token; it
				    // replaces any earlier factory.
				    twitterFactory = new AsyncTwitterFactory(cb.build(), 
							new AsyncListener());
				    queue.start(twitterFactory);
				}catch (Exception e) {
					Log.e(TAG, "onNewIntent(): " + e.getMessage());
				}
			}
		}
		
		 public void initTwitterFactory(){
			    // Both values are written by onNewIntent after a successful exchange.
			    String token = prefs.getString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null);
			    String tokenSecret = prefs.getString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, null);
			    
			    // Both must be present; otherwise the user is sent to authorise, which ends in
			    // onNewIntent.
			    if(token != null && tokenSecret != null){
			    	try {
			    		   ConfigurationBuilder cb = new ConfigurationBuilder();
						    cb.setDebugEnabled(true)
						      .setOAuthConsumerKey(CONSUMER_KEY)
						      .setOAuthConsumerSecret(CONSUMER_SECRET)
						      .setOAuthAccessToken(token)
						      .setOAuthAccessTokenSecret(tokenSecret);
						    twitterFactory = new AsyncTwitterFactory(cb.build(), 
									new AsyncListener());
						    queue.start(twitterFactory);
					
					} catch (Exception e) {
						Log.e(TAG, "initTwitterFactory(): " + e.getMessage());
					}
			    }else
			    	askForOAuth();
			   
		 }
	
	/*
	 * Adds a (Twitter related) task to the Async task queue 
	 */
	public void addTwitterTask(int qConst, Object[] params){
		// the search task's results open in a new view
		if(qConst == TwitterTaskQueue.TWITTER_SEARCH) {
			openInNewView = true;
			// For a search task params[0] must be the tag as a String; any other type throws
			// ClassCastException here.
			currentTag = (String) params[0]; 
		}	
		// Other task types are only queued; AsyncListener decides where their results go.
		queue.addTask(qConst, params);
		
	}
	
    private class AsyncListener extends TwitterAdapter{
	
		/**
		 * Runs on a twitter4j thread, so it only posts a status-updated message for the handler to
		 * toast.
		 */
		public void updatedStatus(Status status) {
			
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			b.putString(MSG_KEY_ACTION, MSG_VALUE_STATUS_UPDATED);
			msg.setData(b);
			
			if(!asyncListenerHandler.sendMessage(msg)){
				Log.e(TAG, "updatedStatus(): message to handler not sent");
			}
		}

		public void gotUserTimeline(ResponseList<Status> timeline) {
			// Hands the timeline straight to tweetView without going through the handler.
			tweetView.populateTimeline(timeline);
		}
 		 
 		public void searched(QueryResult result) {
 			// A search requested through addTwitterTask gets its own view via the handler, and
 			// clearing the flag sends later results back to hashTweetView.
 			if(openInNewView){
 				Message msg = Message.obtain();
 				Bundle b = new Bundle();
 				b.putString(MSG_KEY_ACTION, MSG_VALUE_SEARCHED);
 				b.putSerializable(MSG_KEY_TWEETS, result);
 				msg.setData(b);
 				openInNewView = false;
 				if(!asyncListenerHandler.sendMessage(msg)){
 					Log.e(TAG, "onException(): message to handler not sent");
 				}
 			}else{
 				hashTweetView.populateList(result);
 			}
 				
		}
  		public void onException(TwitterException e, TwitterMethod method) {
			// 401 means the stored access was refused, so the handler restarts authorisation on
			// the UI thread; every exception is also logged by method below.
			if(e.getStatusCode() == 401){
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				b.putString(MSG_KEY_ACTION, MSG_VALUE_ACCESS_DENIED);
				msg.setData(b);
				if(!asyncListenerHandler.sendMessage(msg)){
					Log.e(TAG, "onException(): message to handler not sent");
				}
			}
			if(method == TwitterMethod.UPDATE_STATUS){
				Log.e(TAG, "updateStatus(): " + e.getMessage());
			}else if(method ==TwitterMethod.USER_TIMELINE){
				Log.e(TAG, "getUserTimeline(): " + e.getMessage());
			}else if(method == TwitterMethod.SEARCH){
				Log.e(TAG, "search(): " + e.getMessage());	
			}else{
				Log.e(TAG, "unknownMethod: " + e.getMessage());
			}
		}
		
     }
 	
}
