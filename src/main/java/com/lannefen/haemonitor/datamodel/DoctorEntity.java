/*
 * Holds one doctor's contact details as plain strings under its row key: the names, state, NPI
 * number, email and phone.
 */
package com.lannefen.haemonitor.datamodel;

/**
 * A row of hae_doctor. The state is stored as its code (see EncoderDecoder).
 */
public class DoctorEntity extends Entity {

	private static final long serialVersionUID = 1L;

	private String firstName;
	private String lastName;
	/**
	 * A two-letter code such as "NY", or "--" outside the US. A label from us_states_doctor maps
	 * back through getOriginalString, which skips that array's first entry.
	 */
	private String state;
	/**
	 * Kept as a string, so leading zeros survive and no format is checked here.
	 */
	private String npiNumber;
	private String email;
	private String phone;

	public DoctorEntity(EntityKey entityKey) {
		super(entityKey);
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNpiNumber() {
		return npiNumber;
	}

	public void setNpiNumber(String npiNumber) {
		this.npiNumber = npiNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
