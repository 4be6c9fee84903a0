/*
 * Carries a user's about-me text, which only its getter exposes.
 */
package com.lannefen.haemonitor.datamodel;

public class UserProfile {

	private String aboutMe;

	public String getAboutMe() {
		return aboutMe;
	}
}
