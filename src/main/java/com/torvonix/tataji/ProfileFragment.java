/*
 * Shows the signed-in child's profile from the shared session, lets the user edit and save it,
 * change the password, pick a center and replace the profile picture. On creation it fills the
 * read-only text views from the session, loads the picture and asks the backend for the center
 * list, which fills the spinner and decides which center the underlined center name opens. The
 * host activity switches modes by calling showEditFields and hideEditFields, and calls saveProfile
 * to validate the edit fields and post them. A successful save replaces the session's child with
 * the server's copy and redraws the read-only views. Camera and gallery results are started on the
 * host activity, so they come back there and not to this fragment.
 */
package com.torvonix.tataji;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.soundcloud.android.crop.Crop;
import com.torvonix.tataji.centerlist.CenterSucces;
import com.torvonix.tataji.common.Center;
import com.torvonix.tataji.common.Children;
import com.torvonix.tataji.common.Response;
import com.torvonix.tataji.common.SQLiteDB;
import com.torvonix.tataji.common.Session;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Needs a non-null child in the session before its view is created, since every view-building step
 * reads from it.
 */
public class ProfileFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	CustomActivity activity;
	private View view;
	/**
	 * Index of the center the center-name link opens; set from the matching name when the list
	 * loads, and from the spinner when a save is submitted.
	 */
	private int selectPosition;
	Spinner spnCenter;
	private String spnSelectedCenter;
	/**
	 * Id of the center last chosen in the spinner; it is the value sent as centerId when the
	 * profile is saved.
	 */
	private int centerId;
	/**
	 * Spinner index last chosen; copied into selectPosition only when a save is submitted, so the
	 * link keeps the old center until then.
	 */
	private int position;
	/**
	 * Stays null until the center-list request succeeds; the center link checks for this before
	 * using it.
	 */
	CenterSucces centerSucces;
	/**
	 * One shared pattern, used both to parse the DOB field when opening the picker and to format
	 * the picked date back into it.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	private DatePickerDialog datePickerDialog;
	public File photoFile;
	public String photoPath;
	/**
	 * Cleared by the first failing check in saveProfile; later checks skip themselves while it is
	 * false, so only one alert appears per save.
	 */
	boolean formValid = true;
	Dialog dialog;

	private OnFragmentInteractionListener mListener;

	public ProfileFragment() {
		// Required empty public constructor
	}

	public static ProfileFragment newInstance() {
		ProfileFragment fragment = new ProfileFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_profile, container, false);
		// The cast fails if the host is not a CustomActivity; the edit-mode callbacks below depend
		// on its methods.
		activity = (CustomActivity) getActivity();
		spnCenter = (Spinner) view.findViewById(R.id.spnCenter);
		spnCenter.setOnItemSelectedListener(this);

		// Loads the picture asynchronously; on error or an empty result the default person image
		// is shown.
		Ion.with(activity.getApplicationContext())
				.load(Session.children.getProfilePictureURL())
				.asBitmap().
				setCallback(new FutureCallback<Bitmap>() {
					@Override
					public void onCompleted(Exception e, Bitmap result) {
						if (e == null && result != null) {
							((CircleImageView) view.findViewById(R.id.profileImage1)).setImageBitmap(result);
						} else {
							((CircleImageView) view.findViewById(R.id.profileImage1)).setImageResource(R.drawable.person);
						}
					}
				});

		applyProfileDetails(view);

		// Passes the current center's name, or an empty string when there is none, so the loaded
		// list can preselect the matching entry.
		getCenterList(Session.children.center != null ? Session.children.center.getName() : "");

		ArrayAdapter adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_dropdown_item_1line,
				Session.countryNames);

		final AutoCompleteTextView textView = (AutoCompleteTextView) view.findViewById(R.id.countryField);
		textView.setAdapter(adapter);

		// Opens the suggestion list on a tap, without requiring the user to type first.
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				textView.showDropDown();
			}
		});
		view.findViewById(R.id.editProfilePic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setTitle(R.string.app_name);
				alertDialog.setMessage("Choose source").setCancelable(true)
						.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Without camera permission this only asks for it and returns; the
								// user must tap Camera again once it is granted.
								if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
										!= PackageManager.PERMISSION_GRANTED) {

									// Both branches make the same request; no rationale text is
									// shown either way.
									if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
											Manifest.permission.CAMERA)) {
										ActivityCompat.requestPermissions(activity,
												new String[]{Manifest.permission.CAMERA},
												101);
									} else {
										ActivityCompat.requestPermissions(activity,
												new String[]{Manifest.permission.CAMERA},
												101);
									}
								}else {
									Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

									// Create the File where the photo should go
									photoFile = createImageFile();
									if (photoFile == null) {
										Session.alert(true, "Unable to take a photo");
										dialog.cancel();
										return;
									}
									// The file is shared as a content URI through the app's
									// FileProvider authority, the package name plus ".provider",
									// which the manifest must declare.
									takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
											FileProvider.getUriForFile(activity.getApplicationContext(),
													activity.getApplicationContext().getPackageName() + ".provider",
													photoFile));
									takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									// Started from the activity, so request code 101 arrives in
									// the activity's onActivityResult, where the photoFile field
									// can be read back.
									activity.startActivityForResult(takePictureIntent, 101);
									dialog.cancel();
								}

							}
						}).setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The gallery pick is also delivered to the host activity's result
						// handler.
						Crop.pickImage(activity);
						dialog.cancel();
					}
				});

				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		});

		((EditText)view.findViewById(R.id.dobField)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				datePicker();
			}
		});
		((EditText)view.findViewById(R.id.oldPass)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Any editor action in the old-password field, such as the keyboard's Done key,
				// submits the form as if the OK button had been tapped.
				view.findViewById(R.id.passwordOk).callOnClick();
				return true;
			}
		});
		view.findViewById(R.id.passwordCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.findViewById(R.id.resetPasswordLayout).setVisibility(View.GONE);
				activity.stopProfileEditing(false);
			}
		});
		view.findViewById(R.id.passwordOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideFocus();
				final String oldPass=((EditText)view.findViewById(R.id.oldPass)).getText().toString();
				String newPass=((EditText)view.findViewById(R.id.newPass)).getText().toString();
				String newPass1=((EditText)view.findViewById(R.id.newPass1)).getText().toString();
				// Codes: 1 means valid, -1 missing old password, -2 missing new password, -3 new
				// password under six characters; 0 remains when the two new entries differ.
				int isValid=0;
				if(oldPass.isEmpty()){
					isValid=-1;
				}else if(newPass.isEmpty()){
					isValid=-2;
				}else if(newPass.length()<6){
					isValid=-3;
				}else if(newPass.equals(newPass1)){
					isValid=1;
				}
				// With valid input but no connection nothing is sent and no mismatch alert is
				// shown, because isValid is 1 and not 0.
				if(isValid==1 && Session.checkInternet(activity)){
					Session.progress(activity,true,"Please wait...");
					Ion.with(activity.getApplicationContext())
							.load("POST", Session.backend() + "/service/change-password")
							.setBodyParameter("password" ,oldPass)
							.setBodyParameter("newPassword" ,newPass)
							.asString()
							.setCallback(new FutureCallback<String>() {
								@Override
								public void onCompleted(Exception e, String result) {
									Session.progress(activity, false,"");
									if (e == null && result != null) {
										Session.alert(true,result);
										// Success is detected only by this exact server message,
										// compared without regard to case; any other text is just
										// shown as an alert.
										if (result.equalsIgnoreCase("Password changed successfully")) {
											// Stores the new password in the local database under
											// the user's email, so the stored login data matches
											// the server.
											new SQLiteDB(activity.getApplicationContext()).saveUserFields(Session.children.getEmailID(),newPass);
											view.findViewById(R.id.resetPasswordLayout).setVisibility(View.GONE);
											activity.stopProfileEditing(false);
										}
									} else {
										Session.alert(true,"Operation failed, try again...");
									}
								}
							});
				}else if(isValid==0){
					Session.alert(true,"Password & confirm password doesn't match");
				}else if(isValid==-1){
					Session.alert(true,"Please enter old password");
				}else if(isValid==-2){
					Session.alert(true,"Please enter new password");
				}else if(isValid==-3){
					Session.alert(true,"Password should be minimum six character length");
				}
			}
		});
		return view;
	}

	/**
	 * Writes every read-only profile text view from the session child; called on creation and
	 * again after a successful save.
	 */
	private void applyProfileDetails(View view) {
		((TextView) view.findViewById(R.id.firstName)).setText(Session.children.getFirstName());
		((TextView) view.findViewById(R.id.middleName)).setText(Session.children.getMiddleName());
		((TextView) view.findViewById(R.id.lastName)).setText(Session.children.getLastName());
		((TextView) view.findViewById(R.id.email)).setText(Session.children.getEmailID());
		((TextView) view.findViewById(R.id.phone)).setText(Session.children.getPhone());
		((TextView) view.findViewById(R.id.altPhone)).setText(Session.children.getAltPhone());
		((TextView) view.findViewById(R.id.dob)).setText(Session.children.getDob());
		((TextView) view.findViewById(R.id.location)).setText(Session.children.getCity() + ", " + Session.children.getState() + ", " + Session.children.getCountry());
		((TextView) view.findViewById(R.id.tongue)).setText(Session.children.getMotherTongue());
		((TextView) view.findViewById(R.id.notes)).setText(Session.children.getNotes());

		((TextView) view.findViewById(R.id.ffirstName)).setText(Session.children.getFatherFirstName());
		((TextView) view.findViewById(R.id.fmiddleName)).setText(Session.children.getFatherMiddleName());
		((TextView) view.findViewById(R.id.flastName)).setText(Session.children.getFatherLastName());
		((TextView) view.findViewById(R.id.femail)).setText(Session.children.getFatherEmailID());
		((TextView) view.findViewById(R.id.fphone)).setText(Session.children.getFatherPhone());

		((TextView) view.findViewById(R.id.mfirstName)).setText(Session.children.getMotherFirstName());
		((TextView) view.findViewById(R.id.mmiddleName)).setText(Session.children.getMotherMiddleName());
		((TextView) view.findViewById(R.id.mlastName)).setText(Session.children.getMotherLastName());
		((TextView) view.findViewById(R.id.memail)).setText(Session.children.getMotherEmailID());
		((TextView) view.findViewById(R.id.mphone)).setText(Session.children.getMotherPhone());
		// The two switch flags are shown as the words Yes or No.
		if (Session.children.isBhagavadGita()) {
			((TextView) view.findViewById(R.id.bhagavadGita1)).setText("Yes");
		} else {
			((TextView) view.findViewById(R.id.bhagavadGita1)).setText("No");
		}
		if (Session.children.isGurugita()) {
			((TextView) view.findViewById(R.id.gurugita1)).setText("Yes");
		} else {
			((TextView) view.findViewById(R.id.gurugita1)).setText("No");
		}

		// An underlined center name is shown only when the child has a named center; otherwise a
		// dash appears and no click handler is attached.
		if (Session.children.center != null && !TextUtils.isEmpty(Session.children.center.getName())) {
			((TextView) view.findViewById(R.id.centerName)).
					setText(Html.fromHtml("<u>" + Session.children.center.getName() + "</u>"));
			view.findViewById(R.id.centerName).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// the center list has not come (yet)
					if (centerSucces == null) {
						return;
					}
					Intent intent = new Intent(getActivity(), CenterDetailsActivity.class);
					// Opens the center at selectPosition in the loaded list, which is the entry
					// matched by name or the one chosen when the last save was submitted.
					intent.putExtra("centerItem", centerSucces.result.get(selectPosition));
					startActivity(intent);
				}
			});
		} else {
			((TextView) view.findViewById(R.id.centerName)).
					setText("-");
		}

	}

	/**
	 * Fetches every center, parses the JSON into centerSucces and fills the spinner; the name
	 * given is the entry to preselect.
	 */
	private void getCenterList(final String name) {
		Session.progress(activity, true);
		// Tied to the fragment, so Ion can drop the callback once the fragment is gone.
		Ion.with(this)
				.load(Session.backend() + "/service/center-list")
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						Session.progress(activity, false);
						// Nothing to show when the request failed
						if (e != null || result == null) {
							return;
						}
						Log.d("centerList", result.toString());
						Gson gson = new Gson();
						Type centerType = new TypeToken<CenterSucces>() {
						}.getType();
						centerSucces = gson.fromJson(result.toString(), centerType);
						setListToSpinner(name);
					}
				});
	}

	/**
	 * Builds the spinner's names in list order, so a spinner index is also an index into
	 * centerSucces.getResult().
	 */
	private void setListToSpinner(String name) {
		List<String> centerNames = new ArrayList<String>();
		for (int i = 0; i < centerSucces.getResult().size(); i++) {
			// With an empty name nothing matches and selectPosition keeps its value, zero at
			// first; if names repeat, the last match wins.
			if (!TextUtils.isEmpty(name) && name.equals(centerSucces.getResult().get(i).name)) {
				selectPosition = i;
			}
			centerNames.add(centerSucces.getResult().get(i).name);
		}

		ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, centerNames);
		spnCenter.setAdapter(adapter);
	}

	/**
	 * Makes a uniquely named temporary JPEG in the shared Pictures folder, returning null on any
	 * failure, which the caller turns into an alert.
	 */
	public File createImageFile() {
		// Create an image file name
		File image=null;
		try {
			// The timestamp only starts the name; createTempFile adds its own unique part before
			// the .jpg suffix, so two photos in the same second get different files.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			File storageDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
			image = File.createTempFile(
					imageFileName,  /* prefix */
					".jpg",         /* suffix */
					storageDir      /* directory */
			);
		}catch (Exception e){
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Copies the session child into the edit fields, so every edit session starts from the saved
	 * values and not from earlier unsaved input.
	 */
	private void applyProfileInfo() {
		((EditText) view.findViewById(R.id.firstNameField)).setText(Session.children.getFirstName());
		((EditText) view.findViewById(R.id.middleNameField)).setText(Session.children.getMiddleName());
		((EditText) view.findViewById(R.id.lastNameField)).setText(Session.children.getLastName());
		((EditText) view.findViewById(R.id.phoneField)).setText(Session.children.getPhone());
		((EditText) view.findViewById(R.id.altPhoneField)).setText(Session.children.getAltPhone());
		((EditText) view.findViewById(R.id.dobField)).setText(Session.children.getDob());
		((EditText) view.findViewById(R.id.cityField)).setText(Session.children.getCity());
		((EditText) view.findViewById(R.id.stateField)).setText(Session.children.getState());
		((EditText) view.findViewById(R.id.countryField)).setText(Session.children.getCountry());
		((EditText) view.findViewById(R.id.tongueField)).setText(Session.children.getMotherTongue());
		((EditText) view.findViewById(R.id.notesField)).setText(Session.children.getNotes());

		((EditText) view.findViewById(R.id.ffirstNameField)).setText(Session.children.getFatherFirstName());
		((EditText) view.findViewById(R.id.fmiddleNameField)).setText(Session.children.getFatherMiddleName());
		((EditText) view.findViewById(R.id.flastNameField)).setText(Session.children.getFatherLastName());
		((EditText) view.findViewById(R.id.femailField)).setText(Session.children.getFatherEmailID());
		((EditText) view.findViewById(R.id.fphoneField)).setText(Session.children.getFatherPhone());

		((EditText) view.findViewById(R.id.mfirstNameField)).setText(Session.children.getMotherFirstName());
		((EditText) view.findViewById(R.id.mmiddleNameField)).setText(Session.children.getMotherMiddleName());
		((EditText) view.findViewById(R.id.mlastNameField)).setText(Session.children.getMotherLastName());
		((EditText) view.findViewById(R.id.memailField)).setText(Session.children.getMotherEmailID());
		((EditText) view.findViewById(R.id.mphoneField)).setText(Session.children.getMotherPhone());

		((Switch) view.findViewById(R.id.bhagavadGita)).setChecked(Session.children.isBhagavadGita());
		((Switch) view.findViewById(R.id.gurugita)).setChecked(Session.children.isGurugita());
		// Puts the spinner back on the center that the link shows.
		spnCenter.setSelection(selectPosition);
	}

	/**
	 * Opens a DOB picker limited to dates from 21 years ago up to 4 years ago, counted from today.
	 */
	private void datePicker() {
		try {
			int childAge = 21;
			int youngerChildAge = 4;
			final Calendar yearMax = Calendar.getInstance();
			yearMax.set(Calendar.YEAR, yearMax.get(Calendar.YEAR) - childAge);
			final Calendar yearMin = Calendar.getInstance();
			yearMin.set(Calendar.YEAR, yearMin.get(Calendar.YEAR) - youngerChildAge);

			// The picker starts at the date four years ago unless the field already holds a date.
			final Calendar selected = (Calendar) yearMin.clone();
			String date = ((EditText) view.findViewById(R.id.dobField)).getText().toString();
			if (date != null && !date.isEmpty()){
				// A value that does not fit MM/dd/yyyy throws here; the outer catch then logs it
				// and no dialog appears.
				selected.setTime(sdf.parse(date));
			}

			datePickerDialog = new DatePickerDialog(activity,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
					try {
						Calendar calendar = Calendar.getInstance();
						// The picker's month is zero-based, the same as Calendar, so it is passed
						// on unchanged before formatting.
						calendar.set(year, month, dayOfMonth);
						((EditText) view.findViewById(R.id.dobField)).setText(sdf.format(calendar.getTime()));
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			},selected.get(Calendar.YEAR),selected.get(Calendar.MONTH),selected.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.setTitle("Select Date");
			// Ages over 21 and under 4 cannot be picked, because the earliest and latest dates are
			// set from the two computed calendars.
			datePickerDialog.getDatePicker().setMinDate(yearMax.getTimeInMillis());
			datePickerDialog.getDatePicker().setMaxDate(yearMin.getTimeInMillis());
			datePickerDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Called by the host activity to enter edit mode; the picture button is hidden while fields
	 * are editable.
	 */
	public void showEditFields() {
		view.findViewById(R.id.editProfilePic).setVisibility(View.GONE);
		applyProfileInfo();
		showOrHideFields(true);
	}

	public void hideEditFields() {
		view.findViewById(R.id.editProfilePic).setVisibility(View.VISIBLE);
		showOrHideFields(false);
		activity.hideFocus();
	}

	/**
	 * True shows the three details groups and hides the three input groups; false does the
	 * opposite, so only one set is visible.
	 */
	public void showOrHideFields(boolean isEditing) {
		view.findViewById(R.id.details1).setVisibility(isEditing ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.details2).setVisibility(isEditing ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.details3).setVisibility(isEditing ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.input1).setVisibility(isEditing ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.input2).setVisibility(isEditing ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.input3).setVisibility(isEditing ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reads and checks every edit field in order, then posts the profile only if all checks
	 * passed; the same method is called again for a retry.
	 */
	public void saveProfile() {
		activity.hideFocus();
		formValid = true;
		Children children = new Children();
		Center center = new Center();
		// Trailing flags are required, email and phone, in that order; fields with only a label
		// are read without any check.
		children.setFirstName(getValue(view, R.id.firstNameField, "first name", true, false, false));
		children.setMiddleName(getValue(view, R.id.middleNameField, "middle name"));
		children.setLastName(getValue(view, R.id.lastNameField, "last name", true, false, false));
		children.setPhone(getValue(view, R.id.phoneField, "phone", true, false, true));
		children.setAltPhone(getValue(view, R.id.altPhoneField, "alternate phone", false, false, true));
		children.setDob(getValue(view, R.id.dobField, "DOB", true, false, false));
		children.setCity(getValue(view, R.id.cityField, ""));
		children.setState(getValue(view, R.id.stateField, ""));
		children.setCountry(getValue(view, R.id.countryField, ""));
		children.setMotherTongue(getValue(view, R.id.tongueField, ""));
		children.setNotes(getValue(view, R.id.notesField, ""));


		children.setFatherFirstName(getValue(view, R.id.ffirstNameField, ""));
		children.setFatherMiddleName(getValue(view, R.id.fmiddleNameField, ""));
		children.setFatherLastName(getValue(view, R.id.flastNameField, ""));
		children.setFatherEmailID(getValue(view, R.id.femailField, "father email", false, true, false));
		children.setFatherPhone(getValue(view, R.id.fphoneField, "father phone", false, false, true));

		children.setMotherFirstName(getValue(view, R.id.mfirstNameField, ""));
		children.setMotherMiddleName(getValue(view, R.id.mmiddleNameField, ""));
		children.setMotherLastName(getValue(view, R.id.mlastNameField, ""));
		children.setMotherEmailID(getValue(view, R.id.memailField, "mother email", false, true, false));
		children.setMotherPhone(getValue(view, R.id.mphoneField, "mother phone", false, false, true));

		// The center itself is sent by id in the request; this name is stored on a Center that the
		// request does not use.
		center.setName(getValue(view, R.id.centerName, "name", false, false, true));


		children.setBhagavadGita(((Switch) view.findViewById(R.id.bhagavadGita)).isChecked());
		children.setGurugita(((Switch) view.findViewById(R.id.gurugita)).isChecked());
		// Makes the center link follow the spinner choice that is being saved.
		selectPosition = position;
		if (formValid) {
			Session.progress(activity, true);
			// Every value goes as a form body parameter; the booleans are sent as the strings true
			// or false.
			Ion.with(activity.getApplicationContext())
					.load("POST", Session.backend() + "/service/profile-update")
					.setBodyParameter("firstName", children.getFirstName())
					.setBodyParameter("lastName", children.getLastName())
					.setBodyParameter("middleName", children.getMiddleName())
					.setBodyParameter("dob", children.getDob())
					.setBodyParameter("altPhone", children.getAltPhone())
					.setBodyParameter("phone", children.getPhone())
					.setBodyParameter("city", children.getCity())
					.setBodyParameter("state", children.getState())
					.setBodyParameter("motherTongue", children.getMotherTongue())
					.setBodyParameter("country", children.getCountry())
					.setBodyParameter("notes", children.getNotes())
					.setBodyParameter("fatherFirstName", children.getFatherFirstName())
					.setBodyParameter("fatherMiddleName", children.getFatherMiddleName())
					.setBodyParameter("fatherLastName", children.getFatherLastName())
					.setBodyParameter("fatherEmailID", children.getFatherEmailID())
					.setBodyParameter("fatherPhone", children.getFatherPhone())
					.setBodyParameter("motherFirstName", children.getMotherFirstName())
					.setBodyParameter("motherMiddleName", children.getMotherMiddleName())
					.setBodyParameter("motherLastName", children.getMotherLastName())
					.setBodyParameter("motherEmailID", children.getMotherEmailID())
					.setBodyParameter("motherPhone", children.getMotherPhone())
					.setBodyParameter("centerId", String.valueOf(centerId))
					.setBodyParameter("bhagavadGita", "" + children.isBhagavadGita())
					.setBodyParameter("gurugita", "" + children.isGurugita())
					.as(new TypeToken<Response<Children>>() {
					})
					.setCallback(new FutureCallback<Response<Children>>() {
						@Override
						public void onCompleted(Exception e, Response<Children> result) {
							Session.progress(activity, false);
							if (e == null && result != null && result.getResponseMessage() != null &&
									result.getResponseMessage().equalsIgnoreCase("Profile updated successfully")) {
								// These four values are kept from the current session and put back
								// on the server's copy, which replaces the session child below.
								String appjiId = Session.children.getAppjiId();
								String appjiName = Session.children.getAppjiName();
								String switchChat = Session.children.getGlobalChatSwitch();
								String pushId = Session.children.getPushId();
								Session.children = result.getResult();
								Session.children.setAppjiId(appjiId);
								Session.children.setAppjiName(appjiName);
								Session.children.setPushId(pushId);
								Session.children.setGlobalChatSwitch(switchChat);
								Session.alert(true, result.getResponseMessage());
								// Leaves edit mode with true, then redraws the read-only views
								// from the new session child.
								activity.stopProfileEditing(true);
								applyProfileDetails(view);
							} else {
								Session.alert(true, result != null && result.getResponseMessage() != null ? result.getResponseMessage() : "Operation failed, try again");
								// A session time-out reported by the server sends the user back to
								// the splash screen and closes this activity.
								if (result != null && result.getResponseMessage() != null && result.getResponseMessage().equalsIgnoreCase("Session Timedout")) {
									Intent in = new Intent(activity, SplashActivity.class);
									activity.startActivity(in);
									activity.finish();
								}
							}
						}
					});
		}
	}

	/**
	 * Returns "" for any view that is not an EditText and for missing text; other text is trimmed
	 * unless the input type equals one of the password variation constants.
	 */
	public String getValue(View view) {
		String result = "";
		if (view instanceof EditText || view instanceof AutoCompleteTextView) {
			EditText editText = (EditText) view;
			Editable text = editText.getText();
			if (text == null) {
				return result;
			}
			if (editText.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD &&
					editText.getInputType() != InputType.TYPE_TEXT_VARIATION_PASSWORD &&
					editText.getInputType() != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
				result = text.toString().trim();
			else
				result = text.toString();
		}
		return result;
	}

	/**
	 * Each check is skipped once formValid is false, so the first failing field is the only one
	 * reported; absent flags count as false.
	 */
	public String getValue(View view, int id, String error, boolean... checks) {
		String value = getValue(view.findViewById(id));
		if (formValid && checks != null) {
			// For example, with flags true, false, true the phone check runs with the optional
			// flag false, and an empty value gives code 0 and the alert "Please enter phone".
			boolean requiredCheck = checks.length > 0 ? checks[0] : false;
			boolean emailCheck = checks.length > 1 ? checks[1] : false;
			boolean phoneCheck = checks.length > 2 ? checks[2] : false;
			if (emailCheck) {
				// The second argument is true when the field is optional; 0 is reported as missing
				// and -1 as invalid.
				int isValid = Session.checkEmail(value, !requiredCheck);
				if (isValid == 0) {
					formValid = false;
					Session.alert(true, "Please enter " + error);
				} else if (isValid == -1) {
					formValid = false;
					Session.alert(true, "Please enter valid " + error);
				}
			}
			if (phoneCheck) {
				int isValid = Session.checkPhone(value, !requiredCheck);
				if (isValid == 0) {
					formValid = false;
					Session.alert(true, "Please enter " + error);
				} else if (isValid == -1) {
					formValid = false;
					Session.alert(true, "Please enter valid " + error);
				}
			} else {
				if (requiredCheck) {
					int isValid = Session.checkValue(value);
					if (isValid == 0) {
						formValid = false;
						Session.alert(true, "Please enter " + error);
					}
				}
			}
		}
		return value;
	}


	/**
	 * Passes the URI on to the host if one is attached; nothing happens after detach.
	 */
	public void onButtonPressed(Uri uri) {
		if (mListener != null) {
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host has to implement the listener, or attaching fails at once with an exception.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Android usually calls this for the spinner's initial selection once the adapter is set, so
	 * centerId is filled before the user changes anything.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		adapterView.getItemAtPosition(i);

		switch (adapterView.getId()) {
			case R.id.spnCenter:
				// Uses the spinner index directly as an index into the center list, which holds
				// because the spinner's names were built in the same order.
				centerId = centerSucces.getResult().get(i).id;
				position = i;
				spnSelectedCenter = adapterView.getSelectedItem().toString();
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity.
	 */
	public interface OnFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}
}
