package com.valnorel.liderhost.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import unnamed.Logger;
import unnamed.NetworkUtils;

/**
 * A radio station and the song it plays now.
 */
public class RadioModel {

    private final String name;
    private final String tags;
    private final String linkRadio;
    private final String userAgentRadio;
    private String song;
    private String artist;

    public RadioModel(String name, String tags, String linkRadio, String userAgentRadio) {
        this.name = name;
        this.tags = tags;
        this.linkRadio = linkRadio;
        this.userAgentRadio = userAgentRadio;
    }

    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public String getUserAgentRadio() {
        return userAgentRadio;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /** "Artist - Song", or the song alone without an artist. */
    public String getMetaData() {
        return TextUtils.isEmpty(artist) ? song : artist + " - " + song;
    }

    /**
     * The stream link. A .pls or .m3u playlist is downloaded and its first stream returned, null
     * when that fails. Blocks on the network, so it is called off the main thread.
     */
    public String getLinkRadio(Context context) {
        String lower = linkRadio.toLowerCase(Locale.US);
        boolean pls = lower.endsWith(".pls");
        if (!pls && !lower.endsWith(".m3u")) {
            return linkRadio;
        }
        try {
            // The playlist is fetched with the station's own user agent.
            for (String line : NetworkUtils.downloadString(linkRadio, userAgentRadio).split("\n")) {
                line = line.trim();
                if (pls && line.toLowerCase(Locale.US).startsWith("file") && line.contains("=")) {
                    return line.substring(line.indexOf('=') + 1).trim();
                }
                // M3U: the first line that is neither empty nor a "#" comment or directive.
                if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    return line;
                }
            }
        } catch (Exception e) {
            Logger.d("RadioModel", "playlist failed: " + e);
        }
        // Also null when no line of the playlist matches.
        return null;
    }
}
