/*
 * Runs the photo-capture flow for one assignment, taken from the launching intent and added to the
 * app's shared assignment list if it is not already there. The flow steps through each missing
 * photo set by showing an intro fragment and then the camera activity. Camera callbacks send
 * approved photos through the GPS EXIF helper into the photo manager's upload queue and advance
 * mCurrentPhotoSetIndex. They also set flags that onResume acts on when the user returns from the
 * camera. After the last set, or after additional photos, the review photos are fetched, followed
 * by the review screen, completion, an optional rating, preferences and the home screen.
 */
package me.calrolix.standard2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.camera.models.Overlay;
import me.calrolix.camera.utils.GPSExifHelper;
import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.mobile.sdk.networking.PhotoManager;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.mobile.sdk.shared_views.UploadProgressView;
import me.calrolix.standard2.R;
import me.calrolix.standard2.fragments.photos.AdditionalPhotosFragment;
import me.calrolix.standard2.fragments.photos.PhotoCompletionFragment;
import me.calrolix.standard2.fragments.photos.PhotoIntroFragment;
import me.calrolix.standard2.fragments.photos.PhotoReviewFragment;
import me.calrolix.standard2.fragments.preferences.PreferencesFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.PhotoSet;
import me.calrolix.standard2.networking.StandardEvent;
import me.calrolix.standard2.utilities.PreferencesBaseActivity;
import me.calrolix.standard2.utilities.SharedPrefManager;
import me.calrolix.standard2.utilities.SnapCallbacks;
import me.calrolix.standard2.utilities.CalrolixStandardApp;
import me.calrolix.standard2.utilities.UserFlow;

/**
 * Each implemented listener lets one fragment's buttons call back here; GPSExifHelperListener
 * delivers the GPS-tagged copy of a photo through uploadPackedUri.
 */
