/*
 * Pages through shared photos from PhotoTherapyService into a list backed by the photos field.
 * Each page's thumbnails are downloaded in the same background task and kept in thumbs by photo
 * id. loadPhotos is the one loader: offset 0 replaces the list (on open, on a filter change, and
 * after a love or an upload succeeds), and a positive offset appends. The loading flag holds off a
 * second fetch from scrolling. Loving, flagging and uploading each call the service on a
 * background task, and failures are reported by toast. A captured or picked image goes to a
 * caption dialog before it is uploaded.
 */
package com.lannefen.haemonitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torvifen.canone.CanOne;
import com.lannefen.haemonitor.datamodel.PhotoObject;
import com.lannefen.haemonitor.server.PhotoTherapyService;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Photo therapy: the shared photos, most recent or most loved (filter spinner), fetched a page at
 * a time as the list is scrolled to its end. A tap loves a photo or flags it; the add button takes
 * a photo from the camera or the gallery and uploads it with a caption.
 */
public class PhotoTherapyActivity extends Activity {

	/**
	 * Spinner position 0; any other position is treated as most loved.
	 */
	private static final int FILTER_MOST_RECENT = 0;
	private static final int CAMERA_REQUEST = 1;
	private static final int GALLERY_REQUEST = 2;

	private PhotoTherapyService service;
	private List<PhotoObject> photos = new ArrayList<PhotoObject>();
	/**
	 * Filled before a page reaches the list. A failed download leaves no entry, so that cell shows
	 * no image.
	 */
	private HashMap<Integer, Bitmap> thumbs = new HashMap<Integer, Bitmap>();
	private ArrayAdapter<PhotoObject> adapter;
	private TextView txtLoader;
	/**
	 * The spinner position last acted on; a task compares its own copy with it to drop stale
	 * pages.
	 */
	private int filter = FILTER_MOST_RECENT;
	/**
	 * True from a loadPhotos call until its result arrives; only the scroll listener checks it.
	 */
	private boolean loading = false;

	@Override
	public void onStart() {
		super.onStart();
		CanOne.open();
	}

	@Override
	public void onStop() {
		super.onStop();
		CanOne.close();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CanOne.logState("photo_therapy_page");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_therapy);

		service = new PhotoTherapyService(this);
		txtLoader = (TextView) findViewById(R.id.pt_loader_txv);

