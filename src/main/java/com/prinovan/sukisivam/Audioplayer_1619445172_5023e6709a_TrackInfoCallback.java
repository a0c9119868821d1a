/*
 * Receives track metadata for one item and copies it into the activity's fields, with the title
 * and description taken from the item. It then refreshes the text and controls and replaces dialog
 * 3 with dialog 2.
 */
package com.prinovan.sukisivam;

final class Audioplayer_1619445172_5023e6709a_TrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1619445172_5023e6709a activity;
    final AudioItem item;    

    Audioplayer_1619445172_5023e6709a_TrackInfoCallback(Audioplayer_1619445172_5023e6709a activity, 
        AudioItem audioItem) 
    {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.stopTimeout();
        activity.trackTitle = this.item.title;
        // Null track info gives the same blank artist, album and year that EmptyInfoRunnable sets.
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The comment is always blank, and the description comes from the item, not from
        // trackInfo.
        activity.trackComment = "";
        activity.trackDescription = this.item.description;
        activity.refreshInfoText();
        activity.showTrackInfo = true;
        activity.refreshControls();
        activity.showDialog(2);
    }
}
