/*
 * Load callback for one audio item. A successful load shows that item's track info on the
 * Radio218232 screen, and error codes -3 and -1 store the failing URL in radio.lastBadHtml; other
 * codes are ignored.
 */
package com.mivorio.dev689882.app761068;

final class RadioLoadCallback implements LoadListener.LoadCallback {
    final Radio218232 radio;
    final AudioItem item;

    RadioLoadCallback(Radio218232 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onLoaded(LoadResult loadResult) {
        radio.showTrackInfo(this.item,loadResult);
    }

    @Override
    public void onError(String url, int statusCode) {
        // error codes reported by the loader
        switch (statusCode){
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;
        }
    }
}
