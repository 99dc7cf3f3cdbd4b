/*
 * Describes one main-menu entry: its menu ID, label and sub-label resource IDs, selection flag and
 * current icon. When built with a FeatureConfig, it takes its displayed and enabled state from
 * that config. updateIcon picks between the enabled and disabled icons, and
 * ListMenuItemContainer.updateIcons calls it on each item to refresh them.
 */
package com.quavevex.activities;

import android.content.Context;

import com.quavevex.dataStorage.FeatureConfig;

/**
 * The list menu item to be displayed in the menu screen
 *
 */
public class ListMenuItem {
    /**
     * ListMenuItemContainer returns this ID from getDisplayedListMenuItems and matches on it in
     * getListMenuItem. With a duplicate ID, that lookup returns the first item added.
     */
    int mnMenuId = 0; // Used as a tag
    int mnIcondId;
    int mEnabledIconId;
    int mDisabledIconId;
    int mnLabelId;
    boolean mbSelected;
    int mnSubLabelId;
    /**
     * The first constructor leaves this null, so isEnabled, isDisplayed and updateIcon work only
     * on items built with the second constructor.
     */
    FeatureConfig mFeatureConfig = null;
    boolean mEnabled = true;

    public ListMenuItem(Context context, int nMenuId, int nIconId, int nlabelId,
                        int nSubLabelId) {
        mnMenuId = nMenuId;
        mnLabelId = nlabelId;
        mnSubLabelId = nSubLabelId;
        mnIcondId = nIconId;
    }

    /**
     * Ctor
     *
     * @param context
     * @param featureConfig
     * @param nMenuId
     * @param nIcondId
     * @param nDisabledIconId
     * @param nlabelId
     * @param nSubLabelId
     */
    public ListMenuItem(Context context, FeatureConfig featureConfig,
                        int nMenuId, int nIcondId, int nDisabledIconId, int nlabelId,
                        int nSubLabelId) {
        mnMenuId = nMenuId;
        mnLabelId = nlabelId;
        mnSubLabelId = nSubLabelId;
        mFeatureConfig = featureConfig;
        mEnabledIconId = nIcondId;
        mDisabledIconId = nDisabledIconId;
        // Picks the starting icon at once, so mnIcondId already matches the feature's state before
        // any outside updateIcon call.
        updateIcon(context);
    }

    public boolean isSelected() {
        return mbSelected;
    }

    public void setSelected(boolean bSelected) {
        mbSelected = bSelected;
    }

    public boolean isEnabled(Context context) {
        return mFeatureConfig.isEnabled(context);
    }
    
    public boolean isDisplayed(Context context) {
        return mFeatureConfig.isDisplayed(context);
    }

    public void updateIcon(Context context) {
        if (isEnabled(context)) {
            mnIcondId = mEnabledIconId;
        } else {
            mnIcondId = mDisabledIconId;
        }
    }
}
