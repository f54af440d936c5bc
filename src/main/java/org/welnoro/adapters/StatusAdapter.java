/*
 * Shows a list of twitter4j Status objects, reusing recycled row views and filling in each row's
 * creation date, a retweet marker, the reply target and the linkified text.
 */
package org.welnoro.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.welnoro.R;

import twitter4j.Status;

/**
 * 
 * This class presents a list of twitter status updates.
 * @see ArrayAdapter
 * @see Status
 */
public class StatusAdapter extends ArrayAdapter<Status>
{
	private final LayoutInflater inflater;

	private static final String AT = "@";
	private static final String RETWEET = "RT";

	/**
	 * 
	 * @param context
	 *            context
	 * @param textViewResourceId
	 *            id of the list item view
	 * @param stati
	 *            list of status updates
	 */
	public StatusAdapter(Context context, int textViewResourceId, List<Status> stati)
	{
		super(context, textViewResourceId, stati);
		this.inflater = LayoutInflater.from(getContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// ListView passes back an earlier row as convertView when it can; a new row is inflated
		// only when there is none.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.status_item, null);
		}

		final Status status = getItem(position);

		((TextView) convertView.findViewById(R.id.createdAt)).setText(
				status.getCreatedAt().toLocaleString());

		TextView tv = (TextView) convertView.findViewById(R.id.retweet);
		// Both branches set the visibility, because a recycled row keeps the state of the status
		// it showed before.
		if (status.isRetweet())
		{
			tv.setText(RETWEET);
			tv.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}

		tv = (TextView) convertView.findViewById(R.id.toUser);
		// Shown as "@" plus the screen name, for example "@someone"; hidden when the status is not
		// a reply.
		if (status.getInReplyToScreenName() != null)
		{
			tv.setText(AT + status.getInReplyToScreenName());
			tv.setVisibility(View.VISIBLE);
		}
		else
		{
			tv.setVisibility(View.GONE);
		}

		// tweet
		final TextView text = (TextView) convertView.findViewById(R.id.tweetText);
		text.setText(status.getText());
		// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in the
		// text clickable.
		Linkify.addLinks(text, Linkify.ALL);

		return convertView;
	}

}
