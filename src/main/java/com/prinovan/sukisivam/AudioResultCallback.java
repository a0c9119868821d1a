package com.prinovan.sukisivam;

final class AudioResultCallback implements AudioRequest.ResultListener {
  final Audioplayer_1619450319_18e9599dd8 owner;

  final AudioItem item;

  AudioResultCallback(Audioplayer_1619450319_18e9599dd8 audioplayer,
      AudioItem item) {
    this.owner = audioplayer;
    this.item = item;
  }

  @Override
  public final void onResult(AudioResult result) {
    // Forwards the loaded result to the owner together with the item it was requested for.
    Audioplayer_1619450319_18e9599dd8.onTrackResult(owner, item, result);
  }

  @Override
  public final void onError(String audioId, int result) {
    // Only status codes -3 and -1 record the audio ID on the owner; all other codes are ignored.
    if (result == -3 || result == -1) {
      owner.lastAudioId = audioId;
    }
  }
}
