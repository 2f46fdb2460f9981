/*
 * Routes a ShoutcastInfoTask download outcome to Radio109407.showTrackInfo for the item captured
 * at construction.
 */
package com.fenvanix.mississippiusa;

/**
 * Keeps the item the request was made for, so the downloaded info is shown for that item.
 */
final class Radio109407StatusPageCallback implements ShoutcastInfoTask.DownloadCallback {

  Radio109407StatusPageCallback(final Radio109407 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item; 
  }
  
  final Radio109407 radio;
  final AudioItem item;
  
  @Override
  public final void onError(final String response, final int responseCode) {
    // only the response codes -3 and -1 keep the response text
    switch(responseCode) {
	  case -3:
	  case -1: {
        // Overwrites any earlier text. Other codes leave lastBadHtml unchanged.
        radio.lastBadHtml = response;
		break;
	  }
	}
    // Reached for every response code; for example, -2 keeps lastBadHtml as it was and still shows
    // DownloadResult.empty().
    radio.showTrackInfo(item, DownloadResult.empty());
  }
  
  @Override
  public final void onDownloaded(final DownloadResult result) {
    // A successful result is passed on unchanged.
    radio.showTrackInfo(item, result);
  }
}
