package net.selrafen.mplayer.models;

/**
 * The only headerCheck type shown that returns true from isHeader().
 */
public class SectionHeader implements headerCheck {

    private final String title;
    private final int icon;
    private int buttonVisibility;

    /**
     * title and icon are final; buttonVisibility has no setter, so all three are fixed once built.
     */
    public SectionHeader(String title,int icon,int buttonVisibility) {
        this.title = title;
        this.icon = icon;
        this.buttonVisibility = buttonVisibility;
    }

    public String getTitle() {
        return title;
    }
    public int getIcon() {
        return icon;
    }
    public int getButton() {
        return buttonVisibility;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

}
