/*
 * An immutable value for one show, set once in the constructor and read through getters. Texts may
 * be null. Playback reads isLive for the live flag, and the Cast tests expect a live stream type
 * only when the show is both live and endless.
 */
package com.sollavo.core.models;

/** A show of a station: its texts, its image and whether it is live and endless. */
public class ShowModel {
    private final String _name;
    private final String _description;
    private final String _imageUrl;
    private final boolean _isLive;
    private final boolean _isEndless;

    public ShowModel(String name, String description, String imageUrl, boolean isLive, boolean isEndless) {
        _name = name;
        _description = description;
        _imageUrl = imageUrl;
        _isLive = isLive;
        _isEndless = isEndless;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public boolean isLive() {
        return _isLive;
    }

    public boolean isEndless() {
        return _isEndless;
    }
}
