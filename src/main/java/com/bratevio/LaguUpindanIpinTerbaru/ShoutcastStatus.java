/*
 * Turns the text of a 7.html status page into listener counts, bitrate and song title; parse
 * builds a new object or returns null, while empty() hands back one shared instance whose numbers
 * stay 0 and whose title stays blank.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * A live stream's status as its Shoutcast server reports it on the status page "7.html".
 */
public class ShoutcastStatus {
	/**
	 * Stands for "no status": the screen compares it by identity and then shows no status lines.
	 */
	private static final ShoutcastStatus EMPTY= new ShoutcastStatus();

	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle= "";

	static ShoutcastStatus empty() {
		return EMPTY;
	}

	/**
	 * Reads a 7.html page, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE. The song title may hold commas, so it is all that follows
	 * the sixth. Returns null for a page that is not a status page.
	 */
	static ShoutcastStatus parse(String page) {
		// Tags are stripped before splitting, so "<body>5,1,9,50,4,128,A, B</body>" yields seven
		// fields with the title "A, B", while an empty page yields a single field and so null.
		String[] fields= page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7)
			return null;
		ShoutcastStatus status= new ShoutcastStatus();
		try {
			status.currentListeners= Integer.parseInt(fields[0].trim());
			status.streamStatus= Integer.parseInt(fields[1].trim());
			status.peakListeners= Integer.parseInt(fields[2].trim());
			status.maxListeners= Integer.parseInt(fields[3].trim());
			status.uniqueListeners= Integer.parseInt(fields[4].trim());
			status.bitrate= Integer.parseInt(fields[5].trim());
		} catch(NumberFormatException e) {
			// A number field that is blank, not numeric or beyond int range also marks the page as
			// not a status page.
			return null;
		}
		status.songTitle= fields[6].trim();
		return status;
	}

	String getSongTitle() {
		return songTitle;
	}
}
