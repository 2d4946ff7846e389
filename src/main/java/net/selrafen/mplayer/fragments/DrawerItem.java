/*
 * Holds a name, an image resource ID and a counter-visibility flag, all set by the constructor;
 * getters expose only the name and the image ID.
 */
package net.selrafen.mplayer.fragments;

public class DrawerItem {

    String ItemName;
    int imgResID;
    private boolean isCounterVisible = false;

    public DrawerItem(String itemName, int imgResID, boolean isCounterVisible) {

        this.ItemName = itemName;
        this.imgResID = imgResID;
        this.isCounterVisible = isCounterVisible;
    }

    public String getItemName() {
        return ItemName;
    }

    public int getImgResID() {
        return imgResID;
    }
}
