package com.prinovan.sukisivam;

/**
 * Forwards track results for one item to the activity and keeps the text of error-type messages.
 */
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
        Audioplayer_1619445172_5023e6709a.onTrackResult(activity, item, result);
    }
    
    @Override
    public final void onError(String message, int type) 
    {
        // Only message types -3 and -1 are stored; all other types are ignored.
        if (type == -3 || type == -1)
        {
        	activity.errorMessage = message;
        }        
    }
}
