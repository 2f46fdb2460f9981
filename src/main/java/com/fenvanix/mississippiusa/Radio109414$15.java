package com.fenvanix.mississippiusa;

final class Radio109414$15 implements PlaybackCallbacks.DataCallback {
    Radio109414$15(Radio109414 activity, AudioItem p_item) {
        radio = activity;
        item = p_item;
    }

    final Radio109414 radio;
    final AudioItem item;

    @Override
    public final void onLoadResult(LoadResult p_result) {
        com.fenvanix.mississippiusa.Radio109414.access$3100(radio, item, p_result);
    }

    @Override
    public final void onLoadError(String html, int errorType) {
        // Only error types -3 and -1 store the returned html on the activity. Other types are
        // ignored.
        switch(errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
