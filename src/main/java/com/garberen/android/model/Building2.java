package com.garberen.android.model;

/**
 * A building a first-time user can choose when signing up, from the "available_buildings" of the
 * phone lookup.
 */
public class Building2 {
    private final String name;
    private final String id; // Null for the prompt entry

    public Building2(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() { return name; }
    public String getId() { return id; }
}
