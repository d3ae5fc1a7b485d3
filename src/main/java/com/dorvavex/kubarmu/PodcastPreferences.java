/*
 * Reads the player type saved under PLAYER_TYPE in private preferences, or STREAM when unset;
 * Enum.valueOf throws on an unknown name.
 */
package com.dorvavex.kubarmu;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.dorvavex.kubarmu.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
