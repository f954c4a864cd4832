/*
 * Holds one menu tab as a title plus an ordered Vector of String[] rows. addItem stores a
 * one-column row, and getRow and getItem read rows by index, turning an out-of-range index into
 * null or "" instead of an exception.
 */
package app.chat;

import java.util.Vector;

/**
 * One tab of LobbyMenu: a title and rows of columns; the first column is the text shown.
 */
public final class MenuPanel {

    private String title;

    /**
     * Each element is a String[]; only column 0 is read here.
     */
    private final Vector rows = new Vector();

    public MenuPanel(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void addItem(String item) {
        addRow(new String[]{item});
    }

    public final void addRow(String[] row) {
        rows.addElement(row);
    }

    public final int size() {
        return rows.size();
    }

    public final String[] getRow(int i) {
        if (i < 0 || i >= rows.size()) {
            return null;
        }
        return (String[]) rows.elementAt(i);
    }

    /**
     * "" past the end, which drawMenuPage asks for while it scrolls.
     */
    public final String getItem(int i) {
        String[] row = getRow(i);
        // A row whose first column is null also reads as "", so the menu never draws a null.
        return row == null || row[0] == null ? "" : row[0];
    }
}
