package net.mivorio.dev260045.app790927;

/** Kind of player a screen drives; the stations only play streams. */
public enum PlayerType {
    STREAM
}
