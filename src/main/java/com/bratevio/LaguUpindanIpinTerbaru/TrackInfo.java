/*
 * A plain holder for three metadata strings, filled field by field.
 */
package com.bratevio.LaguUpindanIpinTerbaru;

/**
 * What a track file's metadata says of it; a value the file does not hold is null.
 */
public class TrackInfo {
	String artist;
	String album;
	String year;
}
