/*
 * A single-value enum, so the only ordinal that can be sent is 0.
 */
package cm.stRock;

/**
 * How the player reaches its tracks; sent as the ordinal in PLAYER_TYPE extras.
 */
public enum PlayerType {
    STREAM
}
