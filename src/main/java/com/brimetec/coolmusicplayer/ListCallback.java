/*
 * Captures a media-item list with a start index and position, and on produce() hands them to
 * MusicService.Callback.resolveMediaItems, returning its result.
 */
package com.brimetec.coolmusicplayer;

import java.util.List;

import unnamed.Producer;

public final class ListCallback implements Producer {
    public MusicService service;
    public List mediaItems;
    public int startIndex;
    public long startPositionMs;

    @Override
    public final Object produce() {
        return MusicService.Callback.resolveMediaItems(this.service, this.mediaItems, this.startIndex, this.startPositionMs);
    }
}
