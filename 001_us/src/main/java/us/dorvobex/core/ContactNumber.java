package us.dorvobex.core;

public class ContactNumber {
	
	String type; //mobile, home etc/address
	String destination; //number or email address
	long contactId; //id of contact this is linked to
	String method;

	public String getMethod() {return method; }

	public void setMethod(String method) { this.method=method; }

	public long getContactId() {return contactId; }
	public void setContactId(long contactId) {this.contactId = contactId;	}
	
	public String getDestination() {return destination;	}
	public void setDestination(String number) {	this.destination = number; }

	public String getType() {return type;	}
	public void setType(String type) {this.type = type;	}
	
	
}
