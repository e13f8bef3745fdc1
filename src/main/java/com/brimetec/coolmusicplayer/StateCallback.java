/*
 * Holds the arguments of a paged child-browse request and, when produce() is called, returns what
 * MusicService.Callback.getChildrenPage gives for them.
 */
package com.brimetec.coolmusicplayer;

import unnamed.BrowseParams;
import unnamed.Producer;

public final class StateCallback implements Producer {
    public MusicService service;
    public String parentId;
    public int page;
    public int pageSize;
    public BrowseParams params;

    @Override
    public final Object produce() {
        return MusicService.Callback.getChildrenPage(this.service, this.parentId, this.page, this.pageSize, this.params);
    }
}
