package com.mivorio.dev513556.app473897;

/**
 * Kind of a track, as named in a screen's track types array: a bundled or downloadable file, an
 * on-demand stream, or a live stream.
 */
public enum StreamType {
	FILE,
	STREAM,
	LIVE;

	public boolean isLive() {
		return this == LIVE;
	}

	/**
	 * Reads a track types entry such as "live" or "FILE"; anything unknown is a file.
	 */
	public static StreamType fromString(String name) {
		if (name != null) {
			for (StreamType type : values()) {
				// Trimmed and case-blind, so " Live " reads as LIVE.
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		// null, blank and unknown names all fall back to FILE.
		return FILE;
	}
}
