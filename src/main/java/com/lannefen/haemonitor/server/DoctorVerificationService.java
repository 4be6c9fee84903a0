package com.lannefen.haemonitor.server;

import android.content.Context;

import com.lannefen.haemonitor.datamodel.DoctorEntity;

import java.util.HashMap;

/**
 * 
 * This class asks the server to verify a doctor.
 * 
 * 
 */
public class DoctorVerificationService {

	private Context ctx;

	public DoctorVerificationService(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Sends the doctor's first name, last name and state to the server for
	 * verification.
	 * @param doctor
	 * @return the server response
	 */
	public HashMap<Object, Object> verifyDoctor(DoctorEntity doctor) {
		RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL_COMMON, ctx);
		return restClientFacade.verifyDoctor(doctor.getFirstName(), doctor.getLastName(), doctor.getState());
	}
}
