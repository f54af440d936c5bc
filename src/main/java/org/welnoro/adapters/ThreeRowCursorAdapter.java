package org.welnoro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.welnoro.R;

/**
 * Adapter to display a 3-row entry in Welnoro app.
 * <li> Display other details for the item.
 */
public class ThreeRowCursorAdapter extends CustomCursorAdapter {

	/** Column position for the subtitle attribute. */
	private final int	colSubtitle;
	/** Column position for the vertical left details. */
	private final int	colDetailLeft;
	/** Column position for the vertical right details. */
	private final int	colDetailRight;
	/** Column position for the schedule item flag. */
	private final int	colInSchedule;
	/** Column position for the readlist item flag. */
	private final int	colInReadingList;
	/** Column position for the winner flag. */
	private final int	colWinner;
	/** Column position for the nominee flag. */
	private final int	colNominee;

	/**
	 * @param context				Context.
	 * @param c						Cursor.
	 * @param divider				Type of perspective-divider to display.
	 * @param colNameDivider		DB-column name for the divider-view.
	 * @param colNameTitle			DB-column name for the title.
	 * @param colNameSubTitle		DB-column name for the subtitle.
	 * @param colNameDetailLeft		DB-column name for the vertical left details.
	 * @param colNameDetailRight	DB-column name for the vertical right details.
	 * @param colNameInSchedule		DB-column name for the schedule item flag.
	 * @param colNameInReadingList	DB-column name for the readlist item flag.
	 * @param colNameWinner			DB-column name for the winner flag.
	 * @param colNameNominee		DB-column name for the nominee flag.
	 */
	public ThreeRowCursorAdapter(Context context, Cursor c, DIVIDER divider,
						String colNameDivider, String colNameTitle, String colNameSubTitle,
						String colNameDetailLeft, String colNameDetailRight,
						String colNameInSchedule, String colNameInReadingList,
						String colNameWinner, String colNameNominee) {
		// The layouts are assigned after the superclass constructor, so these three-row layouts
		// are the ones in use.
		super(context, c, divider, colNameDivider, colNameTitle);
		itemLayout 					= R.layout.three_row_list_item;
		dividerLayout			= R.layout.three_row_list_item_w_divider;
		
		// NO_INDEX means the column name was null or the cursor has no such column. fillView then leaves
		// that field untouched.
		colSubtitle = (colNameSubTitle		!= null) ? c.getColumnIndex(colNameSubTitle) : NO_INDEX;
		colDetailLeft = (colNameDetailLeft 	!= null) ? c.getColumnIndex(colNameDetailLeft) : NO_INDEX;
		colDetailRight = (colNameDetailRight != null) ? c.getColumnIndex(colNameDetailRight) : NO_INDEX;
		colInSchedule = (colNameInSchedule 	!= null) ? c.getColumnIndex(colNameInSchedule) : NO_INDEX;
		colInReadingList = (colNameInReadingList != null) ? c.getColumnIndex(colNameInReadingList) : NO_INDEX;
		this.colWinner	= (colNameWinner != null) ? c.getColumnIndex(colNameWinner) : NO_INDEX;
		this.colNominee	= (colNameNominee != null) ? c.getColumnIndex(colNameNominee) : NO_INDEX;
	}

	@Override
	protected void fillView(View v, Cursor c)
	{
		// The superclass fills its part of the row first. The three-row fields are set on top of
		// it.
		super.fillView(v, c);
		if (colSubtitle != NO_INDEX) {
			((TextView) v.findViewById(R.id.listItemSubtitle)).setText(c.getString(colSubtitle));
		}
		if(colDetailLeft != NO_INDEX){
			((TextView) v.findViewById(R.id.listItemDetailLeft)).setText(c.getString(colDetailLeft));
		}
	 	if(colDetailRight != NO_INDEX){
	 		((TextView) v.findViewById(R.id.listItemDetailRight)).setText(c.getString(colDetailRight) + " et al.");
	 	}
	 	// The icon shows only when the column exists and the flag is non-zero. Otherwise it is set
	 	// to GONE, so a recycled row does not keep the icon of a flagged item.
	 	if(colInSchedule != NO_INDEX && c.getInt(colInSchedule) != 0) {
	 		ImageView iv = ((ImageView) v.findViewById(R.id.listItemRightIcon));
	 		iv.setImageResource(R.drawable.ic_in_schedule);
	 		iv.setVisibility(View.VISIBLE);
	 	} else {
	 		((ImageView) v.findViewById(R.id.listItemRightIcon)).setVisibility(View.GONE);
	 	}
	 	// Same rule as the schedule icon, applied to the reading-list flag and the left icon.
	 	if (colInReadingList != NO_INDEX && c.getInt(colInReadingList) != 0) {
	 		ImageView iv = ((ImageView) v.findViewById(R.id.listItemLeftIcon));
	 		iv.setImageResource(R.drawable.ic_in_readlist);
	 		iv.setVisibility(View.VISIBLE);
	 	} else {
	 		((ImageView) v.findViewById(R.id.listItemLeftIcon)).setVisibility(View.GONE);
	 	}
 	}
}
