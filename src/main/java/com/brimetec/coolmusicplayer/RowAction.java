package com.brimetec.coolmusicplayer;

/** Runs once per listed row. */
public interface RowAction {
    void onRow();
}
