package com.xway.app;

/** The parts in which an entry's bytes are fetched. */
public class DownloadParts {
    /**
     * FileDownloader.start makes one per entry, using the entry's id.
     */
    public static class Part {
        public final int id;

        public Part(int id) {
            this.id = id;
        }
    }
}
