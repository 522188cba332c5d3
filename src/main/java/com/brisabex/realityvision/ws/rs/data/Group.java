package com.brisabex.realityvision.ws.rs.data;

/**
 * A group of users. Id 0 stands for all users.
 */
public class Group {

    protected int id;

    protected String name;

    public Group() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
