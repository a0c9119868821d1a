/*
 * Bridges an AudioRequest to the owner: results go to onTrackResult with the AudioItem fixed at
 * construction, and errors may set the owner's errorMessage.
 */
package com.prinovan.sukisivam;

final class Audioplayer_1619445592_251fccd72e_ResultListener implements AudioRequest.ResultListener {
	private final Audioplayer_1619445592_251fccd72e owner;

	private final AudioItem item;

	Audioplayer_1619445592_251fccd72e_ResultListener(Audioplayer_1619445592_251fccd72e owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		owner.onTrackResult(item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these error codes keep their message
		switch (errorCode) {
			// Any other code leaves errorMessage at its earlier value.
			case AudioRequest.ERROR_NO_PATH:
			case AudioRequest.ERROR_UNREADABLE:
				owner.errorMessage = message;
				break;
		}
	}
}
