/*
 * Binds a cursor of papers joined with their sessions to list rows, grouping consecutive rows that
 * share a session id under one session header. getViewType compares each row's session id with its
 * neighbours' to pick one of four layouts, and stores the result in viewTypes, which
 * getItemViewType and bindView read first and notifyDataSetChanged clears. newView inflates the
 * chosen layout and wires the click listeners, and both newView and bindView fill rows through
 * fillSessionHeader, for types with a header, and fillView. Tapping a header toggles its session
 * id in closedSessions and refreshes the list, so fillView then hides the paper part of that
 * session's rows.
 */
package org.welnoro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.welnoro.R;
import org.welnoro.util.date.DateUtils;

public class ScheduleCursorAdapter extends SimpleCursorAdapter{

	/**
	 * The four types run from 0 to 3, matching getViewTypeCount, since a ListView needs
	 * getItemViewType to stay in that range: TOP opens a session that has more rows, BOTTOM closes
	 * one, BOTH is a session with a single row, and 0 is a row inside a session.
	 */
	private static final int VIEW_TYPE_ITEM_WITH_SESSION_TOP = 1;

	private static final int VIEW_TYPE_ITEM_WITH_SESSION_BOTH = 3;

	private static final int VIEW_TYPE_ITEM_WITH_SESSION_BOTTOM = 2;

	private static final int VIEW_TYPE_ITEM = 0;

	/**
	 * Cursor.getColumnIndex also returns -1 for an unknown column, so a null column name and a
	 * missing column both end up as NO_INDEX.
	 */
	private static final int NO_INDEX = -1;


	private static final SimpleDateFormat DF = new SimpleDateFormat("hh:mm aaa");

	// Listener for the alarm
	private final View.OnClickListener iconListener;

	private final int colPaperId;
	private final int colPaperTitle;
	private final int colPaperLocation;
	private final int colPaperFirstAuthor;
	private final int colPaperTimeFrame;
	private final int colPaperAlarm;

	private final int colSessionId;
	private final int colSessionTitle;
	private final int colSessionStartTime;
	private final int colSessionEndTime;
	private final int colSessionAlarm;

	/**
	 * Caches the view type for each cursor position, so bindView and getItemViewType can skip
	 * moving the cursor again. A requery or a new cursor clears it, through notifyDataSetChanged.
	 */
	private Map<Integer, Integer> viewTypes;
	/**
	 * Holds the ids of sessions whose paper rows are hidden; only the header click listener adds
	 * or removes ids.
	 */
	private ArrayList<Integer> closedSessions;

	private final int scheduleListItem = R.layout.schedule_list_item_single;
	private final int scheduleListItemTop = R.layout.schedule_list_item_top;
	private final int scheduleListItemBottom = R.layout.schedule_list_item_bottom;
	private final int scheduleListItemAll = R.layout.schedule_list_item_all;

	private Context cxt;

	public ScheduleCursorAdapter(Context context, Cursor c, View.OnClickListener iconListener,
			String colNamePaperId, String colNamePaperTitle, String colNamePaperLocation, String colNamePaperFirstAuthor, String colNamePaperTimeFrame, String colNamePaperAlarm,
			String colNameSessionId, String colNameSessionTitle, String colNameSessionStartTime, String colNameSessionEndTime, String colNameSessionAlarm) {
		// The from and to arrays are empty because every field is bound by hand in fillView and
		// fillSessionHeader.
		super(context, R.layout.schedule_list_item_single, c, new String[0], new int[0]);

		this.cxt = context;
		this.viewTypes = new HashMap<Integer, Integer>(c.getCount());
		this.closedSessions = new ArrayList<Integer>(10);

		// Set the listener
		this.iconListener = iconListener;

		colPaperId = (colNamePaperId			!= null) ? c.getColumnIndex(colNamePaperId) : NO_INDEX;
		colPaperTitle = (colNamePaperTitle		!= null) ? c.getColumnIndex(colNamePaperTitle) : NO_INDEX;
		colPaperLocation = (colNamePaperLocation != null) ? c.getColumnIndex(colNamePaperLocation) : NO_INDEX;
		colPaperFirstAuthor = (colNamePaperFirstAuthor  != null) ? c.getColumnIndex(colNamePaperFirstAuthor) : NO_INDEX;
		colPaperTimeFrame	= (colNamePaperTimeFrame != null) ? c.getColumnIndex(colNamePaperTimeFrame) : NO_INDEX;
		colPaperAlarm = (colNamePaperAlarm  != null) ? c.getColumnIndex(colNamePaperAlarm) : NO_INDEX;

		colSessionId			= (colNameSessionId  != null) ? c.getColumnIndex(colNameSessionId) : NO_INDEX;
		colSessionTitle			= (colNameSessionTitle  != null) ? c.getColumnIndex(colNameSessionTitle) : NO_INDEX;
		colSessionStartTime 	= (colNameSessionStartTime  != null) ? c.getColumnIndex(colNameSessionStartTime) : NO_INDEX;
		colSessionEndTime		= (colNameSessionEndTime  != null) ? c.getColumnIndex(colNameSessionEndTime) : NO_INDEX;
		colSessionAlarm = (colNameSessionAlarm   != null) ? c.getColumnIndex(colNameSessionAlarm) : NO_INDEX;
	}

 	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
	 	LayoutInflater inflater = LayoutInflater.from(context);

