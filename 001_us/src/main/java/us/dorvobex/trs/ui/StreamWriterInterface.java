/*
 * Receives caption text pushed one word at a time, with or without its type.
 */
package us.dorvobex.trs.ui;

import us.dorvobex.core.Caption;

public interface StreamWriterInterface {
	public void pushText(String word, Caption.TextType theType);
	public void pushText(String word);
}
