/*
 * Keeps app-wide reader, notification, storage, audio and share-prompt preferences in one private
 * SharedPreferences file, loading most values into fields once when the single shared instance is
 * built. Getters return the cached fields without reading storage. Most setters update the field
 * and then write the same key, usually with apply so the disk write is queued. The share prompt
 * needs an order of calls: setShareDialogLaunch must run at launch to load and advance the launch
 * count and first-launch time, which getShowShareDialog then checks.
 */
package co.ixtara.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager
{
	/**
	 * Means no category is chosen; it is also the value read when the key is missing and the value
	 * clearAll writes back.
	 */
	public final static int DEFAULT_CATEGORY_INDEX = -1;

	private final static String SETTING_SHARED_PREFERENCES_KEY = "SETTINGS";

	private static final String FIRST_INSTALL = "firstInstall";
	private static final String CATEGORY_INDEX = "categoryIndex";
	private static final String VOLUME_KEY = "isVolumeUsed";
	private static final String KEEP_AWAKE = "isKeepAwake";
	private static final String ANIMATION = "animation";
	private static final String VERTICAL_SCROLL = "vertical_scroll";
	private static final String HIGHLIGHT_COLOR = "lastUsedHighLightColor";
	private static final String ENABLE_PROGRESS_BAR = "enableProgressBar";
	private static final String APP_SHARE_DATE_FIRST_LAUNCH = "shareDateFirstLaunch";
	private static final String APP_SHARE_LAUNCH_COUNT = "shareLaunchCount";
	private static final String ENABLE_NOTIFICATION = "enableNotification";
	private static final String ENABLE_QUOTES_NOTIFICATION = "enableQuotesNotification";
	private static final String ENABLE_NEW_BOOKS_NOTIFICATION = "enableNewBooksNotification";
	private static final String SHOW_TUTORIAL = "show_tutorial";
	private static final String APP_STORAGE_TYPE = "appStorageType";
	private static final String DOWNLOAD_ONLY = "download_only";
    private static final String AUDIO_SKIP_TIME = "audioSkipTime";
    private static final String PAGES_OPTIONS = "pages_options";

	/**
	 * getPagesOptions defaults to 0, which equals PAGES.
	 */
	public static final int PERCENTAGE = 1;
	public static final int PAGES = 0;
    /**
     * getStorageType falls back to STORAGE_TYPE_INTERNAL when nothing is stored.
     */
    public static final int STORAGE_TYPE_INTERNAL = 0;
	public static final int STORAGE_TYPE_EXTERNAL = 1;

    public static final String ADS_ENABLED = "ads_enabled";

	/**
	 * Created lazily by getInstance and shared by every caller after that.
	 */
	private static SettingsManager mSettingsManager;
	private final SharedPreferences mSharedPreferences;
	private int mCategoryNavigationIndex;
	private boolean mVolumeUpDown;
	private boolean mKeepAwake;
	private int mAnimation;
	private int mLastUsedHighLightColor;
	private boolean mShowShareDialog;
	/**
	 * These two are not read in the constructor, so they stay 0 until setShareDialogLaunch loads
	 * them from preferences.
	 */
	private long mShareDateFirstLaunch;
	private int mShareLaunchCount;
	private boolean mVerticalScroll;
	private boolean mProgressBar;
	private boolean mEnableNotification;
	private boolean mEnableQuotesNotification;
	private boolean mEnableNewBooksNotification;
	private int mStorageType;
	private boolean mFirstInstall;
	private boolean mShowTutorial;
    private boolean mAdsEnabled;
    private boolean mIsDownloadOnly;
    private int mSkipTime;
    private int mPagesOptions;

	/**
	 * Number of counted launches required before getShowShareDialog can return true.
	 */
	private final static int APP_SHARE_LAUNCHES_UNTIL_PROMPT = 8;
	/**
	 * Seven days is 604,800,000 ms, which still fits in an int (max 2,147,483,647), so the product
	 * does not overflow.
	 */
	private final static int APP_SHARE_DAYS_UNTIL_PROMPT_IN_MILLS = 7 * 24 * 60 * 60 * 1000;
	private static final String APP_SHARE_SHOW_DIALOG = "appShareShowDialog";

	/**
	 * Each key is read with its own default, so a fresh install starts with notifications, volume
	 * keys, keep-awake, tutorial and ads on, vertical scroll and progress bar off, and highlight
	 * color 2.
	 */
	private SettingsManager(Context context)
	{
		mSharedPreferences = context.getSharedPreferences(SETTING_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
		mAnimation = mSharedPreferences.getInt(ANIMATION, 0);
		mCategoryNavigationIndex = mSharedPreferences.getInt(CATEGORY_INDEX, DEFAULT_CATEGORY_INDEX);
		mVolumeUpDown = mSharedPreferences.getBoolean(VOLUME_KEY, true);
		mKeepAwake = mSharedPreferences.getBoolean(KEEP_AWAKE, true);
		mVerticalScroll = mSharedPreferences.getBoolean(VERTICAL_SCROLL, false);
		mLastUsedHighLightColor = mSharedPreferences.getInt(HIGHLIGHT_COLOR, 2);
		mShowShareDialog = mSharedPreferences.getBoolean(APP_SHARE_SHOW_DIALOG, true);
		mProgressBar = mSharedPreferences.getBoolean(ENABLE_PROGRESS_BAR, false);
        mEnableNotification = mSharedPreferences.getBoolean(ENABLE_NOTIFICATION, true);
		mEnableQuotesNotification = mSharedPreferences.getBoolean(ENABLE_QUOTES_NOTIFICATION, true);
		mEnableNewBooksNotification = mSharedPreferences.getBoolean(ENABLE_NEW_BOOKS_NOTIFICATION, true);
		mStorageType = mSharedPreferences.getInt(APP_STORAGE_TYPE, STORAGE_TYPE_INTERNAL);
		mFirstInstall = mSharedPreferences.getBoolean(FIRST_INSTALL, true);
		mShowTutorial = mSharedPreferences.getBoolean(SHOW_TUTORIAL, true);
        mAdsEnabled = mSharedPreferences.getBoolean(ADS_ENABLED, true);
		mIsDownloadOnly = mSharedPreferences.getBoolean(DOWNLOAD_ONLY, false);
		mSkipTime = mSharedPreferences.getInt(AUDIO_SKIP_TIME, 10000);
		mPagesOptions = mSharedPreferences.getInt(PAGES_OPTIONS, 0);
	}

	/**
	 * Only the context passed on the first call is used; later calls ignore their argument and get
	 * the same instance.
	 */
	public static SettingsManager getInstance(Context context)
	{
		if (mSettingsManager == null)
		{
			mSettingsManager = new SettingsManager(context);
		}
		return mSettingsManager;
	}

	public int getCategoryNavigationIndex()
	{
		return mCategoryNavigationIndex;
	}

	public void setCategoryNavigationIndex(int categoryNavigationIndex)
	{
		mCategoryNavigationIndex = categoryNavigationIndex;
		mSharedPreferences.edit().putInt(CATEGORY_INDEX, categoryNavigationIndex).apply();
	}

	/**
	 * The primitive field is boxed on return; the matching setter unboxes its Boolean, so passing
	 * null throws NullPointerException before anything is saved.
	 */
	public Boolean getVolumeUpDown()
	{
		return mVolumeUpDown;
	}

	public void setVolumeUpDown(Boolean volumeUpDown)
	{
		mVolumeUpDown = volumeUpDown;
		mSharedPreferences.edit().putBoolean(VOLUME_KEY, volumeUpDown).apply();
	}

	public Boolean getKeepAwake()
	{
		return mKeepAwake;
	}

	public void setKeepAwake( Boolean keepAwake)
	{
		mKeepAwake = keepAwake;
		mSharedPreferences.edit().putBoolean(KEEP_AWAKE, keepAwake).apply();
	}

	public boolean isVerticalScroll()
	{
		return mVerticalScroll;
	}

	public void setVerticalScroll(boolean verticalScroll)
	{
		mVerticalScroll = verticalScroll;
		mSharedPreferences.edit().putBoolean(VERTICAL_SCROLL, verticalScroll).apply();
	}

	public Boolean getProgressBarEnabled()
	{
		return mProgressBar;
	}

	public void setProgressBar(boolean progressBar)
	{
		mProgressBar = progressBar;
		mSharedPreferences.edit().putBoolean(ENABLE_PROGRESS_BAR, progressBar).apply();
	}

	public int getAnimation()
	{
		return mAnimation;
	}

	public void setAnimation(int animation)
	{
		mAnimation = animation;
		mSharedPreferences.edit().putInt(ANIMATION, animation).apply();
	}

	public int getLastUsedHighLightColor()
	{
		return mLastUsedHighLightColor;
	}

	public void setLastUsedHighLightColor(int color)
	{
		mLastUsedHighLightColor = color;
		mSharedPreferences.edit().putInt(HIGHLIGHT_COLOR, color).apply();
	}

	/**
	 * On the very first call the stored first-launch time is 0, so the elapsed time is the whole
	 * clock value, the count goes from 0 to 1, and now is saved as the first launch. Calls within
	 * 86,400,000 ms of that saved time leave the count unchanged. After that, every call adds one,
	 * because the test is measured from the first launch rather than from the last counted one.
	 */
	public void setShareDialogLaunch()
	{
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		mShareDateFirstLaunch = mSharedPreferences.getLong(APP_SHARE_DATE_FIRST_LAUNCH, 0);

		// a launch is counted when at least a day has passed since the stored first launch
		if (System.currentTimeMillis() - mShareDateFirstLaunch >= 24 * 60 * 60 * 1000)
		{
			mShareLaunchCount = mSharedPreferences.getInt(APP_SHARE_LAUNCH_COUNT, 0);
			mShareLaunchCount++;
			edit.putInt(APP_SHARE_LAUNCH_COUNT, mShareLaunchCount);
		}

		// The first-launch time is written only once; after it is stored, this branch never runs
		// again.
		if (mShareDateFirstLaunch == 0)
		{
			mShareDateFirstLaunch = System.currentTimeMillis();
			edit.putLong(APP_SHARE_DATE_FIRST_LAUNCH, mShareDateFirstLaunch);
		}
		// Both changes go out in a single apply on the same editor.
		edit.apply();
	}

	/**
	 * With the first launch at time T, this is true only when the user flag is on, at least 8
	 * launches were counted and now is at or past T plus 7 days. Before setShareDialogLaunch has
	 * run, the count field is 0, so the result is false.
	 */
	public boolean getShowShareDialog()
	{
		return mShowShareDialog && mShareLaunchCount >= APP_SHARE_LAUNCHES_UNTIL_PROMPT &&
				System.currentTimeMillis() >= (mShareDateFirstLaunch + APP_SHARE_DAYS_UNTIL_PROMPT_IN_MILLS);
	}

	public void setShowShareDialog(boolean showDialog)
	{
		mShowShareDialog = showDialog;
		mSharedPreferences.edit().putBoolean(APP_SHARE_SHOW_DIALOG, showDialog).apply();
	}

	public boolean isEnableNotification() {
		return mEnableNotification;
	}

	public boolean isEnableQuotesNotification() {
		return mEnableQuotesNotification;
	}

	public boolean ismEnableNewBooksNotification() {
		return mEnableNewBooksNotification;
	}

	public boolean isDownloadOnly() {
		return mIsDownloadOnly;
	}

	public void setDownloadOnly(boolean downloadOnly) {
		mIsDownloadOnly = downloadOnly;
		mSharedPreferences.edit().putBoolean(DOWNLOAD_ONLY, downloadOnly).apply();
	}

	public void setEnableNotification(boolean enableNotification) {
		mEnableNotification = enableNotification;
		mSharedPreferences.edit().putBoolean(ENABLE_NOTIFICATION, enableNotification).apply();
	}

	public void setQuotesEnableNotification(boolean enableNotification) {
		mEnableQuotesNotification = enableNotification;
		mSharedPreferences.edit().putBoolean(ENABLE_QUOTES_NOTIFICATION, enableNotification).apply();
	}

	public void setNewBooksEnableNotification(boolean enableNotification) {
		mEnableNewBooksNotification = enableNotification;
		mSharedPreferences.edit().putBoolean(ENABLE_NEW_BOOKS_NOTIFICATION, enableNotification).apply();
	}

	public int getStorageType()
	{
		return mStorageType;
	}

	public void setStorageType(int storageType)
	{
		mStorageType = storageType;
		mSharedPreferences.edit().putInt(APP_STORAGE_TYPE, storageType).apply();
	}

	public boolean isFirstInstall() {
		return mFirstInstall;
	}

	public void setFirstInstall(boolean firstInstall) {
		mFirstInstall = firstInstall;
		mSharedPreferences.edit().putBoolean(FIRST_INSTALL, firstInstall).apply();
	}

	/**
	 * Only the category index is reset; every other stored preference keeps its value.
	 */
	public void clearAll()
	{
		setCategoryNavigationIndex(DEFAULT_CATEGORY_INDEX);
	}

	public boolean showTutorial()
	{
		return mShowTutorial;
	}

	/**
	 * One-way switch: nothing in this class sets the tutorial flag back to true.
	 */
	public void tutorialShown()
	{
		mShowTutorial = false;
		mSharedPreferences.edit().putBoolean(SHOW_TUTORIAL, false).apply();
	}

	public boolean isAdsEnabled() {
		return mAdsEnabled;
	}

	public void setAdsEnabled(boolean adsEnabled) {
		this.mAdsEnabled = adsEnabled;
	}

    public void setSkipTime(int skipTime) {
        mSkipTime = skipTime;
        // commit writes synchronously on the calling thread, and its success result is ignored.
        mSharedPreferences.edit().putInt(AUDIO_SKIP_TIME, skipTime).commit();
    }

    public int getSkipTime() {
        return mSkipTime;
    }

    public void setPagesOptions(int pagesOptions) {
        mPagesOptions = pagesOptions;
        // Also uses a synchronous commit whose result is ignored.
        mSharedPreferences.edit().putInt(PAGES_OPTIONS, pagesOptions).commit();
    }

    public int getPagesOptions() {
        return mPagesOptions;
    }
}