	 	View v;
		// The type picks the layout: 0 inflates the plain row, BOTTOM the closing row, TOP a
		// header row, and BOTH a layout with both a header and a closing part.
		int viewType = getViewType(cursor);
		if (viewType == VIEW_TYPE_ITEM) {
			v = inflater.inflate(scheduleListItem, parent, false);
		} else if (viewType == VIEW_TYPE_ITEM_WITH_SESSION_BOTTOM) {
			v = inflater.inflate(scheduleListItemBottom, parent, false);
			v.findViewById(R.id.scheduleListItemBottom).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		} else {
			if (viewType == VIEW_TYPE_ITEM_WITH_SESSION_TOP) {
				v = inflater.inflate(scheduleListItemTop, parent, false);
			} else {
				v = inflater.inflate(scheduleListItemAll, parent, false);
				v.findViewById(R.id.scheduleListItemBottom).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
			// The header's tag is the session id set by fillSessionHeader. Because getTag returns
			// an Object, remove takes the remove(Object) overload, so it drops that id by value
			// and not by index. notifyDataSetChanged then redraws every row with the new open or
			// closed state.
			v.findViewById(R.id.scheduleListItemHeader).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (closedSessions.contains(v.getTag()) ) {
						closedSessions.remove(v.getTag());
					} else {
						closedSessions.add((Integer) v.getTag());
					}
					notifyDataSetChanged();
				}
			});

			// The session alarm icon gets the listener only when an alarm column exists;
			// fillSessionHeader tags the icon with the cursor position, so the listener can tell
			// which row was tapped.
			if (colSessionAlarm != NO_INDEX && iconListener != null) {
				v.findViewById(R.id.listItemSessionRightIcon).setOnClickListener(iconListener);
			}

			fillSessionHeader(v, cursor);
		}
	 	if(colPaperAlarm != NO_INDEX && iconListener != null){
	 		v.findViewById(R.id.listItemIcon).setOnClickListener(iconListener);
	 	}

		fillView(v, cursor);

		return v;
	}
	@Override
	public void bindView(View v, Context context, Cursor cursor){

		int viewType;

		// bindView receives a view that the ListView recycled for the same view type, so the
		// inflated layout already matches and only the content has to be refilled.
		int position = cursor.getPosition();

		if (viewTypes.containsKey(position)) {
			viewType = viewTypes.get(position);
		} else {
			viewType = getViewType(cursor);
		}


		// Only TOP and BOTH layouts contain a session header to fill.
		if (viewType == VIEW_TYPE_ITEM_WITH_SESSION_TOP || viewType == VIEW_TYPE_ITEM_WITH_SESSION_BOTH) {
			fillSessionHeader(v, cursor);
		}

		fillView(v, cursor);
	}



	protected void fillSessionHeader(View v, Cursor c){

		((TextView) v.findViewById(R.id.listItemSessionTime)).setText(
				DateUtils.getHourString(c.getLong(colSessionStartTime), c.getLong(colSessionEndTime)));
		((TextView) v.findViewById(R.id.listItemSessionTitle)).setText(c.getString(colSessionTitle));


		final int sessionId = c.getInt(colSessionId);

		v.findViewById(R.id.scheduleListItemHeader).setTag(sessionId);
		// A row whose paper id is 0 gets no open or closed arrow, and fillView hides its paper
		// part as well.
		if (c.getInt(colPaperId) == 0) {
			((ImageView) v.findViewById(R.id.listItemSessionLeftIcon)).setImageDrawable(null);
		} else if (closedSessions.contains(c.getInt(colSessionId))) {
			((ImageView) v.findViewById(R.id.listItemSessionLeftIcon)).setImageResource(R.drawable.d_list_closed);
		} else {
			((ImageView) v.findViewById(R.id.listItemSessionLeftIcon)).setImageResource(R.drawable.d_list_open);
		}

		if (colSessionAlarm != NO_INDEX) {
			if (c.getInt(colSessionAlarm) == 0) {
				((ImageView) v.findViewById(R.id.listItemSessionRightIcon)).setImageResource(R.drawable.alarm_off);
			} else {
				((ImageView) v.findViewById(R.id.listItemSessionRightIcon)).setImageResource(R.drawable.alarm_on);
			}
			((ImageView) v.findViewById(R.id.listItemSessionRightIcon)).setTag(c.getPosition());
		} else {
			// Without an alarm column, the right icon is hidden rather than left showing a stale
			// image.
			v.findViewById(R.id.listItemSessionRightIcon).setVisibility(View.GONE);
		}

	}

	protected void fillView(View v, Cursor c)
	{
		// A row is hidden when its session is closed or its paper id is 0; the VISIBLE call in the
		// other branch is needed because a recycled view may still be hidden from an earlier row.
		if (closedSessions.contains(c.getInt(colSessionId)) || c.getInt(colPaperId) == 0) {
			v.findViewById(R.id.scheduleListItem).setVisibility(View.GONE);
		} else {
			if (colPaperTitle != NO_INDEX){
				((TextView) v.findViewById(R.id.listItemTitle)).setText(c.getString(colPaperTitle));
			}

			if(colPaperLocation != NO_INDEX){
				((TextView) v.findViewById(R.id.listItemDetailLeft)).setText(c.getString(colPaperLocation));
			}
			if(colPaperFirstAuthor != NO_INDEX){
				((TextView) v.findViewById(R.id.listItemDetailRight)).setText(c.getString(colPaperFirstAuthor) + " et al.");
			}

			if (colPaperAlarm != NO_INDEX) {
				if (c.getInt(colPaperAlarm) == 0) {
					((ImageView) v.findViewById(R.id.listItemIcon)).setImageResource(R.drawable.alarm_off);
				} else {
					((ImageView) v.findViewById(R.id.listItemIcon)).setImageResource(R.drawable.alarm_on);
				}
				((ImageView) v.findViewById(R.id.listItemIcon)).setTag(c.getPosition());
			} else {
				v.findViewById(R.id.listItemIcon).setVisibility(View.GONE);
			}

			v.findViewById(R.id.scheduleListItem).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Determines whether the row at the cursor's position starts, ends, both starts and ends,
	 * or continues a session, by comparing its session id with its neighbours'.
	 * The cursor is moved back to its original position afterwards.
	 */
	private int getViewType(Cursor cursor) {
		int viewType;
		int currentPosition = cursor.getPosition();

		int currentSessionId = cursor.getInt(colSessionId);
		// Example with session ids 5, 5, 5, 7 at positions 0 to 3: position 0 sees 5 next, so it
		// is TOP; position 1 sees 5 on both sides and is 0; position 2 sees 7 next and 5 before,
		// so it is BOTTOM; position 3 has no next row and 5 before, so it is BOTH.
		if (currentPosition == 0) {
			if (cursor.moveToNext() && currentSessionId == cursor.getInt(colSessionId)) {
				viewType = VIEW_TYPE_ITEM_WITH_SESSION_TOP;
			} else {
				viewType = VIEW_TYPE_ITEM_WITH_SESSION_BOTH;
			}
		} else {
			boolean didMoveForward = cursor.moveToNext();
			if(didMoveForward == false){
				// A failed moveToNext leaves the cursor past the end, so this step returns it to
				// the current row before the previous row is read.
				cursor.moveToPrevious();
			}
			if (didMoveForward && currentSessionId == cursor.getInt(colSessionId)) {
				// The cursor stands on the next row here, so going back two lands on the row
				// before the current one.
				cursor.moveToPosition(cursor.getPosition() - 2);
				if (currentSessionId != cursor.getInt(colSessionId)) {
					viewType = VIEW_TYPE_ITEM_WITH_SESSION_TOP;
				} else {
					viewType = VIEW_TYPE_ITEM;
				}
			} else {
				if(didMoveForward){
					cursor.moveToPosition(cursor.getPosition() - 2);
				}
				else{cursor.moveToPrevious();}
				if (currentSessionId != cursor.getInt(colSessionId)) {
					viewType = VIEW_TYPE_ITEM_WITH_SESSION_BOTH;
				} else {
					viewType = VIEW_TYPE_ITEM_WITH_SESSION_BOTTOM;
				}
			}
		}

		// The cursor is returned to the row being bound, since newView and bindView go on to read
		// it after this call.
		cursor.moveToPosition(currentPosition);
		viewTypes.put(currentPosition, viewType);
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType;
		if (viewTypes.containsKey(position)) {
			viewType = viewTypes.get(position);
		} else {
			Cursor cursor = getCursor();
			// The adapter's shared cursor is moved to the asked position first, because
			// getViewType reads the row at the cursor's current position.
			cursor.moveToPosition(position);
			viewType = getViewType(cursor);
		}

		return viewType;
	}

	@Override
	public void notifyDataSetChanged() {
		// rows may have moved: their types are worked out again
		viewTypes.clear();
		super.notifyDataSetChanged();
	}

}
