/*
 * Builds a profile row from R.layout.user_info_widget and lets the caller change it after
 * inflation through setters. The title is set once, at construction, from the layout attribute.
 * Reward, done mark, description and separator can change at any time. init ends by setting the
 * reward to 0 and done to false, so every new row starts with the reward text and the done mark
 * hidden until the caller sets them.
 */
package co.ixtara.app.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ixtara.app.R;
import co.ixtara.app.util.Util;

/**
 * One profile section row: its title (android:title in the layout), a description, the reward the
 * user gets for completing it, and a done mark once it is complete. A reward of 0 is not shown.
 */
public class UserInfoWidget extends LinearLayout {

    private TextView mDescription;
    private TextView mReward;
    private ImageView mDone;
    private View mSeparator;
    /**
     * Kept apart from mReward's text so that getReward returns the raw number rather than the
     * formatted price.
     */
    private float mRewardValue;

    public UserInfoWidget(Context context) {
        super(context);
        // Without an AttributeSet no title is read, so the title view keeps whatever the inflated
        // layout gives it.
        init(context, null);
    }

    public UserInfoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public UserInfoWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.user_info_widget, this, true);
        TextView title = findViewById(R.id.user_info_title);
        mDescription = findViewById(R.id.user_info_description);
        mReward = findViewById(R.id.user_info_reward);
        mDone = findViewById(R.id.user_info_done);
        mSeparator = findViewById(R.id.user_info_separator);
        // Only rows inflated from XML carry attributes; a row built in code skips reading the
        // title.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UserInfoWidget);
            try {
                title.setText(a.getText(R.styleable.UserInfoWidget_android_title));
            } finally {
                // recycle sits in finally, so the TypedArray is released even if setText throws.
                a.recycle();
            }
        }
        setReward(0);
        setDone(false);
    }

    public void setDone(boolean done) {
        mDone.setVisibility(done ? VISIBLE : GONE);
    }

    public void setReward(float reward) {
        mRewardValue = reward;
        // Exact comparison with 0: any other value, a negative one included, is formatted by
        // Util.setPrice and shown.
        if (reward == 0) {
            mReward.setVisibility(GONE);
        } else {
            Util.setPrice(mReward, reward, getContext());
            mReward.setVisibility(VISIBLE);
        }
    }

    public float getReward() {
        return mRewardValue;
    }

    public void setDescription(String description) {
        mDescription.setText(description);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE and passes it straight
     * to the separator.
     */
    public void setSeparatorVisibility(int visibility) {
        mSeparator.setVisibility(visibility);
    }
}
