/*
 * Holds one parsed status line of a live stream: parse turns the page text into an instance or
 * null, and empty supplies one shared all-zero instance for failed lookups.
 */
package cm.stRock;

/**
 * The status of a SHOUTcast stream, as its /7.html page reports it.
 */
public class StreamMetadata {
    /**
     * One instance is shared by every empty() call, so a change to its public counts would show in
     * all later results.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the page's body, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle", where the song title may hold commas; null when the
     * body is not of that form.
     */
    static StreamMetadata parse(String body) {
        // The limit of 7 keeps commas in the title: 3,1,5,100,4,128,Song, Part 2 gives the title
        // Song, Part 2, and fewer than seven fields gives null.
        final String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        final StreamMetadata metadata = new StreamMetadata();
        try {
            // Each number is trimmed, so spaces around commas are accepted, but an empty or
            // non-integer field makes the whole result null.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
