package com.prinovan.sukisivam;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts each player screen under Robolectric as Android does,
 * with its playlist manager, and prints its title and the tracks it lists. Its name keeps it out
 * of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {
    @Test
    public void startEachScreen() {
        for (Class<? extends PlayerActivity> screen : new PlayerScreenTest().screens()) {
            // Clears the current playlist before each screen is started.
            Robolectric.buildActivity(screen).get().setCurrentPlaylist(null);
            PlayerActivity activity = PlayerScreenTest.start(screen);
            System.out.println(activity.getTitle());
            ListAdapter tracks = PlayerScreenTest.trackList(activity).getAdapter();
            // A screen with no adapter prints only its title; items are numbered from 1.
            for (int i = 0; null != tracks && i < tracks.getCount(); ++i) {
                System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
            }
        }
    }
}
