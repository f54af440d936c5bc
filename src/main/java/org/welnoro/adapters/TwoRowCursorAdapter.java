package org.welnoro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.welnoro.R;

/**
 * Adapter to display a 2-row entry in Welnoro app.
 * <li> Display other details for the item.
 */
public class TwoRowCursorAdapter extends CustomCursorAdapter {
	/** Controls whether "et al." is appended to the subtitle. */
	private final boolean	isSubtitleAuthor;
	/** Column position for the subtitle attribute. */
	private final int colSubtitle;
	/** Column position for the schedule flag. */
	private final int colInSchedule;
	/** Column position for the readlist flag. */
	private final int colInReadingList;
	/** Column position for the winner flag. */
	private final int colWinner;
	/** Column position for the nominee flag. */
	private final int colNominee;


	/**
	 * @param context				Context.
	 * @param c						Cursor.
	 * @param divider				Type of perspective-divider to display.
	 * @param colNameDivider		DB-column name for the divider-view.
	 * @param colNameTitle			DB-column name for the title.
	 * @param colNameSubTitle		DB-column name for the subtitle.
	 * @param isSubTitleAuthor 		Whether the subtitle is an author, followed by "et al.".
	 * @param colNameInSchedule		DB-column name for the schedule item flag.
	 * @param colNameInReadingList 	DB-column name for the readlist item flag.
	 * @param colNameWinner			DB-column name for the winner flag.
	 * @param colNameNominee		DB-column name for the nominee flag.
	 */
	public TwoRowCursorAdapter(Context context, Cursor c, DIVIDER divider,
								String colNameDivider, String colNameTitle, String colNameSubTitle,
								boolean isSubTitleAuthor, String colNameInSchedule,
								String colNameInReadingList, String colNameWinner, String colNameNominee) {
		super(context, c, divider, colNameDivider, colNameTitle);
		// The layouts are assigned after the superclass constructor, so the two-row layouts are
		// the ones in use.
		itemLayout			= R.layout.two_row_list_item;
		dividerLayout		= R.layout.two_row_list_item_w_divider;
		isSubtitleAuthor 	= isSubTitleAuthor;
		// NO_INDEX means the name was null or the column is missing. fillView then skips that field.
		colSubtitle 		= (colNameSubTitle		!= null) ? c.getColumnIndex(colNameSubTitle) 	: NO_INDEX;
		this.colInSchedule 	= (colNameInSchedule 	!= null) ? c.getColumnIndex(colNameInSchedule) 	: NO_INDEX;
		this.colInReadingList = (colNameInReadingList != null) ? c.getColumnIndex(colNameInReadingList) : NO_INDEX;
		this.colWinner		= (colNameWinner		!= null) ? c.getColumnIndex(colNameWinner) 		: NO_INDEX;
		this.colNominee		= (colNameNominee		!= null) ? c.getColumnIndex(colNameNominee) 	: NO_INDEX;
	}

	@Override
	protected void fillView(View v, Cursor c) {
		// The superclass fills its part of the row before the two-row fields.
		super.fillView(v, c);

		// When isSubtitleAuthor is set, a space and the R.string.etal text are appended, giving
		// "Name " followed by that text.
		if(colSubtitle != NO_INDEX)
		{
			(	(TextView) v.findViewById(R.id.listItemSubtitle))
			.setText(c.getString(colSubtitle) + 	(isSubtitleAuthor ? " " + context.getResources().getString(R.string.etal) : ""));
		}

	 	// The icon shows only for an existing column with a non-zero flag. GONE otherwise, so a
	 	// recycled row drops an earlier item's icon.
	 	if(colInSchedule != NO_INDEX && c.getInt(colInSchedule) != 0)
		{
			ImageView iv = ((ImageView) v.findViewById(R.id.listItemRightIcon));
	 		iv.setImageResource(R.drawable.ic_in_schedule);
	 		iv.setVisibility(View.VISIBLE);
	 	}
		else
		{
	 		((ImageView) v.findViewById(R.id.listItemRightIcon)).setVisibility(View.GONE);
	 	}

	 	// Same rule for the reading-list flag on the left icon.
	 	if(colInReadingList != NO_INDEX && c.getInt(colInReadingList) != 0)
		{
	 		ImageView iv = ((ImageView) v.findViewById(R.id.listItemLeftIcon));
	 		iv.setImageResource(R.drawable.ic_in_readlist);
	 		iv.setVisibility(View.VISIBLE);
	 	}
		else
		{
	 		((ImageView) v.findViewById(R.id.listItemLeftIcon)).setVisibility(View.GONE);
	 	}
 	}
}
