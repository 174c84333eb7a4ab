/*
 * Plain holder for a user's name, email, password, postal address and fbID, each read and written
 * through a pair of overloaded accessors named after the field. The constructor sets every field
 * to "", so getters return "" rather than null until something is stored. Setters store their
 * argument as given, null included.
 */
package us.dorvobex.core;

public class UserProfile {

	private String first;
	private String last;
	private String email;
	private String password;
	private String address;
	private String address2;
	private String city;
	private String state;
	private String zip;
	private String fbID;

	public UserProfile() {
		firstName("");
		lastName("");
		email("");
		fbID("");
		password("");
		address("");
		address2("");
		city("");
		state("");
		zip("");
	}

	public void firstName(String value) {
		first = value;
	}

	public String firstName() {
		return first;
	}

	public void lastName(String value) {
		last = value;
	}

	public String lastName() {
		return last;
	}

	public void email(String value) {
		email = value;
	}

	public String email() {
		return email;
	}

	public void password(String value) {
		password = value;
	}

	public String password() {
		return password;
	}

	public void address(String value) {
		address = value;
	}

	public String address() {
		return address;
	}
	
	public void address2(String value) {
		address2 = value;
	}

	public String address2() {
		return address2;
	}

	public void city(String value) {
		city = value;
	}

	public String city() {
		return city;
	}

	public void state(String value) {
		state = value;
	}

	public String state() {
		return state;
	}

	public void zip(String value) {
		zip = value;
	}

	public String zip() {
		return zip;
	}
	
	public void fbID(String value) {
		fbID = value;
	}

	public String fbID() {
		return fbID;
	}

}
