/*
 * Deferred call object whose produce() forwards to one of two MusicService.Callback helpers,
 * picked by the kind fixed at construction; service and argument must be assigned before produce()
 * runs, and argument is cast to match that kind.
 */
package com.brimetec.coolmusicplayer;

import java.util.List;

import unnamed.Producer;

public final class SwitchCallback implements Producer {
    public final int kind;
    public MusicService service;
    public Object argument;

    public SwitchCallback(int kind) {
        this.kind = kind;
    }

    // Kind 0 carries an item id; any other kind carries a list of added items.
    @Override
    public final Object produce() {
        switch (this.kind) {
            case 0:
                return MusicService.Callback.getItemResult(this.service, (String) this.argument);
            default:
                return MusicService.Callback.resolveAddedItems((List) this.argument, this.service);
        }
    }
}
