/*
 * Prints to standard output the screen's title, the title and description of each laid-out row,
 * the now-playing line and the descriptions of the visible controls; it asserts nothing.
 */
package com.dorvavex.kubarmu;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: launches the screen under Robolectric as the launcher would and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Start {
    /**
     * getChildCount counts only the rows laid out on screen, so the class's h720dp height decides
     * how many rows print.
     */
    @Test
    public void show() {
        Host.reset();
        Audio454277 screen = Host.open().get();
        System.out.println("Title: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        StringBuilder controls = new StringBuilder("Controls:");
        // The parent of the play button is treated as the control bar, and only the children that
        // are VISIBLE in it are listed.
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.play).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                controls.append(" [").append(button.getContentDescription()).append(']');
            }
        }
        System.out.println(controls);
    }
}
