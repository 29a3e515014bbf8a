/*
 * Holds one read-later entry in memory: its row id, title and article URL.
 */
package com.mitafen.pttvieweronwear.storage;

public class LaterItem {
    public int id;
    public String laterTitle;
    public String laterURL;

    public LaterItem(int inputId, String inputTitle, String inputURL) {
        this.id = inputId;
        this.laterTitle = inputTitle;
        this.laterURL = inputURL;
    }

}
