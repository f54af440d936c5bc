/*
 * Shows one person's details, looked up by the string id passed in the launching intent's "ID"
 * extra. onCreate stores that id, takes the DBAdapter instance and inflates the layout before
 * starting two queries, because both query listeners write into views found with findViewById. The
 * papers query fills the name, affiliation and papers list, and the events query fills the events
 * list and the occupation text. Each listener walks its cursor once and adds one clickable row per
 * result, whose view id holds the paper or event id. Each listener closes its cursor when done.
 */
package org.welnoro.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.welnoro.R;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;

public class PersonDetailActivity extends SherlockFragmentActivity {
	
	/**
	 * Occupation labels gathered from the event rows. The TreeSet keeps them sorted and drops
	 * repeats, so a person who is a speaker at three events shows the speaker label once.
	 */
	private Set<String> occupations = Collections.synchronizedSet(new TreeSet<String>());
	private DBAdapter adapter;
	private String id;
	
	public static final String ID = "ID";
	/**
	 * Maps event_person.type values to string resources. A type missing from this map gets no
	 * occupation label and no row subtitle.
	 */
	public static final Map<String,Integer> OCCUPATION_STRINGS = new HashMap<String,Integer>();
	
	static {
		OCCUPATION_STRINGS.put("chair", R.string.details_occupation_chair);
		OCCUPATION_STRINGS.put("organizer", R.string.details_occupation_organizer);
		OCCUPATION_STRINGS.put("speaker", R.string.details_occupation_speaker);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.details_person_title);
		// The same id string is bound to the ? placeholder of both queries.
		id = getIntent().getStringExtra(ID);
		validateAdapter();
		setContentView(R.layout.person_detail);
		fetchData();
	}
	
	/**
	 * Looks up the DBAdapter instance only when no adapter has been stored yet.
	 */
	private void validateAdapter() {
		if (adapter == null) {
			adapter = DBAdapter.getInstance();
		}
	}
	
	// Fetch and set all data for the Person in question
	private void fetchData() {
		fetchPersonAndPapersData();		
		fetchPersonAndEventsData();
	}
	
	// Fetch and set all data relevant to Activities for the person in question
	private void fetchPersonAndEventsData() {
		
		// Build the query
		final Activity activity = this;
		// Distinct join from person through event_person to event, with rows ordered by earliest
		// start_time. A LEFT JOIN would give a person with no events one row with a null event_id.
		// The IS NOT NULL filter drops that row, so such a person yields an empty cursor and takes
		// the else branch below.
		DBQueryTask peopleEventTask = new DBQueryTask(
				true, // 	boolean distinct,
				"person LEFT JOIN event_person ON person._id = event_person.person_id " +
			"LEFT JOIN event ON event._id = event_person.event_id",	//String table,
				new String[]{ 
						"person._id AS _id",
						"event_person.event_id AS event_id",
						"event_person.type AS type",
						"event.title",
						"event.time_text",
						"event.location",
						"event.in_schedule"
				},	//	String[] columns,
				"person._id =  ?  AND event_person.event_id IS  NOT  NULL ", // last part tells it to hold back on people with no events yet
				new String[]{id}, //String[] selectionArgs,
				null, //	String groupBy,
				null, //	String having,
				"event.start_time ASC ",	// String orderBy, //Ascending by time
				null //	String limit
				);
		
		// Add the listener
		peopleEventTask.addListener(new IDBQueryListener<Cursor>(){

			@Override
			public void onQueryFinished(Cursor result) {
				if (result.moveToFirst()) {
					LayoutInflater inflater = getLayoutInflater();
					while (!result.isAfterLast()) {
						String value = result.getString(
								result.getColumnIndexOrThrow("type"));

						// Rows whose type has no occupation string (null, empty or another value)
						// add no occupation and get no subtitle, but they still get a list item.
						if (OCCUPATION_STRINGS.containsKey(value)) {
							// The resource is resolved to text here so that the set holds strings
							// for the join after the loop.
							occupations.add(
										getResources().getString(
												OCCUPATION_STRINGS.get(value)));
						}
					
						RelativeLayout item = (RelativeLayout) 
								inflater.inflate(R.layout.three_row_list_item, null);
						
						((TextView) item.findViewById(R.id.listItemTitle))
								.setText(result.getString(
										result.getColumnIndexOrThrow("title")));
						// The subtitle is set from the string resource id. Rows without a known
						// type leave the subtitle untouched.
						if (OCCUPATION_STRINGS.containsKey(value)) {
							((TextView) item.findViewById(R.id.listItemSubtitle))
									.setText((OCCUPATION_STRINGS.get(
											result.getString(
													result.getColumnIndexOrThrow(
															"type")))));
						}
						((TextView) item.findViewById(R.id.listItemDetailLeft))
								.setText(result.getString(
										result.getColumnIndexOrThrow("location")));
						((TextView) item.findViewById(R.id.listItemDetailRight))
								.setText(result.getString(
										result.getColumnIndexOrThrow("time_text")));
						
						// Any positive in_schedule value shows the in-schedule icon. Zero or a
						// negative value leaves the icon as inflated.
						if (result.getInt(
								result.getColumnIndexOrThrow("in_schedule")) > 0) {
							((ImageView) item.findViewById(R.id.listItemRightIcon))
									.setImageResource(R.drawable.ic_in_schedule);							
						}
						
						// The event id is carried on the view id so the click handler can read it
						// back. onClick turns it into a decimal string (42 becomes "42") and
						// passes it as the "ID" extra to SessionDetailActivity.
						item.setId(result.getInt(
										result.getColumnIndexOrThrow(
												"event_id")));
						item.setClickable(true);
						item.setOnClickListener(new View.OnClickListener(){	
							public void onClick(View v) {
								String id = new StringBuilder().append(v.getId()).toString();
								Intent intent = new Intent(activity, SessionDetailActivity.class);
								intent.putExtra("ID", id);
								activity.startActivity(intent);
							}
						});
						((LinearLayout) findViewById(R.id.detailEventsList)).addView(item);
						result.moveToNext();
					}
					
					((TextView) findViewById(R.id.detailOccupationValue)).setText(
							TextUtils.join("\n", occupations)); // Very important to do here, after iterating through items
					// At least one event row was added, so the events ruler is hidden.
					findViewById(R.id.detailRulerEvents).setVisibility(View.GONE);
				} else {
					// Empty cursor: the info container and bottom ruler are hidden, and the label
					// switches to the no-events text.
					findViewById(R.id.detailInfoContainer).setVisibility(View.GONE);
					findViewById(R.id.detailRulerBottom).setVisibility(View.GONE);
					((TextView) findViewById(R.id.detailEventsLabel)).setText(
							R.string.details_no_events_label);
				}
				result.close();

			}
			
		});
		
		peopleEventTask.execute(adapter);
	}
	
	// Fetch and set data for Person and Paper data
	private void fetchPersonAndPapersData() {
		// Build the query
		final Activity activity = this;
		// The LEFT JOINs keep a person with no papers as one row whose paper columns are null,
		// which the _id check below detects. In SQLite, || yields NULL if either name part is
		// NULL, so name is null in that case. Papers are sorted by title.
		DBQueryTask peoplePaperTask = new DBQueryTask(
				true, // 	boolean distinct,
				"person LEFT JOIN author_papers ON person._id = author_papers.person_id " +
			"LEFT JOIN paper ON paper._id = author_papers.paper_id",	//String table,
				new String[]{ "person.firstname || ' ' || person.lastname AS name",
						"person.affiliation AS affiliation",
						"paper._id AS _id",
						"paper.title AS title",
						"in_schedule",
						"in_readlist",
						"winner",
						"nominee"
				},	//	String[] columns,
				"person._id =  ? ",
				new String[]{id}, //String[] selectionArgs,
				null, //	String groupBy,
				null, //	String having,
				"paper.title ASC ",	// String orderBy,
				null //	String limit
				);
		
		// Add the listener
		peoplePaperTask.addListener(new IDBQueryListener<Cursor>(){

			@Override
			public void onQueryFinished(Cursor result) {
				// Name and affiliation are read from the first row only, since every row belongs
				// to the same person._id.
				if (result.moveToFirst()) {
					((TextView) findViewById(R.id.detailName)).setText(result.getString
							(result.getColumnIndexOrThrow("name")));
					((TextView) findViewById(R.id.detailAffiliationValue)).setText(result.getString
							(result.getColumnIndexOrThrow("affiliation")));
					
					// Is the paper id column empty? That's an indicator that this person
					// has no paper(s)
					if (!(result.isNull(result.getColumnIndex("_id")))) {
						// The cursor is already on the first row from moveToFirst, so the loop
						// starts there.
						LayoutInflater inflater = getLayoutInflater();
						while (!result.isAfterLast()) {
							// The subtitle is this person's name plus the etal string, the same
							// for every paper in the list.
							RelativeLayout item =(RelativeLayout) 
									inflater.inflate(R.layout.two_row_list_item, null);

							((TextView) item.findViewById(R.id.listItemTitle))
									.setText(result.getString
											(result.getColumnIndexOrThrow("title")));
							((TextView) item.findViewById(R.id.listItemSubtitle))
									.setText(result.getString
											(result.getColumnIndexOrThrow("name")) + 
											" " + getString(R.string.etal));
							
							// A positive in_schedule sets the right icon first. The winner and
							// nominee checks below may then replace it.
							if (result.getInt(
									result.getColumnIndexOrThrow("in_schedule")) > 0)	{
								((ImageView) item.findViewById(R.id.listItemRightIcon))
										.setImageResource(R.drawable.ic_in_schedule);									
							} 
							
							// Any positive in_readlist shows the read-list icon on the left.
							if (result.getInt(result.getColumnIndexOrThrow(
									"in_readlist")) > 0) {
								((ImageView) item.findViewById(R.id.listItemLeftIcon))
										.setImageResource(R.drawable.ic_in_readlist);
							}
							
							// Winner takes precedence over nominee. Both are treated as flags
							// where any nonzero value counts. Without either, the schedule icon set
							// above stays.
							if (result.getInt(result.getColumnIndexOrThrow(
									"winner")) != 0) {
								((ImageView) item.findViewById(R.id.listItemRightIcon))
								.setImageResource(R.drawable.winner_icon_small);
							} else if (result.getInt(result.getColumnIndexOrThrow(
									"nominee")) != 0) {
								((ImageView) item.findViewById(R.id.listItemRightIcon))
								.setImageResource(R.drawable.nominee_icon_small);
							} else if (result.getInt(result.getColumnIndexOrThrow(
									"in_schedule")) == 0) {
								((ImageView) item.findViewById(R.id.listItemRightIcon))
								.setImageDrawable(null);
							}
							
							// The paper id becomes the view id, and the click handler passes it as
							// a decimal string to PaperDetailActivity.
							item.setId(result.getInt(result.getColumnIndexOrThrow("_id")));
							item.setClickable(true);
							item.setOnClickListener(new View.OnClickListener(){	
								public void onClick(View v) {
									String id = new StringBuilder().append(v.getId()).toString();
									Intent intent = new Intent(activity, PaperDetailActivity.class);
									intent.putExtra("ID", id);
									activity.startActivity(intent);
								}
							});
							
							((LinearLayout) findViewById(R.id.detailPapersList)).addView(item);
							result.moveToNext();
						}
					} else {
						// This person has no papers!
						((TextView) findViewById(R.id.detailPapersLabel)).setText(
								R.string.details_no_papers_label);
						// Here the person row exists, so the name and affiliation above are
						// already filled. Only the papers section changes.
						findViewById(R.id.detailPapersDivider).setVisibility(View.GONE);
							
					}
				} else {
					// This person has no papers!
					((TextView) findViewById(R.id.detailPapersLabel)).setText(
							R.string.details_no_papers_label);
					// Reached when no person row matches the id at all, since the LEFT JOINs
					// otherwise keep one row. The name and affiliation views are left unset.
					findViewById(R.id.detailPapersDivider).setVisibility(View.GONE);
				}
				result.close();

			}
			
		});
		
		peoplePaperTask.execute(adapter);
	}
	
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
			com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.default_menu, menu);
			return true;
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
             switch (item.getItemId()) {
             case R.id.menu_home:
                     // With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task has the
                     // activities above it closed, rather than a second copy being stacked on top.
                     // Other items go to the superclass.
                     Intent intent = new Intent(this, HomeActivity.class)
                             .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(intent);
                     return true;
             default:
                     return super.onOptionsItemSelected(item);
             }
     }
  
}
