/*
 * On produce(), returns the result of MusicService.Callback.resumePlayback for the assigned
 * service.
 */
package com.brimetec.coolmusicplayer;

import unnamed.Producer;

public final class ServiceCallback implements Producer {
    public MusicService service;

    @Override
    public final Object produce() {
        return MusicService.Callback.resumePlayback(this.service);
    }
}
