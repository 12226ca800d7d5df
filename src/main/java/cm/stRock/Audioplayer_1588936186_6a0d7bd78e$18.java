/*
 * Runnable that opens dialog 2 with only the item's own title and description. It removes dialog
 * 3, clears metadataTask and pendingTrackInfoItem, blanks the artist, album, year and shoutcast
 * fields, zeroes trackInfoScrollY and sets showingTrackInfo before showing the dialog.
 */
package cm.stRock;

final class Audioplayer_1588936186_6a0d7bd78e$18 implements Runnable {
	
	final Audio545685 owner;
	final AudioItem item;

	Audioplayer_1588936186_6a0d7bd78e$18(Audio545685 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
