/*
 * Holds one album's id, name, image and artists string as a list row; isHeader returning false
 * lets lists that also hold SectionHeader rows tell the two apart.
 */
package net.selrafen.mplayer.models;

public class ModelAlbum implements headerCheck{


    public String albumName;
    public String albumImage;
    public String albumArtists;
    public int albumID;



    /**
     * Argument order is id, name, image, artists, while ModelArtistList takes image before name,
     * so check the order at each call site.
     */
    public ModelAlbum(int albumID, String albumName, String albumImage, String albumArtists) {
        this.albumID = albumID;
        this.albumName = albumName;
        this.albumImage = albumImage;
        this.albumArtists = albumArtists;
    }


    public int getalbumID() {
        return albumID;
    }

    public String getalbumImage() {
        return albumImage;
    }

    public String getalbumName() {
        return albumName;
    }

    public String getalbumArtists()
    {
        return albumArtists;
    }

    @Override
    public boolean isHeader() {
        return false;
    }
}
