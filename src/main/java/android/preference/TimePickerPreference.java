package android.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own preference (not a platform class) holding a time of day as "H:MM" in the
 * default SharedPreferences, e.g. the auto backup time. The settings screen opens its own time
 * picker dialog and hands the picked time to setTime.
 */
public class TimePickerPreference extends Preference {
	private static final String DEFAULT_TIME = "00:00";

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getHour() {
		return Integer.parseInt(getPersistedString(DEFAULT_TIME).split(":")[0]);
	}

	public int getMinute() {
		return Integer.parseInt(getPersistedString(DEFAULT_TIME).split(":")[1]);
	}

	/**
	 * Stores the time first, so the change listener already reads the new value.
	 */
	public void setTime(int hourOfDay, int minute) {
		String strTime = hourOfDay + ":" + (minute < 10 ? "0" : "") + minute;
		persistString(strTime);
		callChangeListener(strTime);
		notifyChanged();
	}
}
