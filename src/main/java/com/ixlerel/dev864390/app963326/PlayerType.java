/*
 * A single-value enum; STREAM is the only player type.
 */
package com.ixlerel.dev864390.app963326;

/** How the audio screens play their tracks: through AudioService, streaming web tracks. */
public enum PlayerType {
    STREAM
}
