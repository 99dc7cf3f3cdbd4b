package com.quavevex.dataStorage;

import android.content.Context;

/**
 * A feature whose availability follows the build and the licence in ConfigManager.
 */
public interface FeatureConfig {

	/** Whether the feature can be used with the current licence. */
	public boolean isEnabled(Context context);

	/** Whether the feature is shown at all (an enabled or an upsell entry). */
	public boolean isDisplayed(Context context);
}
