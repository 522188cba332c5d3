/*
 * Holds a name and a description, given to the constructor or to the setters; the description
 * plays no part in ordering.
 */
package com.brisabex.realityvision.ws.rs.data;

/**
 * A push-to-talk channel. Channels sort by name.
 */
public class Channel implements Comparable<Channel> {

    protected String name;

    protected String description;

    public Channel() {
    }

    public Channel(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Uses String.compareTo, so case counts ("Zulu" sorts before "alpha"), equal names with
     * different descriptions compare as 0, and both names must be non-null.
     */
    public int compareTo(Channel another) {
        return name.compareTo(another.name);
    }
}
