/*
 * Holds SQL fragments that are joined into statements by string concatenation. Most fragments
 * carry a leading and a trailing space so pieces can be glued directly: SELECT + ASTERISK + FROM +
 * "paper" gives " SELECT *  FROM paper", and SQLite ignores the extra spaces.
 */
package org.welnoro.db;

/**
 * A SuperDBAdapter providing consts for several operations for doing queries on a
 * database.
 */
public class SuperDBAdapter
{
	// SQL commands / constraints
	public final static String AND = " AND ";
	public final static String AS = " AS ";
	public final static String ASC = " ASC ";
	/**
	 * Holds two placeholders, so it needs two consecutive entries in the selection arguments.
	 */
	public final static String BETWEEN_X_AND_Y = " BETWEEN  ?  AND  ? ";
	/**
	 * CAST, MAX, MIN and SUBSTR are String.format patterns; String.format(SUBSTR, "title", 2)
	 * yields " SUBSTR(title, 2) ", and SUBSTR's %d needs an integer argument.
	 */
	public final static String CAST = " CAST(%s AS %s) ";
	public final static String COLUMN = " COLUMN ";
	public final static String COMMA = ", ";
	public final static String CONCAT = " || ";
	public final static String DESC = " DESC ";
	public final static String DISTINCT = " DISTINCT ";
	/**
	 * DOT has no padding, so it can join a table name and a column name, as in "paper" + DOT +
	 * "_id".
	 */
	public final static String DOT = ".";
	public final static String EQUALS = " = ";
	public final static String EXISTS = " EXISTS ";
	public final static String FROM = " FROM ";
	public final static String GREATER_THAN = " > ";
	public final static String GREATER_THAN_OR_EQUALS = " >= ";
	public final static String GROUP_BY = " GROUP BY ";
	public final static String INTEGER = " INTEGER ";
	public final static String IS = " IS ";
	public final static String IS_NOT_NULL = " IS  NOT  NULL ";
	public final static String IS_NULL = " IS  NULL ";
	public final static String LEFT_JOIN = " LEFT JOIN ";
	public final static String LIKE = " LIKE ";
	public final static String LIMIT = " LIMIT ";
	public final static String MAX = " MAX(%s) ";
	public final static String MIN = " MIN(%s) ";
	public final static String NOT = " NOT ";
	public final static String NULL = " NULL ";
	public final static String ON = " ON ";
	public final static String OR = " OR ";
	public final static String ORDER_BY = " ORDER BY ";
	public final static String RANDOM = " RANDOM() ";
	public final static String SET = " SET ";
	public final static String SELECT = " SELECT ";
	public final static String SMALLER_THAN = " < ";
	public final static String SMALLER_THAN_OR_EQUALS = " <= ";
	public final static String SUBSTR = " SUBSTR(%s, %d) ";
	public final static String TEXT = " TEXT ";
	public final static String UNEQUALS = " <> ";
	public final static String UPDATE = " UPDATE ";
	public final static String WHERE = " WHERE ";
	/**
	 * A bind placeholder; each occurrence is matched in order to the selectionArgs or bindArgs
	 * passed with the statement.
	 */
	public final static String WILDCARD = " ? ";
	public final static String ADD = " ADD ";
	public final static String ALTER_TABLE = " ALTER TABLE ";
	public final static String ASTERISK = "* ";

	/**
	 * The flags are the integers 0 and 1 because SQLite stores booleans as integers.
	 */
	public final static int ALARM_OFF = 0;
	public final static int ALARM_ON = 1;
}
