package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welnoro.activities.HomeActivity;
import org.welnoro.activities.TwitterActivity;
import org.welnoro.stubs.StandInServer;
import org.welnoro.util.twitter.TwitterTaskQueue;
import org.welnoro.views.HashTagView;

import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Social: OAuth sign-in through the browser, the timeline, posting, hashtags and their errors,
 * with the stand-in in stubs/ answering for Twitter.
 */
public class SocialTest extends AppTestCase {

	private ActivityController<TwitterActivity> social;

	private TwitterActivity openSocial() throws Exception {
		Activity home = launch();
		click(home.findViewById(R.id.socialBtn));
		Intent intent = shadowOf(home).getNextStartedActivity();
		social = Robolectric.buildActivity(TwitterActivity.class, intent).setup();
		idle();
		return social.get();
	}

	/** What the browser does with the authorize URL: the page answers with the app's callback. */
	private static String authorize(Intent browser) throws Exception {
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		HttpURLConnection con = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		return con.getHeaderField("Location");
	}

	/** The browser sends the user back in the host's order: stopped behind it, then restart, callback, resume. */
	private void returnFromBrowser(String callback) {
		social.pause().stop().restart().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).resume();
		idle();
	}

	private TwitterActivity signIn() throws Exception {
		TwitterActivity twitter = openSocial();
		String callback = authorize(shadowOf(twitter).getNextStartedActivity());
		assertTrue(callback, callback.startsWith("welnoro2012://oauth?oauth_token="));
		returnFromBrowser(callback);
		// the restart did not open the browser again
		assertNull(shadowOf(twitter).getNextStartedActivity());
		return twitter;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.call());
	}

	private static ListView list(View tab, int id) {
		return (ListView) tab.findViewById(id);
	}

	private static View tab(TwitterActivity twitter) {
		return ((ViewGroup) twitter.findViewById(R.id.tabContent)).getChildAt(0);
	}

	@Test
	public void signInStoresTheAccessTokenAndShowsTheTimeline() throws Exception {
		final TwitterActivity twitter = signIn();
		SharedPreferences prefs = twitter.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0);
		assertTrue(prefs.getString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, "").startsWith(Integer.toString(
				StandInServer.DEFAULT_USER.hashCode() & 0x7fffffff) + "-"));
		assertNotNull(prefs.getString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, null));
		final ListView timeline = list(tab(twitter), R.id.tweetViewUserTimeline);
		await(() -> timeline.getAdapter().getCount() == 1);
		tap(timeline, 0);
		assertTrue(texts(timeline).contains("My first day at the conference"));

		((EditText) twitter.findViewById(R.id.tweetViewInput)).setText("Hello from the schedule #welnoro2012");
		click(twitter.findViewById(R.id.tweetViewSendTweetBtn));
		await(() -> "Status successfully updated".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(twitter).clickMenuItem(R.id.chiTweetViewRefresh);
		await(() -> timeline.getAdapter().getCount() == 2);
		tap(timeline, 0);
		assertTrue(texts(timeline).startsWith("") && texts(timeline).indexOf("Hello from the schedule")
				< texts(timeline).indexOf("My first day"));
		shot(twitter, "social_timeline");
	}

	@Test
	public void refusedVerifierStoresNoToken() throws Exception {
		TwitterActivity twitter = openSocial();
		String callback = authorize(shadowOf(twitter).getNextStartedActivity());
		returnFromBrowser(callback.replaceAll("oauth_verifier=.*", "oauth_verifier=wrong"));
		assertNull(twitter.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0).getString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null));
	}

	@Test
	public void hashtagTweetsAndANewTabForATag() throws Exception {
		final TwitterActivity twitter = signIn();
		View slider = twitter.findViewById(R.id.tabSlider);
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 64 + 20, 20, 0));
		idle();
		final ListView tweets = list(tab(twitter), R.id.hashTweetViewList);
		await(() -> tweets.getVisibility() == View.VISIBLE && tweets.getAdapter().getCount() == 5);
		tap(tweets, 0);
		String t = texts(tweets);
		assertTrue(t, t.contains("Posters are up in the Foyer") && t.contains("anna_b") && !t.contains("Slides of our timeline"));
		shot(twitter, "social_hashtags");

		shadowOf(twitter).clickMenuItem(R.id.chiTweetViewRefresh);
		await(() -> tweets.getVisibility() == View.VISIBLE);

		// Keynote starts in 20 minutes in Aula Magna #welnoro2012 #keynote
		tap(tweets, 3);
		tweets.getChildAt(3).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, menu.getListView().getAdapter().getCount());
		assertEquals("#keynote", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		await(() -> twitter.getView(2) != null);
		final ListView tagged = list((View) twitter.getView(2), R.id.hashTweetViewList);
		await(() -> tagged.getAdapter().getCount() == 1);
		assertTrue(twitter.getView(2) instanceof HashTagView);

		// in the tag tab, a tweet's tags open another tag tab
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2 * 64 + 20, 20, 0));
		idle();
		shot(twitter, "social_tag_tab");
		assertEquals(Arrays.asList("#welnoro2012", "#keynote"), contextMenu(tagged, 0));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		pick("#welnoro2012");
		await(() -> twitter.getView(3) != null);
		final ListView again = list((View) twitter.getView(3), R.id.hashTweetViewList);
		await(() -> again.getAdapter().getCount() == 5);
	}

	@Test
	public void resetAccountAndRefusedTokenAskToSignInAgain() throws Exception {
		TwitterActivity twitter = signIn();
		shadowOf(twitter).clickMenuItem(R.id.twitterResetAccount);
		idle();
		assertNull(twitter.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0).getString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null));
		assertTrue(shadowOf(twitter).getNextStartedActivity().getDataString().startsWith("http://twitter.com/oauth/authorize?oauth_token="));

		// a token the API does not know gets 401, and the app asks for sign-in again
		Activity home = launch();
		home.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0).edit().putString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, "12345-revoked")
				.putString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, "secret").commit();
		final TwitterActivity again = Robolectric.buildActivity(TwitterActivity.class,
				new Intent(home, TwitterActivity.class)).setup().get();
		await(() -> {
			Intent next = shadowOf(again).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
	}

	@Test
	public void noNetworkShowsADialogAndReturnsHome() throws Exception {
		Activity home = launch();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		click(home.findViewById(R.id.socialBtn));
		TwitterActivity twitter = next(home);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No internet", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(HomeActivity.class.getName(), shadowOf(twitter).getNextStartedActivity().getComponent().getClassName());
		assertTrue(twitter.isFinishing());
	}

	@Test
	public void taskQueueRunsTasksInOrder() throws Exception {
		// sign in at the stand-in as the app does, then queue two updates before the queue starts
		TwitterActivity twitter = signIn();
		SharedPreferences prefs = twitter.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0);
		final StringBuilder posted = new StringBuilder();
		ConfigurationBuilder cb = new ConfigurationBuilder().setOAuthConsumerKey("YOUR_CONSUMER_KEY")
				.setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
				.setOAuthAccessToken(prefs.getString(WelnoroApp.PREFS_KEY_OAUTH_TOKEN, null))
				.setOAuthAccessTokenSecret(prefs.getString(WelnoroApp.PREFS_KEY_OAUTH_SECRET, null));
		TwitterTaskQueue queue = new TwitterTaskQueue();
		queue.addTask(TwitterTaskQueue.TWITTER_UPDATE_STATUS, new String[] { "first" });
		queue.addTask(TwitterTaskQueue.TWITTER_UPDATE_STATUS, new String[] { "second" });
		queue.start(new AsyncTwitterFactory(cb.build(), new TwitterAdapter() {
			@Override
			public void updatedStatus(Status status) {
				synchronized (posted) {
					posted.append(status.getText()).append(' ');
				}
			}
		}));
		await(() -> posted.toString().equals("first second "));
		assertTrue(queue.isRunning());
		queue.stop();
		await(() -> !queue.isRunning());
	}
}
