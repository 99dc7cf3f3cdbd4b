package com.quavevex.activities;

import android.content.Context;

import com.quavevex.dataStorage.ConfigManager;

import java.util.Vector;

/**
 * This container is to hold the list menu items to be displayed in the main menu
 *
 */
public class ListMenuItemContainer {
    /**
     * 7 is only the initial capacity; the vector grows as items are added.
     */
    Vector<ListMenuItem> menuItems = new Vector<ListMenuItem>(7);
    ConfigManager mConfigManager;

    public ListMenuItemContainer(ConfigManager configManager) {
        mConfigManager = configManager;
    }

    /**
     * Add menu item to be displayed
     *
     * @param menuItem
     */
    public void addMenuItem(ListMenuItem menuItem) {
        menuItems.add(menuItem);
    }

    /**
     * Get the displayed list menu item IDs
     *
     * @return
     */
    public int[] getDisplayedListMenuItems(Context context) {
        // Sized for the case where every item is shown, then trimmed. With 5 items and 3
        // displayed, 3 ids are returned in insertion order.
        int nTemp[] = new int[menuItems.size()];
        int nCount = 0;
        for (ListMenuItem item : menuItems ) {
            if (item.isDisplayed(context)) {
                nTemp[nCount] = item.mnMenuId;
                nCount++;
            }

        }

        int[] nArrValidIds = new int[nCount];
        System.arraycopy(nTemp, 0, nArrValidIds, 0, nCount);
        return nArrValidIds;
    }

    /**
     * Get the list menu item corresponding to the given menu ID
     *
     * @param nMenuId
     * @return
     */
    public ListMenuItem getListMenuItem(int nMenuId) {
        // With duplicate ids the first added item wins; null when none match.
        for (ListMenuItem item : menuItems)
            if (item.mnMenuId == nMenuId) {
                return item;
            }
        return null;
    }

    /**
     * Call after feature states change so the icons match them.
     */
    public void updateIcons(Context context) {
        for (ListMenuItem item : menuItems)
            item.updateIcon(context);
    }
}
