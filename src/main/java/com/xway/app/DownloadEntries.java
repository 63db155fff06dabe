package com.xway.app;

/** The entries of a download queue. */
public class DownloadEntries {
    /**
     * Immutable. FileDownloader reports id as the link in onBytes and as the Part id.
     */
    public static class Entry {
        public final int id;
        public final String name;
        /** Where the file goes: "files/..." or "external/..." (FileDownloader). */
        public final String place;

        public Entry(int id, String name, String place) {
            this.id = id;
            this.name = name;
            this.place = place;
        }
    }

    /** An entry that belongs to another entry; it adds no progress key of its own. */
    public static class ChildEntry extends Entry {
        public ChildEntry(int id, String name, String place) {
            super(id, name, place);
        }
    }
}
