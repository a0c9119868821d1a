/*
 * Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry here
 * serves: it holds a preference's bound view and finds the views inside it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        // Looks up every time, unlike preference-v7's, which caches.
        return itemView.findViewById(id);
    }
}
