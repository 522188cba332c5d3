package com.brisabex.realityvision.ws.rs.data;

/**
 * One name and value pair, as sent in capability and configuration lists.
 */
public class NameValue {

    protected String name;

    protected String value;

    public NameValue() {
    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
