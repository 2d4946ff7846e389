/*
 * Holds one artist row with id, image, name and an albums string, flagged as a non-header entry
 * for lists that mix it with SectionHeader rows.
 */
package net.selrafen.mplayer.models;

public class ModelArtistList implements headerCheck{


    public String artistName;
    public String artistImage;
    public String artistAlbums;
    public int artistID;


    /**
     * Image comes before name here, the reverse of ModelAlbum's constructor.
     */
    public ModelArtistList(int artistID, String artistImage, String artistName, String artistAlbums) {
        this.artistID = artistID;
        this.artistImage = artistImage;
        this.artistName = artistName;
        this.artistAlbums = artistAlbums;
    }

    public int getartistID() {
        return artistID;
    }

    public String getartistImage() {
        return artistImage;
    }

    public String getartistName() {
        return artistName;
    }


    public String getartistAlbums() {
        return artistAlbums;
    }


    @Override
    public boolean isHeader() {
        return false;
    }
}
