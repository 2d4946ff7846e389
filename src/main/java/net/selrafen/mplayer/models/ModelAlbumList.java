/*
 * Holds one list row showing two albums side by side, each with its own image, id and name, and
 * marks itself as a non-header row through headerCheck.
 */
package net.selrafen.mplayer.models;

public class ModelAlbumList implements headerCheck {
    public String LeftImage;
    public String RightImage;
    public int LeftAlbumID;
    public int RightAlbumID;
    public String LeftAlbumName;
    public String RightAlbumName;

    /**
     * ColumnOne becomes LeftImage and ColumnTwo becomes RightImage, and getColumnOne and
     * getColumnTwo read them back under those names; ids and names follow the same left-then-right
     * order.
     */
    public ModelAlbumList(String ColumnOne, String ColumnTwo, int LeftAlbumID, int RightAlbumID, String LeftAlbumName, String RightAlbumName) {
        this.LeftImage = ColumnOne;
        this.RightImage = ColumnTwo;
        this.LeftAlbumID = LeftAlbumID;
        this.RightAlbumID = RightAlbumID;
        this.LeftAlbumName = LeftAlbumName;
        this.RightAlbumName = RightAlbumName;
    }

    public int getLeftAlbumID() {
        return LeftAlbumID;
    }

    public int getRightAlbumID() {
        return RightAlbumID;
    }

    public String getColumnOne() {
        return LeftImage;
    }

    public String getLeftAlbumName() {
        return LeftAlbumName;
    }

    public String getRightAlbumName() {
        return RightAlbumName;
    }

    public String getColumnTwo() {
        return RightImage;
    }

    @Override
    public boolean isHeader() {
        return false;
    }


}
