/*
 * A Runnable that fills the activity's track-info fields from the item alone. It takes the title
 * and description from the item and blanks artist, album, year and comment, then refreshes the
 * text and controls and replaces dialog 3 with dialog 2.
 */
package com.prinovan.sukisivam;

final class Audioplayer_1619445172_5023e6709a_EmptyInfoRunnable
  implements Runnable
{
  final Audioplayer_1619445172_5023e6709a activity;
  final AudioItem item;
  
  Audioplayer_1619445172_5023e6709a_EmptyInfoRunnable(Audioplayer_1619445172_5023e6709a activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopTimeout();
    // The same field updates as TrackInfoCallback makes when it gets null track info.
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshInfoText();
    this.activity.showTrackInfo = true;
    this.activity.refreshControls();
    this.activity.showDialog(2);
  }
}
