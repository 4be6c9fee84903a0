package com.lannefen.haemonitor.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannefen.haemonitor.datamodel.PhotoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpStatus;

/**
 * 
 * This class will contain service that is connect to photo therapy system and
 * download,upload the images, and translate the result to a list of object.
 * 
 * 
 */
public class PhotoTherapyService {

	@SuppressWarnings("unused")
	private static final String TAG = "PhotoTherapyService";

	// fields of the photo service response
	public static final String SERVICE_FIELD_ID = "nid";
	public static final String SERVICE_FIELD_CAPTION = "node_title";
	public static final String SERVICE_FIELD_VOTES = "node_data_field_votes_field_votes_value";
	public static final String SERVICE_FIELD_VOTED = "voted";
	public static final String SERVICE_FIELD_TIMESTAMP = "node_created";
	public static final String SERVICE_FIELD_AUTHOR = "display_name";
	public static final String SERVICE_FIELD_URL_THUMB = "url_thumb";
	public static final String SERVICE_FIELD_URL = "url";
	public static final String SERVICE_FIELD_FLAGS = "flags";
	public static final String SERVICE_FIELD_USER_ID = "users_uid";

	private String errorMessage;
	private Context ctx;
	private Integer totalPhotos = -1;
	private int responseCode = HttpStatus.SC_OK;

	public PhotoTherapyService(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * This method will download the list of pictures, translate it to a list of
	 * PhotoObject and return it.
	 * 
	 * 
	 * @return List of PhotoObject, or null if the server returns no entities or the request fails.
	 */
	public List<PhotoObject> getImages(int offset) {
		List<PhotoObject> returnImageList = new ArrayList<PhotoObject>();

		RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
		try {
			SharedPreferences pref = ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
			String sessionName = pref.getString("session_name", "");
			String sessionID = pref.getString("session_id", "");
			HashMap<Object, Object> images = restClientFacade.getImages(sessionName, sessionID, offset);
			if (images.get("count") != null) {
				totalPhotos = (Integer) images.get("count");
			}
			setResponseCode(restClientFacade.getResponseCode());
			Object[] returnImages = (Object[]) images.get("entities");

			if (returnImages != null) {
				for (int i = 0; i < returnImages.length; i++) {
					if (returnImages[i] == null || !returnImages[i].getClass().equals(HashMap.class)) {
						continue;
					}
					HashMap<String, Object> photo = (HashMap<String, Object>) returnImages[i];
					returnImageList.add(new PhotoObject(photo));
				}
				return returnImageList;
			}
			returnImageList = null;
		} catch (Exception e) {
			e.printStackTrace();
			returnImageList = null;
		}
		return returnImageList;
	}

	/**
	 * This method will download the list of most loved pictures, translate it
	 * to a list of PhotoObject and return it.
	 * 
	 * 
	 * @return List of PhotoObject, or null if the server returns no entities or the request fails.
	 */
	public List<PhotoObject> getImagesMostLoved(int offset) {
		List<PhotoObject> returnImageList = new ArrayList<PhotoObject>();

		RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
		try {
			SharedPreferences pref = ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
			String sessionName = pref.getString("session_name", "");
			String sessionID = pref.getString("session_id", "");
			HashMap<Object, Object> images = restClientFacade.getImagesMostLoved(sessionName, sessionID, offset);
			if (images.get("count") != null) {
				totalPhotos = (Integer) images.get("count");
			}
			setResponseCode(restClientFacade.getResponseCode());
			Object[] returnImages = (Object[]) images.get("entities");

			if (returnImages != null) {
				for (int i = 0; i < returnImages.length; i++) {
					if (returnImages[i] == null || !returnImages[i].getClass().equals(HashMap.class)) {
						continue;
					}
					HashMap<String, Object> photo = (HashMap<String, Object>) returnImages[i];
					returnImageList.add(new PhotoObject(photo));
				}
				return returnImageList;
			}
			returnImageList = null;
		} catch (Exception e) {
			e.printStackTrace();
			returnImageList = null;
		}
		return returnImageList;
	}

	/**
	 * This method will upload the image to PT system.
	 * 
	 * @param photoObject
	 * @return
	 */
	public boolean uploadImage(PhotoObject photoObject) {

		RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
		SharedPreferences pref = ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		String sessionName = pref.getString("session_name", "");
		String sessionID = pref.getString("session_id", "");
		return restClientFacade.uploadImage(sessionName, sessionID, photoObject.getBitmap(), photoObject.getCaption());

	}

	/**
	 * This method will Rate a Photo for the current user for the current
	 * photoID.
	 * 
	 * @param nid
	 *            The id of the photo the user is voting on.
	 * 
	 * @return
	 */
	public boolean ratePhoto(int nid) {
		RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
		SharedPreferences pref = ctx.getSharedPreferences("general_pref", Context.MODE_PRIVATE);
		String sessionName = pref.getString("session_name", "");
		String sessionID = pref.getString("session_id", "");
		boolean result = restClientFacade.ratePhoto(sessionName, sessionID, nid);
		if (!result) {
			setErrorMessage(restClientFacade.getErrorMessage());
		}
		return result;
	}

	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	private void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * Obtain total number of available photos
	 * 
	 * @return
	 */
	public int getTotalPhotos() {
		return this.totalPhotos;
	}

	/**
	 * Send request for flagging specific photo as abused
	 * 
	 * @param nid
	 * @param abuse
	 * @return
	 */
	public Boolean flagAbuse(Integer nid, Boolean abuse) {
		RestClientFacade restClientFacade = new RestClientFacade(AddressConstants.SERVER_URL, ctx);
		return restClientFacade.ptFlagAbuse(nid, abuse);
	}

}
