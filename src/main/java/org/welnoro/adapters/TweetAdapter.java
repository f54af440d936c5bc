/*
 * Shows a list of twitter4j Tweet objects and loads each sender's profile picture on a background
 * thread. Pictures are cached per user name in pictures, and loads are posted back through a
 * Handler. Each row's view id holds the tweet id, so a load that finishes after the row has been
 * recycled leaves the new content alone. A row's tag holds its hashtags, which a long click passes
 * to an enclosing HashTweetView or HashTagView, and clearBitmaps recycles and empties the cache.
 */
package org.welnoro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welnoro.R;
import org.welnoro.util.Util;
import org.welnoro.views.HashTagView;
import org.welnoro.views.HashTweetView;

import twitter4j.Tweet;

/**
 * 
 * This class presents a list of tweets.
 * @see ArrayAdapter
 * @see Tweet
 */
public class TweetAdapter extends ArrayAdapter<Tweet>
{
	private static final String TAG = "TweetAdapter";
	private final LayoutInflater inflater;
	/**
	 * Keyed by user name; a concurrent map, since entries can be added by posted loads while
	 * clearBitmaps iterates.
	 */
	private final ConcurrentHashMap<String, Bitmap> pictures = new ConcurrentHashMap<String, Bitmap>(15);

	/**
	 * Matches "#" followed by letters or digits, so "Hi #Android #2 talk" gives "#Android" and
	 * "#2".
	 */
	private static final String HASHTAG_PATTERN = "#[a-zA-Z0-9]+";
	/**
	 * 
	 * @param context
	 *            context
	 * @param textViewResourceId
	 *            id of the list item view
	 * @param tweets
	 *            list of tweets
	 */
	public TweetAdapter(Context context, int textViewResourceId, List<Tweet> tweets)
	{
		super(context, textViewResourceId, tweets);
		this.inflater = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.tweet_item, null);
		}

		final Tweet tweet = getItem(position);

		convertView.setTag(getHashTags(convertView, tweet.getText()));

		// The cast keeps only the low 32 bits of the tweet id; this value serves as the row's view
		// id and is checked when a picture load completes.
		final int tweetId = (int) tweet.getId();
		convertView.setId(tweetId);

		final String user = tweet.getFromUser();
		((TextView) convertView.findViewById(R.id.fromUser)).setText(user);

		// profile image
		final ImageView imgView = (ImageView) convertView.findViewById(R.id.profileImage);
		// Clearing first stops a recycled row from showing the previous user's picture while the
		// new one loads.
		imgView.setImageBitmap(null);
		final View v = convertView;
		if (pictures.containsKey(user))
		{
				imgView.setImageBitmap(pictures.get(user));
		}
		else
		{
			// A Handler created with no arguments is bound to the calling thread's looper, so the
			// posted runnable runs back on the thread that called getView.
			final Handler handler = new Handler();
			new Thread(new Runnable()
			{
				public void run()
				{
					final Bitmap bmp = Util.loadBitmap(tweet.getProfileImageUrl(), getContext()
							.getResources().getDimensionPixelSize(
									R.dimen.twitter_item_picture_size));
					handler.post(new Runnable()
					{
						public void run()
						{
							if (bmp != null)
							{
								pictures.put(user, bmp);
								// The row may have been reused for another tweet while loading;
								// the picture is cached in either case, but shown only if the view
								// id still matches.
								if (tweetId == v.getId())
								{
									imgView.setImageBitmap(bmp);
								}
							}
						}
					});
				}
			}).start();
		}

		// to
		if (tweet.getToUser() != null)
		{
			((TextView) convertView.findViewById(R.id.toUser)).setText("@" + tweet.getToUser());
			convertView.findViewById(R.id.toUser).setVisibility(View.VISIBLE);
		}
		else
		{
			convertView.findViewById(R.id.toUser).setVisibility(View.GONE);
		}

		// date
		((TextView) convertView.findViewById(R.id.createdAt)).setText(tweet.getCreatedAt()
				.toLocaleString());

		// tweet
		((TextView) convertView.findViewById(R.id.tweetText)).setText(tweet.getText());
		Linkify.addLinks(((TextView) convertView.findViewById(R.id.tweetText)), Linkify.ALL);

		convertView.setOnLongClickListener(
				new View.OnLongClickListener()
				{
					@Override
					public boolean onLongClick(View v)
					{
						boolean res = false;
						// The row's parent is the list, and the list's parent may be one of the
						// two hashtag views; returning true consumes the long click, and false
						// lets it pass on.
						ViewParent potentialHashTwitParent = v.getParent().getParent();
						if (potentialHashTwitParent instanceof HashTweetView)
						{
							((HashTweetView)potentialHashTwitParent)
								.triggerContextMenu(v, (ArrayList<String>) v.getTag());
							res = true;
						}
						else if (potentialHashTwitParent instanceof HashTagView)
						{
							((HashTagView)potentialHashTwitParent)
								.triggerContextMenu(v, (ArrayList<String>) v.getTag());
							res = true;
						}
						return res;
					}
				}
		);

		return convertView;
	}

	private ArrayList<String> getHashTags(View v, String text) {
		ArrayList<String> tags = new ArrayList<String>(0);
		Pattern p = Pattern.compile(HASHTAG_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(text);
		while (m.find()) {
			tags.add(m.group());
		}
		return tags;
	}

	/**
	 * Recycles each cached bitmap and then removes its entry; the map's iterator allows removal
	 * while the keys are being walked.
	 */
	public void clearBitmaps()
	{
		for (String fromUser : pictures.keySet())

		{
			Bitmap bmp = pictures.get(fromUser);
			if (bmp != null) {
				bmp.recycle();
			}
			pictures.remove(fromUser);
		}
	}

}
