package net.selrafen.mplayer.models;

/**
 * The only headerCheck type shown that returns true from isHeader().
 */
public class SectionHeader implements headerCheck {

    private final String title;
    private final int ic_location;
    private int ic_show;

    /**
     * title and ic_location are final; ic_show has no setter, so all three are fixed once built.
     */
    public SectionHeader(String title,int ic_location,int ic_show) {
        this.title = title;
        this.ic_location = ic_location;
        this.ic_show = ic_show;
    }

    public String getTitle() {
        return title;
    }
    public int getIcon() {
        return ic_location;
    }
    public int getButton() {
        return ic_show;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

}
