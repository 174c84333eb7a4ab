/*
 * Serializable caption pairing a text kind with its text.
 */
package us.dorvobex.core;

import java.io.Serializable;

public class Caption implements Serializable {

	public enum TextType { STATUS_TEXT, OPERATOR_TEXT, USER_TEXT };
	
	TextType theType;
	String theBuffer;

	public TextType type() {
		return theType;
	}
	
	public void type(TextType val) {
		theType = val;
	}
	
	public String text() {
		return theBuffer;
	}
	
	public void text(String val) {
		theBuffer = val;
		// Guarantees a trailing space, so "hi" is stored as "hi "; a null value throws here.
		if (!theBuffer.endsWith(" "))
			theBuffer += " ";
	}
}
