/*
 * Callbacks for reporting progress counts and status updates, keyed either by an int category or
 * by a DataTypes value.
 */
package com.quavevex.activities;

import com.quavevex.backup.DataTypes;

public interface ProgessDisplayer 
{
	void updateProgess(int currentCount, int totalSize, int Category );
	void updateProgess(DataTypes dataType, int currentCount, int totalSize );
	void updateUI(int staus);
	void updateUI(DataTypes dttype);

}
