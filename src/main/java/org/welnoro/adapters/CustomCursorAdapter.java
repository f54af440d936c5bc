/*
 * Binds cursor rows to one-line list items and can put a divider above the first row of each
 * group. A group is a run of rows sharing a first letter (LETTER) or the same start and end time
 * (TIME, TIME_AND_DAYS). hasDivider(Cursor) decides for each row by peeking at the previous row
 * and stores the divider text in the dividers map keyed by position. getItemViewType uses that
 * answer to pick one of two layouts, and newView and bindView then fill the divider and title. For
 * LETTER an AlphabetIndexer also feeds the list's fast scroller.
 */
package org.welnoro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.welnoro.R;
import org.welnoro.util.Util;
import org.welnoro.util.date.DateUtils;

/**
 * This class extends the {@link SimpleCursorAdapter} but also provides support for
 * dividers in the list items
 * 
 */
public class CustomCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	/**
	 * Column index meaning the column is absent, and the fallback result of the indexer's
	 * comparison.
	 */
	protected static final int NO_INDEX = -1;
	protected final Context context;
	protected final DIVIDER divider;
	protected final int colTitle;
	protected final int dividerCol;
	protected boolean hasDivider;
	/**
	 * Maps a position to its divider text, filled as a side effect of the has*Divider checks;
	 * entries are overwritten, and this class never removes them.
	 */
	protected Map<Integer, String> dividers;
	protected int itemLayout = R.layout.one_row_list_item;
	protected int dividerLayout = R.layout.one_row_list_item_w_divider;
	private AlphabetIndexer indexer;
	
	public enum DIVIDER {LETTER, TIME, SESSION, TIME_AND_DAYS};
	
	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param c Cursor
	 * @param divider The divider type
	 * @param dividerColName Name of the divider column in {@code c}
	 * @param colNameTitle Name of the title column in {@code c}
	 */
	public CustomCursorAdapter(Context context, Cursor c, DIVIDER divider, String dividerColName, String colNameTitle){
		// No from/to columns are given, so SimpleCursorAdapter binds nothing itself; fillView and
		// fillDivider do all binding.
		super(context, R.layout.one_row_list_item, c, new String[0], new int[0]);
		
		hasDivider = false;
		this.context = context;
		this.divider = divider;
	
		// getColumnIndex returns -1 for an unknown name, which equals NO_INDEX, so a missing
		// column disables the title just as a null name does.
		colTitle = (colNameTitle != null) ? c.getColumnIndex(colNameTitle) : NO_INDEX; 
		hasDivider = ((divider != null) && (dividerColName != null));
		if (hasDivider){
			dividerCol = c.getColumnIndex(dividerColName);
			// Sized for one entry per row, the most dividers there can be.
			dividers = new HashMap<Integer, String>(c.getCount());
			
			if (divider == DIVIDER.LETTER)
				indexer = new AlphabetIndexer(c, dividerCol, " ABCDEFGHIJKLMNOPQRSTUVWXYZ") {
					@Override
					protected int compare(String word, String letter) {
						// Any exception from the base comparison counts as -1, meaning the word
						// sorts before the letter, instead of propagating to the scroller.
						int res = NO_INDEX;
						
						try {
							res = super.compare(word, letter);
						} catch (Exception e) {
							res = NO_INDEX;
						}
						
						return res;
					}
				};
		} else {
			dividerCol = NO_INDEX;
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// This local value shadows the field: it is the answer for this row, not whether the
		// adapter uses dividers at all.
		boolean hasDivider = hasDivider(cursor);
		
		View v;
		if (!hasDivider){
			v = inflater.inflate(itemLayout, parent, false);
		}else{
			v = inflater.inflate(dividerLayout, parent, false);
			v.findViewById(R.id.listItemDivider).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Supposed to be empty to disable selection
				}
			});
			fillDivider(v, cursor);
		}
		
		fillView(v, cursor);
		
		return v;
	}
	
	/**
	 * Checks whether the item in {@code cursor} has a divider to show
	 * 
	 * @param cursor The cursor
	 * 
	 * @return Whether the item in {@code cursor} has a divider to show
	 */
	private boolean hasDivider(Cursor cursor){
		boolean result = false;
		
		if (hasDivider){
			switch (divider) {
				case LETTER:
					result = hasLetterDivider(cursor);
					break;
				case TIME:
					result = hasTimeDivider(cursor, false);
					break;
				case SESSION:
					result = hasSessionDivider(cursor);
					break;
				case TIME_AND_DAYS:
					result = hasTimeDivider(cursor, true);
					break;
				default:
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * Checks whether the item in {@code cursor} has a divider for letter above it
	 * If it has, which letter is stored internally in a mapping {[position -> letter]}
	 * 
	 * @param cursor The cursor
	 * 
	 * @return Whether the item in {@code cursor} has a divider with letter
	 */
	protected boolean hasLetterDivider(Cursor cursor){
		boolean result = true;
		
		// LETTER grouping needs both columns; if either is missing no row gets a divider.
		if (colTitle == NO_INDEX || dividerCol == NO_INDEX){
			result = false;
		}else {
			String title = cursor.getString(dividerCol);
			if (!Util.isNotNullOrEmpty(title)){
				result = false;
			}else{
				// Upper-casing makes "apple" and "Avocado" share the divider "A".
				Character firstLetter = title.toUpperCase().charAt(0);
				
				if (!Character.isLetter(firstLetter)){
					result = false;
				}else if (cursor.getPosition() == 0){
					dividers.put(cursor.getPosition(), String.valueOf(firstLetter));
				}else{
					// Steps back one row to read the previous title and returns, leaving the
					// cursor where it was; position 0 is handled above because it has no previous
					// row.
					cursor.moveToPrevious();
					String titlePrev = cursor.getString(dividerCol);
					cursor.moveToNext();
					
					// A previous row with an empty title always starts a new group.
					if (!Util.isNotNullOrEmpty(titlePrev)){
						dividers.put(cursor.getPosition(), String.valueOf(firstLetter));
					}else{
						Character firstLetterPrev = titlePrev.toUpperCase().charAt(0); 
						
						// Example: "cherry" after "Banana" compares C with B and stores divider
						// "C" for this position, while "bread" after "Banana" gets none.
						if (firstLetter.compareTo(firstLetterPrev) != 0){
							dividers.put(cursor.getPosition(), String.valueOf(firstLetter));
						}else{
							result = false;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks whether the item in {@code cursor} has a divider for time above it
	 * 
	 * @param cursor The cursor
	 * @param showDayInfo Whether or not day information has to be displayed when available
	 * 
	 * @return Whether the item in {@code cursor} has a divider with time
	 */
	protected boolean hasTimeDivider(Cursor cursor, boolean showDayInfo){
		boolean result = true;
		
		// Only the title column is checked; start_time and end_time are looked up by name on every
		// call.
		if (colTitle == NO_INDEX){
			result = false;
		}else {
			Long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
			Long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
			
			if (cursor.getPosition() == 0){
				// showDayInfo is true only for TIME_AND_DAYS, so only that type asks DateUtils for
				// day information.
				dividers.put(cursor.getPosition(), DateUtils.getHourString(startTime, endTime, showDayInfo, true));
			}else{				
				cursor.moveToPrevious();
				Long startTimePrev = cursor.getLong(cursor.getColumnIndex("start_time"));
				Long endTimePrev = cursor.getLong(cursor.getColumnIndex("end_time"));
				cursor.moveToNext();
				
				// Example: start 100, end 200 after start 100, end 150 differs in end time and
				// gets a divider, and rows with the same start and end share one.
				boolean diffThanPrev = ! (startTime.equals(startTimePrev) && endTime.equals(endTimePrev));
				if (diffThanPrev){
					dividers.put(cursor.getPosition(), DateUtils.getHourString(startTime, endTime, showDayInfo, true));
				}else{
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks whether the item in {@code cursor} has a divider for session above it
	 * 
	 * @param cursor The cursor
	 * 
	 * @return Whether the item in {@code cursor} has a divider with session
	 */
	protected boolean hasSessionDivider(Cursor cursor){
		// SESSION rows never get a divider, so with that type only view type 0 is ever used.
		return false;
	}
	
	@Override
	public void bindView(View v, Context context, Cursor c) {
		// fillDivider writes only when the map holds text for this position.
		if (hasDivider)
			fillDivider(v, c);
		
		fillView(v, c);
	}

	/**
	 * Fills a divider view with data
	 * It expects to have the R.id.listItemDivider and dividers field initialised
	 * 
	 * @param v The view
	 * @param c The cursor
	 */
	protected void fillDivider(View v, Cursor c){
		// The text comes from an earlier has*Divider call for this position, such as the one in
		// getItemViewType or newView.
		String dividerText = dividers.get(c.getPosition());
	
		if (dividerText != null){
			((TextView) v.findViewById(R.id.listItemDivider)).setText(dividerText);
		}
	}
	
	/**
	 * Fills a regular view with data
	 * It expects to have the R.id.listItemTitle field initialised
	 * 
	 * @param v The view
	 * @param c The cursor
	 */
	protected void fillView(View v, Cursor c){
		if (colTitle != NO_INDEX)
			((TextView) v.findViewById(R.id.listItemTitle)).setText(c.getString(colTitle));
	}
	
	@Override
	public int getViewTypeCount() {
		// Type 0 is the plain layout and type 1 the divider layout; getItemViewType must return a
		// value below this count.
		return (hasDivider ? 2 : 1);
	}
	
	@Override
	public int getItemViewType(int position) {
		if (hasDivider){
			Cursor cursor = getCursor();
			// Moves the shared cursor; CursorAdapter.getView moves it to the requested position
			// again before building or binding.
			cursor.moveToPosition(position);
			
			if (hasDivider(cursor)){
				return 1;
			}
		}
		
		return 0;
	}
	
	
	/**
	 * The list's fast scroller may still ask a replaced adapter, whose cursor is closed by then.
	 */
	private boolean hasIndexer() {
		return indexer != null && !getCursor().isClosed();
	}

	@Override
	public int getPositionForSection(int section) {
		// Without an indexer, every section maps to the top of the list and every position to
		// section 0.
		return hasIndexer() ? indexer.getPositionForSection(section) : 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return hasIndexer() ? indexer.getSectionForPosition(position) : 0;
	}

	@Override
	public Object[] getSections() {
		// With no indexer the scroller gets an empty section array, so no section labels are
		// shown.
		return (indexer == null) ? new Object[0] : indexer.getSections();
	}
	
}
