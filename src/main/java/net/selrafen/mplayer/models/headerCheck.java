/*
 * Lets mixed lists tell SectionHeader rows (true) from item rows (false).
 */
package net.selrafen.mplayer.models;

public interface headerCheck {
    boolean isHeader();
}
