package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's shared playback preferences. */
public final class PodcastPreferences {

    /** Preference key of the player type, the name of a {@link PlayerType} constant. */
    private static final String KEY_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /**
     * The player type kept in the app's default preferences; {@link PlayerType#STREAM} when none
     * (or an unknown one) is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
