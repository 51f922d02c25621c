package com.lannevik.SENKOM2;

/** The tags of a media file; a tag the file lacks is null. */
final class TrackInfo {
	private final String artist;
	private final String album;
	private final String year;
	private final String genre;

	TrackInfo(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	String getGenre() {
		return genre;
	}
}
