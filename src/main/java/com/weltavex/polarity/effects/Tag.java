/*
 * Declares an empty interface with no methods.
 */
package com.weltavex.polarity.effects;

public interface Tag {
}