		ListView list = (ListView) findViewById(R.id.photo_therapy_list);
		adapter = new ArrayAdapter<PhotoObject>(this, R.layout.cell_photo_therapy, photos) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell gets every field set again, including a null image when the
				// thumbnail is missing.
				View cell = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.cell_photo_therapy, parent, false);
				PhotoObject photo = getItem(position);
				((ImageView) cell.findViewById(R.id.pt_img_thumb)).setImageBitmap(thumbs.get(photo.getId()));
				((TextView) cell.findViewById(R.id.pt_txt_caption)).setText(photo.getCaption());
				((TextView) cell.findViewById(R.id.pt_txt_by)).setText(getString(R.string.pt_posted_by, photo.getAuthor()));
				((TextView) cell.findViewById(R.id.pt_txt_love)).setText(getString(
						photo.isVoted() ? R.string.pt_lbl_you_and_love_this : R.string.pt_lbl_love_this, photo.getVotes()));
				return cell;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPhotoChoices(photos.get(position));
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// The next page is fetched once the last loaded photo is on screen and the server
			// has more.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: with 20 photos loaded and rows 15 to 19 visible, 15 + 5 >= 20; if
				// getTotalPhotos is 35, the next call asks for offset 20. totalItemCount > 0 keeps
				// an empty list from triggering this.
				if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& photos.size() < service.getTotalPhotos()) {
					loadPhotos(photos.size());
				}
			}
		});

		((Spinner) findViewById(R.id.pt_spinner_filters)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its first selection; position 0 matches the default
				// filter, so only a real change reloads from offset 0.
				if (position != filter) {
					filter = position;
					loadPhotos(0);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.pt_btn_add_a_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddPhotoChoices();
			}
		});

		loadPhotos(0);
	}

	/**
	 * Offset 0 starts the list again; a greater offset appends the next page.
	 */
	private void loadPhotos(final int offset) {
		// Set before the task starts, so onScroll cannot start another page meanwhile.
		loading = true;
		txtLoader.setText(R.string.pt_loading);
		txtLoader.setVisibility(View.VISIBLE);
		// Captured now, so each page is matched to the filter it was asked for.
		final int taskFilter = filter;

		new AsyncTask<Void, Void, List<PhotoObject>>() {

			@Override
			protected List<PhotoObject> doInBackground(Void... params) {
				List<PhotoObject> page = taskFilter == FILTER_MOST_RECENT ? service.getImages(offset) : service.getImagesMostLoved(offset);
				if (page != null) {
					for (PhotoObject photo : page) {
						try {
							// One download per photo on the background thread. A failure is
							// printed and skipped, so one bad thumbnail does not lose the page.
							thumbs.put(photo.getId(), BitmapFactory.decodeStream(new URL(photo.getUrlThumb()).openStream()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return page;
			}

			@Override
			protected void onPostExecute(List<PhotoObject> page) {
				// Cleared for dropped and failed pages as well, so scrolling can try again.
				loading = false;
				// A page for a filter no longer selected is dropped.
				if (taskFilter != filter)
					return;
				if (page == null) {
					txtLoader.setText(R.string.pt_download_photos_error_message);
					return;
				}
				txtLoader.setVisibility(View.GONE);
				// Offset 0 replaces the list; any other offset appends the page after the photos
				// already shown.
				if (offset == 0)
					photos.clear();
				photos.addAll(page);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private void showPhotoChoices(final PhotoObject photo) {
		new AlertDialog.Builder(this)
			.setItems(R.array.pt_others_pics_more_choices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 of the choices array loves the photo; any other index goes to the
					// flag confirmation.
					if (which == 0)
						lovePhoto(photo);
					else
						confirmFlagAbuse(photo);
				}
			})
			.show();
	}

	private void lovePhoto(final PhotoObject photo) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				return service.ratePhoto(photo.getId());
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On success the whole list reloads from offset 0.
				if (result) {
					loadPhotos(0);
				} else {
					String msg = service.getErrorMessage();
					// The service's own message comes first; a null message falls back to the
					// generic text.
					Toast.makeText(PhotoTherapyActivity.this, msg != null ? msg : getString(R.string.pt_rate_photo_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}

	private void confirmFlagAbuse(final PhotoObject photo) {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.attention)
			.setMessage(R.string.pt_dialog_confirm_flag_abuse)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {
							// Sent with true; only a failure is reported, and the list is not
							// reloaded.
							return service.flagAbuse(photo.getId(), true);
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (!result)
								Toast.makeText(PhotoTherapyActivity.this, R.string.pt_connection_error_message, Toast.LENGTH_LONG).show();
						}
					}.execute();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	private void showAddPhotoChoices() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.pt_dialog_add_a_photo_title)
			.setItems(R.array.pt_add_photo_dialog_choices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 uses the camera and any other index the gallery; the request code
					// then picks the decoding path in onActivityResult.
					if (which == 0)
						startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
					else
						startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
				}
			})
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are ignored; a null bitmap from either path also opens no
		// dialog.
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		Bitmap bitmap = null;
		if (requestCode == CAMERA_REQUEST) {
			// The camera hands back a small picture in the "data" extra.
			bitmap = (Bitmap) data.getExtras().get("data");
		} else if (requestCode == GALLERY_REQUEST) {
			try {
				// Decoded at full size from the picked content URI; a read failure leaves bitmap
				// null.
				bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null)
			showAddPhotoDialog(bitmap);
	}

	private void showAddPhotoDialog(final Bitmap bitmap) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.pt_dialog_add_a_photo_title);
		dialog.setContentView(R.layout.pt_add_photo);
		((ImageView) dialog.findViewById(R.id.pt_img_add_photo_preview)).setImageBitmap(bitmap);
		dialog.findViewById(R.id.pt_btn_add_photo_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.pt_btn_add_photo_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The caption is read before the dialog is dismissed; the upload then runs in the
				// background, and a success reloads from offset 0.
				final String caption = ((EditText) dialog.findViewById(R.id.pt_edt_add_photo_caption)).getText().toString();
				dialog.dismiss();
				new AsyncTask<Void, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						// The bitmap and caption are wrapped in a new PhotoObject for the service.
						return service.uploadImage(new PhotoObject(bitmap, caption));
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (result)
							loadPhotos(0);
						else
							Toast.makeText(PhotoTherapyActivity.this, R.string.pt_add_photo_error_message, Toast.LENGTH_LONG).show();
					}
				}.execute();
			}
		});
		dialog.show();
	}
}
