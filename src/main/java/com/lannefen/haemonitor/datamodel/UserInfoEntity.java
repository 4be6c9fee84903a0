/*
 * Carries the device user's profile as one mutable bean with a getter and a setter for each field.
 * Storage fills it from and writes it to the user table, and Synchronizer sends and receives that
 * table as a whole row. Fields start null and stay null until set; nothing here checks or converts
 * a value. The test suite reads the stored email back through it after registering or logging in.
 */
package com.lannefen.haemonitor.datamodel;

import java.util.Date;

/**
 * The one row of hae_user_info. State, diagnosis and country are stored as codes (see
 * EncoderDecoder); "--" is the state of a user outside the US. The country has no column: storage
 * keeps it in the "general_pref" preferences.
 */
public class UserInfoEntity extends Entity {

	/**
	 * Fixed so an instance serialized before a compatible change to the fields can still be read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	private String firstname;
	private String lastname;
	/**
	 * After registration or log in, the tests expect this to equal the address that was entered.
	 */
	private String username;
	private String email;
	private Date birthdate;
	private String gender;
	/**
	 * Weight and height are kept apart from their units, so a value means nothing without its unit
	 * field; weight is whole, height may have decimals.
	 */
	private Integer weight;
	private String weightUnit;
	private Double height;
	private String heightUnit;
	private String phone;
	private String diagnosis;
	private String diagnosedOther;
	private Date diagnoseddate;
	private String street;
	private String city;
	/**
	 * Tested by DoctorReminder: exactly "--" opens the manual doctor form, while null or any other
	 * code opens the doctor search.
	 */
	private String state;
	private String zip;
	/**
	 * Held here with the other fields, although it is saved elsewhere, so callers read and set it
	 * like any other field.
	 */
	private String country;
	private String medsSurvey;
	/**
	 * The underscore is kept in the accessor names too, so code that looks the property up by name
	 * must use getEmail_notification.
	 */
	private String email_notification;

	/**
	 * Only the key is set; every profile field is null until a setter or storage fills it.
	 */
	public UserInfoEntity(EntityKey entityKey) {
		super(entityKey);
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public String getWeightUnit() {
		return weightUnit;
	}

	public void setWeightUnit(String weightUnit) {
		this.weightUnit = weightUnit;
	}

	public Double getHeight() {
		return height;
	}

	public void setHeight(Double height) {
		this.height = height;
	}

	public String getHeightUnit() {
		return heightUnit;
	}

	public void setHeightUnit(String heightUnit) {
		this.heightUnit = heightUnit;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getDiagnosis() {
		return diagnosis;
	}

	public void setDiagnosis(String diagnosis) {
		this.diagnosis = diagnosis;
	}

	public String getDiagnosedOther() {
		return diagnosedOther;
	}

	public void setDiagnosedOther(String diagnosedOther) {
		this.diagnosedOther = diagnosedOther;
	}

	public Date getDiagnoseddate() {
		return diagnoseddate;
	}

	public void setDiagnoseddate(Date diagnoseddate) {
		this.diagnoseddate = diagnoseddate;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getMedsSurvey() {
		return medsSurvey;
	}

	public void setMedsSurvey(String medsSurvey) {
		this.medsSurvey = medsSurvey;
	}

	public String getEmail_notification() {
		return email_notification;
	}

	public void setEmail_notification(String email_notification) {
		this.email_notification = email_notification;
	}
}
