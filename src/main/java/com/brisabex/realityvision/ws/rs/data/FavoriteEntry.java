/*
 * Data holder for a favorite: an int id, a caption and a Command kept as its open command.
 */
package com.brisabex.realityvision.ws.rs.data;

public class FavoriteEntry {
    
    protected int favoriteId;

    protected String caption;

    /**
     * Held by reference; the constructor and setter store the given Command without copying, and
     * it may be null.
     */
    protected Command openCommand;

    public FavoriteEntry() {
    }

    public FavoriteEntry(int favoriteId, String caption, Command openCommand) {
        this.favoriteId = favoriteId;
        this.caption = caption;
        this.openCommand = openCommand;
    }

    public int getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = favoriteId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String value) {
        this.caption = value;
    }

    public Command getOpenCommand() {
        return openCommand;
    }

    public void setOpenCommand(Command value) {
        this.openCommand = value;
    }
    
}
