/*
 * Adapts AudioRequest callbacks for one item. Results go to the activity's static onTrackResult
 * together with the bound activity and item, and error messages are kept for later use.
 */
package com.prinovan.sukisivam;

final class Audioplayer_1619445172_5023e6709a_ResultListener implements AudioRequest.ResultListener
{
    final Audioplayer_1619445172_5023e6709a activity;
    final AudioItem item;    
    
    Audioplayer_1619445172_5023e6709a_ResultListener(Audioplayer_1619445172_5023e6709a activity, 
        AudioItem audioItem) 
    {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onResult(AudioResult result) 
    {
        // Passes the activity and item captured at construction, so each listener serves exactly
        // one request's item.
        Audioplayer_1619445172_5023e6709a.onTrackResult(activity, item, result);
    }
    
    @Override
    public final void onError(String message, int errorCode) 
    {
        // Only error codes ERROR_NO_PATH and ERROR_UNREADABLE are stored; all other codes are
        // ignored.
        if (errorCode == AudioRequest.ERROR_NO_PATH || errorCode == AudioRequest.ERROR_UNREADABLE)
        {
        	// Replaces any earlier message; for the codes filtered out above, errorMessage keeps
        	// its previous value.
        	activity.errorMessage = message;
        }        
    }
}
