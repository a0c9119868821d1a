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
  public final void onError(String message, int errorCode) {
    // Only error codes ERROR_NO_PATH and ERROR_UNREADABLE record the message on the owner; all
    // other codes are ignored.
    if (errorCode == AudioRequest.ERROR_NO_PATH || errorCode == AudioRequest.ERROR_UNREADABLE) {
      owner.errorMessage = message;
    }
  }
}
