/*
 * ShowFetchedTrackInfo implements this and blanks the tags when it is given a null info.
 */
package com.jalnobex.msaddiq;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
