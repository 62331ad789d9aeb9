package com.weltavex.polarity;

/**
 * Host handed to {@link GameScreen} when it is created.
 */
public interface ScreenHost {
}
