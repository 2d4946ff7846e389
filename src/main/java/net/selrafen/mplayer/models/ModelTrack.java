/*
 * Carries one track's data: number, id, plain and m-prefixed names and artist lists, duration,
 * size, a data string, album id and image. Unlike the other models it does not implement
 * headerCheck, so it cannot be placed in a list typed as headerCheck.
 */
package net.selrafen.mplayer.models;

import java.util.ArrayList;

public class ModelTrack  {
    public String trkno, trkImage;
    public int trkID;
    public String trkName;
    public String mtrkName;
    /**
     * martists and artists keep the list references given to the constructor, so later changes
     * made through those lists also show here.
     */
    public ArrayList<ModelArtistList> martists;
    public ArrayList<ModelArtistList> artists;
    public String fDuration;
    public String fSize;
    public String trkdata;
    public int album_id;

    public ModelTrack(String trkno, int trkID, String trkName, String mtrkName, ArrayList<ModelArtistList> martists, ArrayList<ModelArtistList> artists, String fDuration, String fSize, String trkdata, int album_id, String trkImage) {
        this.trkno = trkno;
        this.trkID = trkID;
        this.trkName = trkName;
        this.mtrkName = mtrkName;
        this.martists = martists;
        this.artists = artists;
        this.fDuration = fDuration;
        this.fSize = fSize;
        this.trkdata = trkdata;
        this.album_id = album_id;
        this.trkImage = trkImage;
    }

    public int getTrkID() {
        return trkID;
    }

    public String getTrkno() {
        return trkno;
    }

    public int getAlbum_id() {
        return album_id;
    }



    public String getTrkName() {
        return trkName;
    }
    public String getMTrkName() {
        return mtrkName;
    }


    /**
     * Returns fDuration as stored, a String with no parsing or formatting.
     */
    public String getDuration() {
        return fDuration;
    }
    public String getfSize() {
        return fSize;
    }
}
