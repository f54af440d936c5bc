package org.welnoro.interfaces;

/**
 * Told by {@link org.welnoro.Alarm} when the alarm flag of a schedule item has changed.
 */
public interface IAlarmChangedListener {

	/**
	 * @param isSession true for a session alarm, false for a paper alarm
	 * @param id the session or paper id
	 */
	public void onAlarmChanged(boolean isSession, int id);
}
