/*
 * Shows the signed-in user's profile header: a circular photo, a name label, a balance button and
 * a blurred, darkened copy of the photo as background. init picks a landscape or portrait layout
 * from the styled orientation attribute, looks up the child views, and outside the layout editor
 * fills them through updateProfile. updateProfile reads the balance, the login session and the
 * cached profile bitmap, falling back to default images when no bitmap exists. The blur runs on an
 * AsyncTask and sets the background later on the UI thread. Tapping the balance opens the store
 * activity with a top-off flag.
 */
package co.ixtara.app.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.SessionManager;
import co.ixtara.app.BalanceCache;
import co.ixtara.app.StyleableAttrs;
import co.ixtara.app.ImageLoader2;
import co.ixtara.app.FontManager;
import co.ixtara.app.UiUtils;
import co.ixtara.app.server.data.user.ResultLoginUser;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserPhotoWidget extends FrameLayout {

    public Context context;
    public TextView topOff;
    public CircleImageView profilePicture;
    public ImageView profileBackground;
    public TextView profileLabel;
    /**
     * 0 selects the landscape layout and any other value the portrait one.
     */
    public int orientation;


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public UserPhotoWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public UserPhotoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Produces the background off the UI thread with a RenderScript blur followed by a
     * color-matrix darkening, then sets it on target.
     */
    public static void applyBlurredBackground(final Context context, final Bitmap source,
                                          final ImageView target) {

        AsyncTask<Void, Void, Bitmap> bitmapTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            public Bitmap doInBackground(Void... params) {
                RenderScript renderScript = null;
                try {
                    // On API levels below 19 nothing is produced, so target keeps its current
                    // image.
                    if (Build.VERSION.SDK_INT < 19)
                        return null;

                    // Working on a mutable copy keeps source unblurred, since the same bitmap is
                    // also shown in the profile picture.
                    Bitmap outputBitmap = source.copy(source.getConfig(),true);

                    renderScript = RenderScript.create(context);
                    Allocation tmpIn = Allocation.createFromBitmap(renderScript, outputBitmap);
                    Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());

                    final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                    // 25 is the largest radius ScriptIntrinsicBlur accepts.
                    theIntrinsic.setRadius(25.f);
                    theIntrinsic.setInput(tmpIn);
                    theIntrinsic.forEach(tmpOut);
                    // The blurred pixels are written back into outputBitmap so the darkening pass
                    // below reads the blurred image, not the original.
                    tmpOut.copyTo(outputBitmap);

                    // for darken the image
                    Allocation allocationIn = Allocation.createFromBitmap(renderScript, outputBitmap);
                    ScriptIntrinsicColorMatrix scriptIntrinsicColorMatrix = ScriptIntrinsicColorMatrix.create(renderScript, Element.U8_4(renderScript));
                    scriptIntrinsicColorMatrix.setAdd(-0.3f,-0.3f,-0.3f,0.0f);//(-r,-g,-b)//negative numbers darkens - positive numbers lightens
                    // tmpOut is reused as the destination of the second pass.
                    scriptIntrinsicColorMatrix.forEach(allocationIn, tmpOut);

                    tmpOut.copyTo(outputBitmap);
                    allocationIn.destroy();
                    tmpIn.destroy();
                    tmpOut.destroy();
                    theIntrinsic.destroy();
                    scriptIntrinsicColorMatrix.destroy();
                    return outputBitmap;
                } catch (Exception e){
                    return null;
                } finally {
                    // The RenderScript context is released on every path, including the early
                    // API-level return.
                    if (renderScript != null)
                        renderScript.destroy();
                }
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                // Load the bitmap into the background ImageView
                if (bitmap != null)
                  target.setImageBitmap(bitmap);
            }
        };
        // Each call starts a separate task; if calls overlap, whichever finishes last sets the
        // image.
        bitmapTask.execute();
    }



    public void init(Context context, AttributeSet attrs){
        this.context = context;

        // Without attributes orientation stays 0, giving the landscape layout.
        if(attrs!=null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    StyleableAttrs.UserPhotoWidget,
                    0, 0
            );

            try {
                orientation = a.getInt(0, 0);
            } finally {
                a.recycle();
            }
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(orientation == 0)
            inflater.inflate(R.layout.user_profile_landscape_layout, this, true);
        else
            inflater.inflate(R.layout.user_profile_portrait_layout, this, true);

        // Both layouts must define all four ids, as these casts and later calls assume the views
        // exist.
        profileBackground = (ImageView) findViewById(R.id.profile_background);
        profilePicture = (CircleImageView) findViewById(R.id.profile_picture);
        profileLabel = (TextView) findViewById(R.id.profile_label);
        topOff =(TextView) findViewById(R.id.profile_topoff);

        // In the layout editor the font and the app singletons are not touched, leaving the
        // inflated defaults.
        if(!this.isInEditMode()) {

            FontManager fontManager = FontManager.getInstance(context);
            profileLabel.setTypeface(fontManager.typeface);
            updateProfile();

        }

        topOff.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserPhotoWidget.this.context, NativeStoreActivity.class);
                // The flag tells the store activity it was opened to top off the balance.
                i.putExtra("extra_topoff", true);
                UserPhotoWidget.this.context.startActivity(i);
            }
        });

    }

    /**
     * Update the user's profile details.
     */
    public void updateProfile(){

        //Update user data associated with this profile
        updateTopOff();
        updateName();

        // Background image
        Bitmap backgroundBitmap = ImageLoader2.getInstance(context).getProfileBitmap();
        // With no cached photo, the default placeholder and background color are shown instead.
        if (backgroundBitmap == null) {
            setDefaultImages();
            return;
        }

        applyBlurredBackground(context, backgroundBitmap, profileBackground);

        // The picture shows the original bitmap at once; the blurred background arrives later from
        // the async task.
        profilePicture.setImageBitmap(backgroundBitmap);

    }

    public void updateTopOff(){
        float topOffValue = BalanceCache.getInstance(context).getBalance().amount;
        // The balance is taken from the cache, so the shown value only changes when this method
        // runs again.
        UiUtils.showBalance(topOff, topOffValue, context);
    }

    /**
     * Sets the label text using the user's name
     */
    public void updateName() {
        ResultLoginUser user = SessionManager.getInstance(context).getLoginUser();

        // With no signed-in user the label keeps whatever text it already had.
        if (user == null) {
            return;
        }

        // Names are tried in a fixed order: username, display name, first name, last name,
        // alternative name (only when marked visible), account name, then the guest greeting; e.g.
        // username "reader" shows "@reader".
        if (!user.user.username.isEmpty()) {
            profileLabel.setText("@");
            profileLabel.append(user.user.username);
        }
        else if (!user.user.displayName.isEmpty()) {
            profileLabel.setText(user.user.displayName);
        }
        else if (!user.user.firstName.isEmpty()) {
            profileLabel.setText(user.user.firstName);
        }
        else if (!user.user.lastName.isEmpty()) {
            profileLabel.setText(user.user.lastName);
        }
        else if (!user.user.altName.isEmpty() && user.user.altNameVisible) {
            profileLabel.setText(user.user.altName);
        }
        else if (!user.user.accountName.isEmpty()) {
            profileLabel.setText(user.user.accountName);
        }
        else{
            profileLabel.setText(R.string.welcome_guest);
        }

    }

    public final void setDefaultImages() {
        // The bitmap is cleared before the flat color is applied so no old photo remains over it.
        profileBackground.setImageBitmap(null);
        //noinspection deprecation
        profileBackground.setBackgroundColor(getResources().getColor(R.color.accent_dark));
        profilePicture.setImageBitmap(null);
        //noinspection deprecation
        profilePicture.setImageDrawable(getResources().getDrawable(R.drawable.empty_profile));
    }

    /**
     * Only the photo gets this listener; the balance view keeps the store listener set in init.
     */
    public void setPhotoOnClickHandler(OnClickListener listener){
        profilePicture.setOnClickListener(listener);
    }


}
