/*
 * Holds the music state for the band; null names become empty strings, so the three length getters
 * never meet null and report 0 for a missing name.
 */
package com.android.mltcode.blecorelib.bean;

import java.nio.charset.StandardCharsets;

/**
 * 音乐信息; the name lengths are the UTF-8 byte lengths sent before each name.
 */
public class MusicInfo {
    private boolean playing;
    private byte volume;
    private int duration;
    private int progress;
    private String artist;
    private String album;
    private String musicName;

    public MusicInfo(boolean playing, byte volume, int duration, int progress, String artist, String album, String musicName) {
        this.playing = playing;
        this.volume = volume;
        this.duration = duration;
        this.progress = progress;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.musicName = musicName == null ? "" : musicName;
    }

    public boolean isPlaying() {
        return playing;
    }

    public byte getVolume() {
        return volume;
    }

    public int getDuration() {
        return duration;
    }

    public int getProgress() {
        return progress;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getMusicName() {
        return musicName;
    }

    /**
     * Counts UTF-8 bytes, not characters: a name of two Chinese characters gives 6. The cast keeps
     * the low 8 bits, so 200 bytes gives -56 and 300 gives 44.
     */
    public byte getArtistNameLength() {
        return (byte) artist.getBytes(StandardCharsets.UTF_8).length;
    }

    public byte getAlbumNameLength() {
        return (byte) album.getBytes(StandardCharsets.UTF_8).length;
    }

    public byte getMusicNameLength() {
        return (byte) musicName.getBytes(StandardCharsets.UTF_8).length;
    }
}