public class PhotoSetActivity extends PreferencesBaseActivity implements PhotoIntroFragment.OnFragmentInteractionListener,
        PhotoCompletionFragment.OnFragmentInteractionListener, PhotoReviewFragment.OnFragmentInteractionListener, AdditionalPhotosFragment.OnFragmentInteractionListener, PreferencesFragment.OnFragmentInteractionListener, GPSExifHelper.GPSExifHelperListener
{
	/**
	 * Intent extra holding the Parcelable Assignment; without it onCreate goes straight home.
	 */
	public static final String PHOTO_SET_ASSIGNMENT_EXTRA = "photo_set_activity_assignment";
	/**
	 * Intent extra holding photo data that onCreate queues for upload against the first "vin"
	 * special photo set, and only on a fresh start.
	 */
	public static final String VIN_PHOTO_DATA_EXTRA       = "photo_set_activity_vin_photo_data";
	/**
	 * Request code for the email screen, matched in onActivityResult.
	 */
	public static final int REQUEST_EMAIL_ACTIVITY = 1;

	/**
	 * Bundle key under which the assignment survives recreation; onRestoreInstanceState reads it
	 * back.
	 */
	private static final String CURRENT_ASSIGNMENT_SAVE = "photo_set_activity_parcelable_assignment";

	private Assignment mCurrentAssignment;

	/**
	 * Last values passed to photoCompletionNextPressed, kept so topButtonPressed can repeat that
	 * call from the top bar.
	 */
	private boolean mRatingShown;
	private int mRating;

	/**
	 * Missing photo sets in display order, indexed by mCurrentPhotoSetIndex; setPhotoSets rebuilds
	 * it from the assignment.
	 */
	private ArrayList<PhotoSet> mPhotoSets = new ArrayList<>();
	/**
	 * Review photos keyed by photo set id, replaced wholesale by each getReviewPhotoSets response.
	 */
	private LinkedHashMap<Integer, ArrayList<Photo>> mReviewPhotoMap = new LinkedHashMap<>();
	/**
	 * Photo set id to set, filled from initial and requested sets and then pruned to ids that have
	 * review photos.
	 */
	private HashMap<Integer, PhotoSet> mPhotoSetMap = new HashMap<>();

	/**
	 * Position in mPhotoSets; after the last set completes it equals mPhotoSets.size(), one past
	 * the end.
	 */
	private int mCurrentPhotoSetIndex = 0;

	// Set when the activity was launched from the home screen
	private boolean mActivationFromHome         = false;
	/**
	 * Set by camera callbacks and read in onResume, which shows the next intro once and then
	 * clears this flag.
	 */
	private boolean mSetNextPhotoIntroFragment  = false;
	/**
	 * When true, onResume fetches review photos and pushes the review screen; pushToCompletion and
	 * the additional photos screen clear it.
	 */
	private boolean mPushToReview               = false;
	/**
	 * Switches the camera and upload path to user-driven photos that have no photo set or overlay.
	 */
	private boolean mAdditionalPhotosMode       = false;

	private GPSExifHelper mGPSExifHelper;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoset);
		this.TAG = "PhotoSetActivity";
		// Container the base class's fragment helpers place fragments into.
		this.mContainerID = R.id.photoFragment;
		UploadProgressView.setShowedAlert(false);

		if(getIntent().hasExtra("EXTRA_HOME_ACTIVATION_FLAG"))
		{
			// Stays false when the extra is absent; it later decides whether completion refreshes
			// assignments before leaving.
			mActivationFromHome = getIntent().getBooleanExtra("EXTRA_HOME_ACTIVATION_FLAG", false);
		}

		if(getIntent().hasExtra(PHOTO_SET_ASSIGNMENT_EXTRA))
		{
			mCurrentAssignment = getIntent().getParcelableExtra(PHOTO_SET_ASSIGNMENT_EXTRA);

			// Assignments are matched by id only, so a copy of an existing assignment is not added
			// twice.
			ArrayList<Assignment> assignments = sharedApp().getAllAssignments();

			if(assignments != null)
			{
				boolean assignmentExists = false;

				for(Assignment a : assignments)
				{
					if(a.id == mCurrentAssignment.id)
					{
						assignmentExists = true;
						break;
					}
				}

				if(!assignmentExists)
				{
					assignments.add(mCurrentAssignment);
					sharedApp().setAllAssignments(assignments);
				}
			}
			else
			{
				// A null shared list is replaced by a new list holding just this assignment.
				assignments = new ArrayList<>();
				assignments.add(mCurrentAssignment);
				sharedApp().setAllAssignments(assignments);
			}

			// A recreated activity queued the VIN photo when it was first created.
			if(savedInstanceState == null && getIntent().hasExtra(VIN_PHOTO_DATA_EXTRA))
			{

				String vinData = getIntent().getStringExtra(VIN_PHOTO_DATA_EXTRA);

				// An empty string queues nothing.
				if(!vinData.isEmpty())
				{
					uploadVinPhoto(vinData);
				}
			}

			// The helper must exist before any photo arrives, since handlePhotoData and onDestroy
			// use it.
			setupExifHelper();
			// Must run before setIntroFragment, which reads mPhotoSets.
			setPhotoSets();

			// Read before the branch because it picks between review and home when there is
			// nothing to photograph.
			boolean showRating = determineShowRating();

			// A recreated activity keeps the screen it restored. The intro fails only when no sets
			// are missing. If a rating is still pending, review is flagged instead and is shown by
			// onResume, which runs after onCreate. Otherwise the user is sent home.
			if(savedInstanceState != null || setIntroFragment(true))
			{
				// Upload progress is set up only when a screen is showing, either restored or a
				// new intro.
				setUpUploadProgressView();
			}
			else if(showRating)
			{
				mPushToReview = true;
			}
			else
			{
				pushUserToHomeBecauseOfWrongBehavior(PhotoSetActivity.this);
			}
		}
		else
		{
			// Without an assignment there is nothing to photograph.
			pushToHome();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(CURRENT_ASSIGNMENT_SAVE, mCurrentAssignment);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the value onCreate read from the intent with the saved one.
		mCurrentAssignment = savedInstanceState.getParcelable(CURRENT_ASSIGNMENT_SAVE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_EMAIL_ACTIVITY)
		{
			// Email submitted: the preferences step is over, so leave for home.
			if(resultCode == RESULT_OK)
			{
				pushToHome();
			}
			else if(resultCode == RESULT_EMAIL_DISMISSED)
			{
				((PreferencesFragment)mFragmentManager.findFragmentById(mContainerID)).changeEmailSwitch(false);
			}
		}
	}

	private void startNewFragment(Fragment fragment)
	{
		// Leaving the additional photos screen pops every back stack entry, including the first,
		// before the new fragment goes on.
		if(getTopFragment() instanceof AdditionalPhotosFragment)
		{
			mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		startNewFragment(fragment, false);
	}

	private void setupExifHelper()
	{
		mGPSExifHelper = new GPSExifHelper(this);

		/** Store user's location for photo metadata**/
		mGPSExifHelper.checkLocationServices();
	}

	private void setPhotoSets()
	{
		// Clearing first lets camera exit call this again without leaving duplicate sets.
		mPhotoSets.clear();
		mPhotoSets.addAll(mCurrentAssignment.determineMissingPhotos());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The intro comes first, so the next set is shown and review is not checked on the same
		// resume.
		if(mSetNextPhotoIntroFragment)
		{
			setIntroFragment(false);
			mSetNextPhotoIntroFragment = false;
		}
		else if(mPushToReview)
		{
			checkPhotoSetsAndPhotos();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Without a fix the helper's location listener stays registered, and keeps this activity.
		if(mGPSExifHelper != null)
		{
			// The helper exists only after onCreate found an assignment, hence the null check.
			mGPSExifHelper.stopLocationUpdates();
		}
		super.onDestroy();
	}

	private void uploadVinPhoto(String vinData)
	{
		int claimId = mCurrentAssignment.claim.id;

		PhotoSet vinPhotoSet = null;

		// The first special set with category "vin" wins; later matches are ignored.
		for(PhotoSet photoSet : mCurrentAssignment.specialPhotoSets)
		{
			if(photoSet.category.equals("vin"))
			{
				vinPhotoSet = photoSet;
				break;
			}
		}

		if(vinPhotoSet != null)
		{
			if(vinPhotoSet.overlays.size() > 0)
			{
				// The photo is attached to the set's first overlay only.
				Overlay overlay = vinPhotoSet.overlays.get(0);

				PhotoManager.getInstance().addPhotoToBeUploaded(this, mCurrentAssignment.claim.id, vinPhotoSet.id, overlay.id.intValue(), vinData);
				// Starts uploading at once rather than waiting for the photo flow to finish.
				sharedApp().getAPI().uploadPhotos(sharedApp().getLoggedInUser().authentication_token, claimId);
			}
			else
			{
				Log.w(TAG, "No VIN Photo overlay found in Photo Set!");
			}
		}
		else
		{
			Log.w(TAG, "No Vin Photo set found!!");
		}
	}

	/**
	 * Shows the intro screen for the current photo set.
	 *
	 * @return false if there are no photo sets to show.
	 */
	private boolean setIntroFragment(boolean registerLocation)
	{
		boolean validPhotoSets = true;

		// An empty list means every set already has photos; the warning report records the
		// assignment id.
		if(mPhotoSets.size() > 0)
		{
			// Uses the current index, so each call shows the set after the one last completed.
			startNewFragment(PhotoIntroFragment.newInstance(mPhotoSets.get(mCurrentPhotoSetIndex), registerLocation));
		}
		else
		{
			String message = String.format("Photosets not found! Assignment ID: %d", mCurrentAssignment.id);
			Rollbar.reportMessage(message, "warning");
			validPhotoSets = false;
		}

		return validPhotoSets;
	}

	private void checkPhotoSetsAndPhotos()
	{
		// Ids come from initial then requested sets; 0 is appended after them.
		ArrayList<Integer> photoSetIds = new ArrayList<>();

		for(PhotoSet photoSet : mCurrentAssignment.initialPhotoSets)
		{
			photoSetIds.add(photoSet.id);
			mPhotoSetMap.put(photoSet.id, photoSet);
		}

		for(PhotoSet photoSet : mCurrentAssignment.requestedPhotoSets)
		{
			photoSetIds.add(photoSet.id);
			mPhotoSetMap.put(photoSet.id, photoSet);
		}

		photoSetIds.add(0);

		// Dismissed when the review fragment calls photoReviewSetupDone; a failure shows the
		// network alert instead.
		showLoadingDialog();

		PhotoManager.getInstance().getReviewPhotoSets(this, mCurrentAssignment.claim.id, photoSetIds, new CalrolixAPI.Callback<LinkedHashMap<Integer, ArrayList<Photo>>>()
		{
			@Override
			public void onSuccess(LinkedHashMap<Integer, ArrayList<Photo>> responseBody, int httpStatusCode)
			{
				mReviewPhotoMap = responseBody;

				// Iterator.remove is used because removing through the map while looping over
				// keySet would throw ConcurrentModificationException. For example, keys {3, 5}
				// with photos returned only for 3 leave {3}.
				Iterator<Integer> iterator = mPhotoSetMap.keySet().iterator();
				while(iterator.hasNext())
				{
					Integer key = iterator.next();
					if(mReviewPhotoMap.get(key) == null)
					{
						iterator.remove();
					}
				}

				pushToReview();
			}

			@Override
			public void onFailure(int httpStatusCode, String errorBody)
			{
				showNetworkAlert();
			}

			@Override
			public void onError(String message)
			{
				showNetworkAlert();
			}
		});
	}

	private void handlePhotoData(Uri photoUri, Overlay overlay)
	{
		// Only asks for a fix when permission is granted; getLocation may still be null
		// afterwards.
		if(mGPSExifHelper.locationPermissionsGranted())
		{
			mGPSExifHelper.getCurrentLocation();
		}

		if(mGPSExifHelper.getLocation() == null)
		{
			//exif helper won't upload the photo for us, do it explicitly
			uploadPhoto(photoUri.toString(), overlay);
		}
		else
		{
			try
			{
				overlay.toString();
				mGPSExifHelper.prepareImageWithGpsData(photoUri, overlay);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				//use the photo as is, even though gps data could not be packed into it.
				uploadPhoto(photoUri.toString(), overlay);
			}
		}
	}

	@Override
	public void uploadPackedUri(Uri packedUri, Overlay overlay)
	{
		// Callback from the GPS helper with the tagged copy of the photo.
		uploadPhoto(packedUri.toString(), overlay);
	}

	private void uploadPhoto(String uriString, Overlay overlay)
	{
		int claimId = mCurrentAssignment.claim.id;

		if(mAdditionalPhotosMode)
		{
			// Additional photos are queued by claim only, with no set or overlay id.
			PhotoManager.getInstance().addUserDrivenPhotoToBeUploaded(this, claimId, uriString);
			sharedApp().getAPI().uploadPhotos(sharedApp().getLoggedInUser().authentication_token, claimId);

			Log.d(TAG, String.format("Storing and uploading User driven photo with ClaimId: %d, Uri: %s", claimId, uriString));
		}
		else
		{
			// mSetId was stamped onto the overlay by pushToCamera before the camera opened.
			int photoSetId = overlay.mSetId;
			int overlayId = overlay.id.intValue();

			Log.d(TAG, String.format("Storing and uploading photo with ClaimId: %d, PhotoSetId: %d, OverlayId: %d, Uri: %s", claimId, photoSetId, overlayId, uriString));

			String key = PhotoManager.getInstance().addPhotoToBeUploaded(this, claimId, photoSetId, overlayId, uriString);
			sharedApp().getAPI().uploadPhotos(sharedApp().getLoggedInUser().authentication_token, claimId);
			Log.d(TAG, "Added photo to photo manager with key: " + key);
		}
	}

	private void determinePhotoProcessIndex()
	{
		// Once a category is completed with its overlays, progress through photo sets.
		// After the last photo set is completed, push user to the Review Fragment.

		if(mAdditionalPhotosMode)
		{
			mPushToReview = true;
		}
		else
		{
			// With 3 sets, finishing index 1 makes the index 2, so the next intro is flagged (2 <=
			// 2) and review is not. Finishing index 2 makes it 3, which clears the intro flag and
			// sets review (3 == 3).
			mCurrentPhotoSetIndex++; // Increase index, so next time photo intro fragment view will display the next photo category.
			mSetNextPhotoIntroFragment = (mCurrentPhotoSetIndex <= mPhotoSets.size()-1);
			mPushToReview = (mCurrentPhotoSetIndex == mPhotoSets.size());

			if(mPushToReview)
			{
				sharedApp().snapInfo(StandardEvent.StandardLogTag.PHOTOS_TAKEN_SUCCESSFUL, UserFlow.PHOTOS);
			}
		}
	}

	private void pushToCamera()
	{
		Intent cameraIntent = new Intent(PhotoSetActivity.this, CameraActivity.class);
		SnapCallbacks.loadCameraIntent(cameraIntent);

		int photoSetIndex = mCurrentPhotoSetIndex;
		String photoSetName;

		if(!mAdditionalPhotosMode)
		{
			// The current index must be below mPhotoSets.size() here; the intro screen only calls
			// this for a shown set.
			PhotoSet thisPhotoSet = mPhotoSets.get(photoSetIndex);
			photoSetName = thisPhotoSet.title;

			for(Overlay overlay : thisPhotoSet.overlays)
			{
				// Stamped so uploadPhoto can read the set id from each approved overlay.
				overlay.mSetId = thisPhotoSet.id;
			}

			// The camera starts on the set's first overlay and receives the whole list.
			cameraIntent.putExtra("EXTRA_INITIAL_OVERLAY_INDEX_CAMERA_ACTIVITY", 0);
			cameraIntent.putExtra("EXTRA_CAMERA_OVERLAYS_CAMERA_ACTIVITY", thisPhotoSet.overlays);
		}
		else
		{
			// Additional mode uses a fixed label and passes no overlays.
			photoSetName = getString(R.string.photo_additional_overlay_description);
		}

		cameraIntent.putExtra("EXTRA_PHOTOSET_NAME_CAMERA_ACTIVITY", photoSetName);
		cameraIntent.putExtra("CAMERA_BUTTON_COLOR_EXTRA", R.color.themeAppMainColor);
		cameraIntent.putExtra("EXTRA_ADDITIONAL_PHOTOS_MODE_CAMERA_ACTIVITY", mAdditionalPhotosMode);

		// The adapter is set statically just before launch, so each camera launch replaces the
		// previous callbacks.
		CameraActivity.setAdapter(new CameraActivity.CameraAdapter()
		{
			// Per-adapter flag: the start event is logged at most once per camera launch, and only
			// while on the first set.
			boolean mPostedStartPhotosLog = false;

			@Override
			public void onPhotoApproved(Uri photoUri, Overlay overlay)
			{
				handlePhotoData(photoUri, overlay);
			}

			@Override
			public void onAllPhotoFinished()
			{
				determinePhotoProcessIndex();
			}

			@Override
			public void onCameraExit()
			{
				if(mAdditionalPhotosMode)
				{
					// Leaving the camera in additional mode still goes to review.
					onAllPhotoFinished();
				}
				else
				{
					// Exiting mid-flow restarts from the first set of a freshly computed missing
					// list.
					mCurrentPhotoSetIndex = 0; // Reset the photoset index if camera buttons pressed to exit entire camera process.
					setPhotoSets(); //Reset the photo sets, in case one or more were uploaded.
				}
			}

			@Override
			public void onCameraEventEmitted(String name, Long value)
			{
				if(!mPostedStartPhotosLog && (mCurrentPhotoSetIndex == 0))
				{
					sharedApp().snapInfo(StandardEvent.StandardLogTag.STARTING_PHOTOS, UserFlow.PHOTOS);
					mPostedStartPhotosLog = true;

				}

				// Every camera event is forwarded, including the first one that triggered the
				// start log.
				sharedApp().snapInfo(name, value);
			}
		});

		startActivity(cameraIntent);
	}

	private void pushToReview()
	{
		// Needs checkPhotoSetsAndPhotos to have filled both maps first.
		Fragment fragment = PhotoReviewFragment.newInstance(mReviewPhotoMap, mPhotoSetMap);
		startNewFragment(fragment);
	}

	private void pushToCompletion()
	{
		mPushToReview = false; // Reset value for next time photoset activity is entered.
		// Computed now so a rating already submitted for this claim hides the rating prompt.
		Fragment fragment = PhotoCompletionFragment.newInstance(determineShowRating());
		startNewFragment(fragment);
	}

	private boolean determineShowRating()
	{
		// Rating is offered only when the assignment allows it and this user has not yet rated
		// this claim.
		return mCurrentAssignment.allowPhotoRating && !SharedPrefManager.getPhotosRatingAlreadySet(sharedApp().getLoggedInUser(), mCurrentAssignment.claim.id);
	}

	@Override
	protected void pushToPreferences()
	{
		CustomerUser user = ((CalrolixStandardApp)getApplication()).getLoggedInUser();

		Fragment prefsFragment = PreferencesFragment.newInstance(user.send_text_message, user.send_push_notification, user.send_email);
		startNewFragment(prefsFragment);

		//disable upload bar in preferences
		configureUploadProgressView(View.GONE);
	}

	@Override
	protected boolean canDisplayProgressUploadBar()
	{
		return !(getTopFragment() instanceof PreferencesFragment);
	}

	@Override
	public void photoIntroHelpPressed()
	{
		showPhoneModal();
	}

	@Override
	public void photoIntroActionPressed()
	{
		pushToCamera();
	}

	@Override
	public void photoReviewHelpPressed()
	{
		showPhoneModal();
	}

	@Override
	public void additionalPhotosRequested()
	{
		showAdditionalPhotoInstructions();
	}

	private void showAdditionalPhotoInstructions()
	{
		startNewFragment(AdditionalPhotosFragment.newInstance());
		// Cleared so onResume does not jump back to review while the instructions are shown.
		mPushToReview = false;
	}

	@Override
	public void launchAdditionalPhotosCamera()
	{
		// Must be set before pushToCamera, which reads it to build the intent and adapter.
		mAdditionalPhotosMode = true;
		pushToCamera();
	}

	@Override
	public void photoReviewApproved()
	{
		pushToCompletion();
	}

	@Override
	public void photoReviewSetupDone()
	{
		this.dismissLoadingDialog();
	}

	@Override
	public void photoCompletionHelpPressed()
	{
		showPhoneModal();
	}

	@Override
	public void photoCompletionNextPressed(boolean ratingShown, int rating)
	{
		// Each branch below ends in a screen change or network alert; the rating path records the
		// rating before refreshing.
		showLoadingDialog();

		mRatingShown = ratingShown;
		mRating = rating;

		boolean preferencesAlreadySet = SharedPrefManager.getPreferencesAlreadySet(sharedApp().getLoggedInUser());

		if(ratingShown)
		{
			final CustomerUser user = sharedApp().getLoggedInUser();
			final String authToken = user.authentication_token;
			final int claimID = mCurrentAssignment.claim.id;

			CalrolixAPI.Callback<Void> submitRatingCallback = new CalrolixAPI.Callback<Void>()
			{
				@Override
				public void onSuccess(Void responseBody, int httpStatusCode)
				{
					// Stored only after the server accepts, so a failed submit still offers the
					// rating next time.
					SharedPrefManager.setPhotosRatingAlreadySet(sharedApp().getLoggedInUser(), claimID, true);
					fetchAssignments();
				}

				@Override
				public void onFailure(int httpStatusCode, String errorBody)
				{
					showNetworkAlert();
				}

				@Override
				public void onError(String message)
				{
					showNetworkAlert();
				}
			};

			// A shown rating is submitted even if its value is unchanged; the other branches run
			// only when it was not shown.
			sharedApp().getAPI().submitPhotoRating(authToken, claimID, rating, submitRatingCallback);
		}
		else if(mActivationFromHome)
		{
			//refresh the assignments before going back to the home screen
			fetchAssignments();
		}
		else if(!preferencesAlreadySet)
		{
			// First completion for this user asks for notification preferences before leaving.
			pushToPreferences();
		}
		else
		{
			pushToHome();
		}
	}

	@Override
	public void preferencesSaved(boolean smsEnabled, boolean pushEnabled, boolean emailEnabled)
	{
		if(emailEnabled)
		{
			// Email needs a contact address first, so the email screen runs before saving.
			pushToSubmitEmail(smsEnabled, pushEnabled);
		}
		else
		{
			savePreferences(smsEnabled, pushEnabled, false);
		}
	}

	@Override
	protected void savePreferences(final boolean smsEnabled, final boolean pushEnabled, boolean emailEnabled)
	{
		showLoadingDialog();
		mSavingPreferences = true;
		String authToken = sharedApp().getLoggedInUser().authentication_token;
		// A null contact email is sent as an empty string.
		String email = (mContactEmail != null ? mContactEmail : "");

		CalrolixAPI.Callback<CustomerUser> callback = new CalrolixAPI.Callback<CustomerUser>()
		{
			@Override
			public void onSuccess(CustomerUser user, int httpStatusCode)
			{
				// The flag is cleared only on success; failures show the alert and leave it set.
				mSavingPreferences = false;

				SharedPrefManager.setPrefsPushPrefs(user, user.send_push_notification);
				SharedPrefManager.setPreferencesAlreadySet(user, true);
				CalrolixStandardApp app = ((CalrolixStandardApp)getApplication());

				//keep the local email info up to date
				user.email = mContactEmail;
				app.setCustomerUser(user);

				pushToHome();
			}

			@Override
			public void onFailure(int httpStatusCode, String errorBody)
			{
				showNetworkAlert();
			}

			@Override
			public void onError(String message)
			{
				showNetworkAlert();
			}
		};

		sharedApp().getAPI().updateUserNotificationPreferences(authToken, email, smsEnabled, pushEnabled, emailEnabled, callback);
	}

	private void fetchAssignments()
	{
		final CustomerUser user = sharedApp().getLoggedInUser();
		String authentication_token = user.authentication_token;

		CalrolixAPI.Callback<ArrayList<Assignment>> callback = new CalrolixAPI.Callback<ArrayList<Assignment>>()
		{

			@Override
			public void onSuccess(ArrayList<Assignment> responseBody, int httpStatusCode)
			{
				// Replaces the whole shared list with the server's copy.
				sharedApp().setAllAssignments(responseBody);

				long currentAssignmentId = mCurrentAssignment.id;

				/**
				 * Set Shared App's Current Assignment to the matching object from the refreshed assignments.
				 */
				for(int i=0; i<responseBody.size(); i++)
				{
					Assignment assignment = responseBody.get(i);

					// If no refreshed assignment matches, the shared current assignment is left
					// unchanged.
					if(assignment.id == currentAssignmentId)
					{
						sharedApp().setCurrentAssignment(assignment);
						break;
					}
				}

				boolean preferencesAlreadySet = SharedPrefManager.getPreferencesAlreadySet(user);

				// Same preferences-or-home choice as the non-rating completion path.
				if(!preferencesAlreadySet)
				{
					pushToPreferences();
				}
				else
				{
					pushToHome();
				}
			}

			@Override
			public void onFailure(int httpStatusCode, String errorBody)
			{
				showNetworkAlert();
			}

			@Override
			public void onError(String message)
			{
				showNetworkAlert();
			}
		};

		sharedApp().getAPI().fetchAssignments(authentication_token, callback);
	}

	private void pushToHome()
	{
		// After the photo process, show the supplement info prompt.
		SharedPrefManager.setPrefsShowSupplementInfoKey(true);

		// Clearing the task leaves home as the only activity; finish also ends this one.
		Intent homeIntent = new Intent(PhotoSetActivity.this, HomeActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(homeIntent);
		finish();
	}

	@Override
	public void topButtonPressed()
	{
		// This allows the NEXT button in the photo completion screen to work by receiving the callback from the top BAR.

		Fragment fragment = getTopFragment();
		// The completion screen's Next comes through the top bar, so the stored rating values are
		// replayed.
		if(fragment instanceof PhotoCompletionFragment)
		{
			photoCompletionNextPressed(mRatingShown, mRating);
		}
		else
		{
			super.topButtonPressed();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back on an intro screen returns home; on any other screen the app moves to the
		// background.
		if(getTopFragment() instanceof PhotoIntroFragment)
		{
			transitionToHome();
		}
		else
		{
			startActivity(CalrolixStandardApp.moveAppToBackgroundIntent());
		}
	}

	private void transitionToHome()
	{
		Intent homeIntent = new Intent(this, HomeActivity.class);
		// Unlike pushToHome, this sets the login-launch extra and clears the current assignment,
		// but does not set the supplement info flag.
		homeIntent.putExtra("EXTRA_HOME_LOGIN_LAUNCH", true);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		this.sharedApp().setCurrentAssignment(null);
		startActivity(homeIntent);
	}

}
