/*
 * Builds a photo in one of two ways: from a map listed by the photo service, or from a bitmap and
 * caption for upload. An upload photo leaves id and votes at 0, voted false, and author and
 * thumbnail null.
 */
package com.lannefen.haemonitor.datamodel;

import android.graphics.Bitmap;

import com.lannefen.haemonitor.server.PhotoTherapyService;

import java.util.HashMap;

/**
 * A photo as the photo service lists it (its SERVICE_FIELD_* keys), or a new one to upload.
 */
public class PhotoObject {

	private int id;
	private String caption;
	private int votes;
	private boolean voted;
	private String author;
	private String urlThumb;
	/**
	 * Set only by the upload constructor; listed photos have a null bitmap.
	 */
	private Bitmap bitmap;

	public PhotoObject(HashMap<String, Object> photo) {
		// The cast to Number accepts Integer, Long or Double values from parsing. A missing key
		// throws NullPointerException and a non-number throws ClassCastException.
		id = ((Number) photo.get(PhotoTherapyService.SERVICE_FIELD_ID)).intValue();
		caption = (String) photo.get(PhotoTherapyService.SERVICE_FIELD_CAPTION);
		votes = ((Number) photo.get(PhotoTherapyService.SERVICE_FIELD_VOTES)).intValue();
		// A missing or non-Boolean value reads as false instead of throwing.
		voted = Boolean.TRUE.equals(photo.get(PhotoTherapyService.SERVICE_FIELD_VOTED));
		author = (String) photo.get(PhotoTherapyService.SERVICE_FIELD_AUTHOR);
		urlThumb = (String) photo.get(PhotoTherapyService.SERVICE_FIELD_URL_THUMB);
	}

	public PhotoObject(Bitmap bitmap, String caption) {
		this.bitmap = bitmap;
		this.caption = caption;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public int getVotes() {
		return votes;
	}

	public boolean isVoted() {
		return voted;
	}

	public String getAuthor() {
		return author;
	}

	public String getUrlThumb() {
		return urlThumb;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
