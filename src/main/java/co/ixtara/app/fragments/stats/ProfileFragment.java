/*
 * Shows the signed-in user's display label, full name and profile picture, and lets the user
 * replace the picture from the camera or the gallery. Tapping the picture opens a source dialog. A
 * missing runtime permission is requested first, and onRequestPermissionsResult resumes the same
 * pick once it is granted. Results then run camera or gallery, then a square uCrop crop, then
 * handleCrop, which decodes the image, corrects its EXIF rotation and passes it to
 * UserProfilePicture. imageUri is shared between pickFromCamera and the camera result, and it is
 * kept across recreation through the saved instance state.
 */
package co.ixtara.app.fragments.stats;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import co.ixtara.app.R;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.settings.LoginSharedPreferences;
import co.ixtara.app.util.UserProfilePicture;

import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class ProfileFragment extends StatsFragment {

    private static final String TAG = "ProfileFragment";

    /**
     * Request codes that let onActivityResult tell a camera capture apart from a gallery pick; the
     * crop result arrives under UCrop.REQUEST_CROP instead.
     */
    private static final int IMAGE_PICKCAMERA_REQUEST = 3344;
    private static final int IMAGEPICK_GALLERY_REQUEST = 5566;

    /**
     * Permission request codes routed through onRequestPermissionsResult so that the matching pick
     * can resume after the grant.
     */
    private static final int REQ_PERMISSION_CAMERA = 1;
    private static final int REQ_PERMISSION_GALLERY = 2;

    private static final String STATE_IMAGE_URI = "image_uri";

    private Uri sProfilePictureUri;
    /**
     * Holds the camera output target, or the picked gallery image once its result arrives; the
     * camera result carries no URI, so this field is the only link to the captured photo.
     */
    private Uri imageUri;

    protected CircleImageView mProfileImageView;
    protected TextView mLabel;
    private TextView mName;

    public ProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera target after the fragment is recreated while the camera activity was
        // in front, so the later result can still find the photo.
        if (savedInstanceState != null)
            imageUri = savedInstanceState.getParcelable(STATE_IMAGE_URI);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_URI, imageUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_user_profile, container, false);

        mProfileImageView = view.findViewById(R.id.profile_picture);
        mLabel = view.findViewById(R.id.profile_label);
        mName = view.findViewById(R.id.name);

        // Runs after the views are bound, because loadContent returns early while
        // mProfileImageView is null.
        loadContent();

        mProfileImageView.setOnClickListener(clicked -> {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            // The dialog title switches between the edit and add strings depending on whether
            // UserProfilePicture already holds a photo.
            alertDialog.setTitle(getString(UserProfilePicture.getInstance(getActivity()).hasPhoto() ? R.string.edit_photo : R.string.add_photo));
            String[] items = {getString(R.string.via_camera), getString(R.string.via_gallery), getString(R.string.cancel)};

            alertDialog.setItems(items, (dialog, which) -> {

                // Item 0 is camera and item 1 is gallery; item 2 (cancel) only reaches the dismiss
                // below.
                if (which == 0) {
                    // The camera path needs both CAMERA and READ_EXTERNAL_STORAGE granted, so if
                    // either is missing all three storage and camera permissions are requested
                    // together.
                    if (!(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION_CAMERA);
                    else
                        pickFromCamera();

                } else if (which == 1) {
                    if (!(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_PERMISSION_GALLERY);
                    else
                        pickFromGallery();
                }
                dialog.dismiss();

            });

            alertDialog.show();
        });

        return view;
    }

    private void pickFromCamera() {

        // Inserts an empty MediaStore image entry so the camera app has a content URI to write
        // into through EXTRA_OUTPUT.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "Temp_pic");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Temp Description");
        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, IMAGE_PICKCAMERA_REQUEST);
    }

    private void pickFromGallery() {

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, IMAGEPICK_GALLERY_REQUEST);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored for every request code, so a cancelled crop
        // leaves the current picture unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IMAGEPICK_GALLERY_REQUEST) {
                // Gallery results carry the picked image in the intent data, and it replaces
                // imageUri before cropping.
                imageUri = data.getData();
                beginCrop(imageUri);
            } else if (requestCode == IMAGE_PICKCAMERA_REQUEST) {
                // For the camera, the photo was already written to the imageUri set in
                // pickFromCamera.
                beginCrop(imageUri);
            } else if (requestCode == UCrop.REQUEST_CROP) {
                handleCrop(resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_CAMERA: {
                // An empty grantResults array, as when the request is interrupted, leaves the pick
                // unstarted with no message.
                if (grantResults.length > 0) {
                    boolean cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Index 1 matches READ_EXTERNAL_STORAGE in the camera request order, so only
                    // camera and read storage decide the outcome; the third result is not checked.
                    boolean writeStorageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (cameraAccepted && writeStorageAccepted)
                        pickFromCamera();
                    else
                        Toast.makeText(getActivity(), "Please Enable Camera and Storage Permissions", Toast.LENGTH_LONG).show();
                }
            }
            break;

            case REQ_PERMISSION_GALLERY: {
                if (grantResults.length > 0) {

                    // The gallery request asks only for READ_EXTERNAL_STORAGE, so index 0 is that
                    // grant.
                    boolean writeStorageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (writeStorageAccepted)
                        pickFromGallery();
                    else
                        Toast.makeText(getActivity(), "Please Enable Storage Permissions", Toast.LENGTH_LONG).show();

                }
            }
            break;
        }

    }

    @Override
    public void loadContent() {

        // Can be called before the view exists or after detachment, so both are checked before
        // touching views.
        if (!isAdded() || mProfileImageView == null)
            return;

        reloadUsername();

        Bitmap bitmap = UserProfilePicture.getInstance(getActivity()).getCurrentBitmap();

        // With no stored picture, the placeholder drawable is shown instead of leaving the
        // previous image in place.
        if (bitmap == null) {
            resetProfileImage();
            return;
        }

        mProfileImageView.setImageBitmap(bitmap);
    }

    private void resetProfileImage() {
        // Clears any earlier bitmap first, then sets the empty profile drawable.
        mProfileImageView.setImageBitmap(null);
        mProfileImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.empty_profile));
    }

    public void reloadUsername() {
        // For a guest (no stored user), both text views keep whatever they already show.
        ResultLoginUser resultLoginUser = LoginSharedPreferences.getInstance(getActivity()).getUser();

        // Guest
        if (resultLoginUser == null || resultLoginUser.user == null)
            return;

        // Username
        if (resultLoginUser.user.nickname != null && !resultLoginUser.user.nickname.isEmpty()) {
            // Label priority is the nickname with an @ prefix, then the email only when email_set
            // is true, then the mobile number, and otherwise blank text.
            mLabel.setText("@");
            mLabel.append(resultLoginUser.user.nickname);
        } else if (resultLoginUser.user.email != null && !resultLoginUser.user.email.isEmpty() && resultLoginUser.user.email_set)
            mLabel.setText(resultLoginUser.user.email);
        else if (resultLoginUser.user.mobile != null && !resultLoginUser.user.mobile.isEmpty())
            mLabel.setText(resultLoginUser.user.mobile);
        else
            mLabel.setText("");

        // Full Name
        if (resultLoginUser.user.firstName != null && !resultLoginUser.user.firstName.isEmpty()) {
            // The name is the first name plus " " and the last name when both exist, otherwise the
            // full name, otherwise the welcome-guest string.
            mName.setText(resultLoginUser.user.firstName);
            if (resultLoginUser.user.lastName != null && !resultLoginUser.user.lastName.isEmpty()) {
                mName.append(" ");
                mName.append(resultLoginUser.user.lastName);
            }
        } else if (resultLoginUser.user.fullName != null && !resultLoginUser.user.fullName.isEmpty()) {
            mName.setText(resultLoginUser.user.fullName);
        } else {
            mName.setText(R.string.welcome_guest);
        }
    }

    /**
     * Builds a chooser over ACTION_GET_CONTENT image apps and adds an ACTION_PICK on the
     * MediaStore images as an extra initial choice.
     */
    private Intent getGalleryIntent() {

        // Intent to filter image apps
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");

        // Intent to pick image
        Intent intentPick = new Intent(Intent.ACTION_PICK);
        intentPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // Create chooser intent
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentPick});

        return chooserIntent;
    }

    private void beginCrop(Uri source) {
        // Each crop writes to the same app-private file, so a new crop overwrites the previous
        // output.
        Uri destination = Uri.fromFile(new File(requireActivity().getFilesDir(), "cropped"));
        // Started with this fragment as the target, so the crop result comes back to
        // onActivityResult under UCrop.REQUEST_CROP; the 1:1 ratio keeps the output square.
        UCrop.of(source, destination)
                .withAspectRatio(1, 1)
                .start(requireContext(), this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = UCrop.getOutput(result);
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(requireActivity().getContentResolver(), uri);
                ExifInterface exif = null;

                // Reads orientation from the cropped file's path, which works because the
                // destination set in beginCrop is a file URI.
                exif = new ExifInterface(new File(Objects.requireNonNull(uri.getPath())).getAbsolutePath());

                // A missing tag yields 0, which matches no case, so the bitmap is left as decoded.
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateImage(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateImage(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateImage(bitmap, 270);
                        break;
                }

            } catch (IOException e) {
            }
            // Runs even after an IOException: if decoding failed the bitmap passed is null, and if
            // only the EXIF read failed it is the unrotated decode.
            UserProfilePicture.getInstance(getActivity())
                    .saveProfilePictureAsync(bitmap, true);

        }
    }

    /**
     * Returns a new bitmap rotated clockwise by angle with filtering; for 90 or 270 the width and
     * height swap, so a 400x300 source becomes 300x400.
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

}
