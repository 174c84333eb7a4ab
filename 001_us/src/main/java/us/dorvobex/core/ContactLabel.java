package us.dorvobex.core;

/**
 * Section row of the contacts list, e.g. "A" or "0-9", placed before the contacts it heads.
 */
public class ContactLabel extends ContactBase {

	private String label;

	public String getLabel() { return this.label; }
	public void setLabel(String label) { this.label=label; }

}
