/*
 * Supplies one format argument, resolved whenever a FormatText is localized.
 */
package com.weltavex.polarity.text;

public interface TextArg {
	Object resolve();
}
