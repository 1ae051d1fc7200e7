/*
 * Shows one page of a book in the reader, or a buy/subscribe screen in its place when the page is
 * beyond a sample. The host passes the page text and settings through setTextContentWithBook (or
 * they come back from saved state). setupPageViews then binds the views and lays the text out on a
 * worker thread. It adds note, search-hit and scaled image spans, and posts the result back to the
 * main thread. Touch input goes through ReaderGestureListener, which selects words with a
 * magnifier, turns the selection into a MarkSpan and then a persisted NoteSpan, and opens a
 * context menu, links or images. In buy mode the same fragment loads subscription plans through
 * Play Billing and buys with account credit through ApiClient; EventBus events while started
 * switch it back to reading.
 */
package co.ixtara.app.reader;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.ixtara.app.AccountActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.R;
import co.ixtara.app.WebDictionaryActivity;
import co.ixtara.app.ApiClient;
import co.ixtara.app.GestureBase;
import co.ixtara.app.SessionManager;
import co.ixtara.app.ReaderLayoutMetrics;
import co.ixtara.app.ReaderListener;
import co.ixtara.app.ReaderSettings;
import co.ixtara.app.ImageLoader;
import co.ixtara.app.BalanceCache;
import co.ixtara.app.Subscribe;
import co.ixtara.app.BannerFactory;
import co.ixtara.app.DictionaryLookup;
import co.ixtara.app.HighlightColorSpan;
import co.ixtara.app.NoteDialog;
import co.ixtara.app.TextNormalizer;
import co.ixtara.app.Book;
import co.ixtara.app.Note;
import co.ixtara.app.AnalyticsTracker;
import co.ixtara.app.SyncHelper;
import co.ixtara.app.CatalogLoader;
import co.ixtara.app.FontStyle;
import co.ixtara.app.SubscriptionEvent;
import co.ixtara.app.FontManager;
import co.ixtara.app.UiUtils;
import co.ixtara.app.BookStatusEvent;
import co.ixtara.app.ReaderTheme;
import co.ixtara.app.server.data.ResultStatus;
import co.ixtara.app.server.data.store.ResultBalance;
import co.ixtara.app.server.data.store.ResultBuyIntent;
import co.ixtara.app.server.data.subscription.ResultSubscription;
import co.ixtara.app.server.data.subscription.ResultSubscriptionPlan;
import co.ixtara.app.TextSize;
import co.ixtara.app.PaymentDialog;
import co.ixtara.app.PurchaseStore;
import co.ixtara.app.ArabicTextLayouter;
import co.ixtara.app.SlideAnimation;
import co.ixtara.app.PageIndex;
import co.ixtara.app.ApiResult;
import co.ixtara.app.DialogBuilder;
import co.ixtara.app.LoadingIndicator;
import co.ixtara.app.PlanRepository;
import co.ixtara.app.EventBus;
import co.ixtara.app.LatinTextLayouter;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for PaymentDialog, for BillingClient purchase updates and for billing
 * connection state, so all purchase callbacks land on this instance.
 */
public class PageFragment extends Fragment implements PaymentDialog.Listener, PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Filled with the theme background color; drawMagnifier uses it to paint the area behind the
     * magnified snapshot.
     */
    private final Paint paint = new Paint();
    private static final String logTag = PageFragment.class.getSimpleName();
    /**
     * Page text width in pixels, passed to the layouters and used as the target width when a page
     * holds a single image.
     */
    private int textWidth;
    /**
     * Picks the Arabic or Latin layouter and typeface, and mirrors the horizontal hit tests in
     * findNoteOffsets.
     */
    private boolean arabic;
    /**
     * Finger position used by the magnifier; the gesture handlers shift x 10dp to the left before
     * storing it.
     */
    private int touchX;
    private int touchY;
    /**
     * True from a long press until the touch ends; selectionOverlay draws the magnifier only while
     * it is set.
     */
    private boolean magnifying;
    /**
     * Static, so the border bitmap is decoded once on the first long press and then shared by
     * every page fragment.
     */
    private static Bitmap magnifierBorder;
    /**
     * Recycled and recreated on each magnifier draw, so only one snapshot is held at a time.
     */
    private Bitmap magnifierSnapshot;
    TextView                  auxTextView;
    ReaderTextView            textView;
    /**
     * Result of laying out mainText: holds the trimmed page text, the word boundary table
     * lineRanges, and indexOf/offsetOf to convert between book offsets and page text indexes.
     */
    private PageIndex         pageIndex;
    private CharSequence      mainText;
    /**
     * Book offset of this page's first character; Note start and end are book offsets, so this
     * value is subtracted before indexOf and added back after offsetOf.
     */
    private int               offset;
    /**
     * Page position compared by toggleBookmark, which acts only when the requested position equals
     * this one.
     */
    private int               position;
    private boolean           lastPage;
    private String            progressLabel;
    private CharSequence      timeLabel;
    private ReaderListener    listener;
    private View selectionOverlay;
    private ReaderAdapter.Listener adapterListener;
    private TextSize textSize;
    private ReaderTheme readerTheme;
    /**
     * Book offset of a word to flash with an animated highlight; -1 means none and skips
     * addSelectionHighlight.
     */
    private int               selectedOffset = -1;
    private FontStyle         fontStyle;
    private FrameLayout       pageRoot;
    /**
     * Kept so a long press can end the flashing highlight before selection starts.
     */
    private ObjectAnimator    highlightAnimator;
    /**
     * SKU ids in the same order as planItems, built by startBillingSetup and used for the
     * subscription details query.
     */
    private ArrayList<String> skuIds              ;
    /**
     * Subscription the user tapped; kept across the login round trip so onActivityResult can
     * resume it.
     */
    private SkuDetails pendingSku;
    private BillingClient billingClient;
    /**
     * Current selection, widened by dragging; it may be in either order, and applyMarkSpan sorts
     * it.
     */
    private int selectionStart;
    private int selectionEnd;
    /**
     * Word range chosen by the long press; extendSelectionTo always keeps it inside the selection
     * while dragging.
     */
    private int anchorStart;
    private int anchorEnd;
    private ArrayList<ResultSubscriptionPlan> planItems;
    private                   ReaderLayoutMetrics layoutMetrics;
    private ReaderSettings    readerSettings;

    // TextView Items
    private FrameLayout      contextMenu;
    private LinearLayout     menuBack;
    private FrameLayout      readerTextFrame;
    private LinearLayout     menuFront;
    private TextView         wordMeaningView;
    private String           textSource;
    private View             menuPointerFront;
    private View             menuPointerBack;
    /**
     * Holds the banner view that addBannerAd creates; its parent is checked so the banner is added
     * to pageRoot only once.
     */
    private View             dictionaryView;
    private RelativeLayout   noteHolder;
    private TextView         progressText;
    private TextView         timeText;
    /**
     * Notes of this page: type 0 notes get a side marker, type 1 is the page bookmark, and type 2
     * is a plain highlight. persistHighlights rebuilds the list in place from the spans on screen.
     */
    private List<Note>       highlights;
    /**
     * bookId goes into Note objects; bookKey is used for purchases, BookStatusEvent matching,
     * PurchaseStore and sharing.
     */
    private int              bookId;
    private int              bookKey;
    private String           bookTitle;


    //View items for subscriptionPage
    private ArrayList<ResultSubscriptionPlan> plans;
    View subscriptionView;
    TextView bookTitleView;
    TextView bookPriceView;
    TextView readBookTitleView;
    View monthlyBundleView;
    View annualBundleView;
    TextView annualTitleView;
    TextView monthlyTitleView;
    TextView monthlyPromoView;
    TextView annualPromoView;


    private boolean             showBorder;
    /**
     * Set by enterBuyMode; setupPageViews then shows the purchase screen instead of text.
     */
    private boolean             buyMode;
    private Book                book;
    /**
     * Balance snapshot refreshed by loadBalance; onPaymentConfirmed and purchaseWithCredit read
     * credit and amount from it.
     */
    private ResultBalance       balance;
    private View                buyBookLayout;
    ProgressBar buyProgressBar;



    public PageFragment() {
    }


    /**
     * Runs on the main thread when a subscription changes. Two or more subscriptions in the cached
     * balance count as subscribed, the same test checkSubscription uses, and the page returns from
     * buy mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SubscriptionEvent event) {
        // Clears every sticky event on the bus, not only this one, so the same sticky event is not
        // delivered again on the next registration.
        EventBus.getDefault().removeAllStickyEvents();
        ResultBalance balance = BalanceCache.get(getContext().getApplicationContext()).getBalance();
        if (balance != null) {
            ResultSubscription[] subscriptions = balance.subscriptions;
            if (subscriptions != null && subscriptions.length > 1) {
                exitBuyMode();
            }
        }
    }

    /**
     * A book purchase event for this book leaves buy mode and records the purchase locally, so
     * onCreateView skips buy mode for it later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BookStatusEvent event) {
        if (event.bookId == bookKey) {
            exitBuyMode();
            PurchaseStore.get(getContext()).markPurchased(bookKey);
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Restores the page fields from the saved bundle only when mainText is still null, that is
     * when the host has not already supplied fresh content through setTextContentWithBook.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null != savedInstanceState && null == mainText) {
            mainText       = savedInstanceState.getCharSequence("extra_main_text");
            offset         = savedInstanceState.getInt         ("extra_offset");
            position       = savedInstanceState.getInt         ("extra_position");
            lastPage       = savedInstanceState.getBoolean     ("extra_last_page");
            progressLabel  = savedInstanceState.getString      ("extra_progress_text");
            timeLabel      = savedInstanceState.getCharSequence("extra_time_text");
            fontStyle      = FontManager.get(getActivity()).findFont(
                    savedInstanceState.getString("extra_font_name")
            );
            textSize       = (TextSize) savedInstanceState.getSerializable("extra_text_size");
            readerTheme = (ReaderTheme) savedInstanceState.getSerializable("extra_reader_colors");
            // Layout metrics are not saved, so they are rebuilt from the current display metrics.
            layoutMetrics = ReaderLayoutMetrics.create(getResources().getDisplayMetrics());
            textSource     = savedInstanceState.getString      ("extra_text_source");
            textWidth      = savedInstanceState.getInt         ("extra_main_text_width");
            arabic         = savedInstanceState.getBoolean     ("extra_is_arabic");
            bookId         = savedInstanceState.getInt         ("extra_book_id");
            bookTitle      = savedInstanceState.getString      ("extra_book_title");
            showBorder     = savedInstanceState.getBoolean     ("extra_show_boarder");
            // An older bundle may lack a theme; LIGHT keeps the later readerTheme calls from
            // failing on null.
            if (null == readerTheme) {
                readerTheme = ReaderTheme.LIGHT;
            }
            paint.setColor(readerTheme.getBackgroundColor());
            paint.setStyle(Paint.Style.FILL);

            // Notes were saved as a Note array (see onSaveInstanceState) and are copied back into
            // a mutable LinkedList, because persistHighlights and toggleBookmark change the list.
            Serializable array = savedInstanceState.getSerializable("extra_highlights_array");
            highlights = new LinkedList<>();
            if (null != array) {
                for (Object item : (Object[]) array) highlights.add((Note) item);
            }
        }

        // Each call inflates a fresh page root, so every view reference below has to be looked up
        // again from it.
        pageRoot = (FrameLayout)inflater.inflate(R.layout.reader_page, container, false);
        if (null == pageRoot) return null;

        // Views are rebound when no textView is cached or the cached one does not belong to the
        // newly inflated root.
        if (null == textView || pageRoot.findViewById(R.id.page_mainTextView) != textView) {
            setupPageViews();
        }

        readerSettings = ReaderSettings.get(getActivity());
        // A book already marked as bought in PurchaseStore leaves buy mode at once, so a stale buy
        // flag does not keep the purchase screen.
        if (PurchaseStore.get(getContext()).isPurchased(bookKey))
            exitBuyMode();

        return pageRoot;
    }

    /**
     * Writes the same keys onCreateView reads; layoutMetrics, book and the purchase state are not
     * saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("extra_main_text", mainText);
        outState.putInt         ("extra_offset"   , offset);
        outState.putInt         ("extra_position" , position);
        outState.putBoolean     ("extra_last_page", lastPage);
        outState.putString      ("extra_progress_text", progressLabel);
        outState.putCharSequence("extra_time_text", timeLabel);
        outState.putSerializable("extra_text_size", textSize);
        outState.putSerializable("extra_reader_colors", readerTheme);
        outState.putString      ("extra_text_source", textSource);
        // The font is stored by name, and onCreateView looks the FontStyle up again by that name.
        outState.putString      ("extra_font_name",
                FontManager.get(getActivity()).getFontName(fontStyle)
        );
        outState.putInt         ("extra_main_text_width", textWidth);
        outState.putBoolean     ("extra_is_arabic", arabic);
        outState.putInt         ("extra_book_id", bookId);
        outState.putString      ("extra_book_title", bookTitle);
        outState.putBoolean     ("extra_show_boarder", showBorder);

        // Notes are saved as a Note array because Bundle needs a Serializable value; a null list
        // saves nothing and restores as an empty list.
        if (null != highlights) {
            outState.putSerializable("extra_highlights_array", highlights.toArray(
                    new Note[highlights.size()]));
        }
    }

    /**
     * Binds views and starts the page layout. Until both mainText and the activity exist it
     * retries itself every 200 ms on pageRoot, so setTextContentWithBook may arrive after
     * onCreateView.
     */
    private void setupPageViews() {
        if (null == mainText || null == getActivity()) {
            pageRoot.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupPageViews();
                }
            }, 200);
            return;
        }

        contextMenu = (FrameLayout)pageRoot.findViewById(R.id.page_context_menu);
        readerTextFrame = (FrameLayout) pageRoot.findViewById(R.id.reader_text);

        menuFront = (LinearLayout) pageRoot.findViewById(R.id.page_context_menu_front);
        menuBack = (LinearLayout)pageRoot.findViewById(R.id.page_context_menu_back);
        wordMeaningView = (TextView) pageRoot.findViewById(R.id.word_meaning_tv);

        menuPointerFront = pageRoot.findViewById(R.id.page_context_menu_pointerFront);
        menuPointerBack = pageRoot.findViewById(R.id.page_context_menu_pointerBack);

        noteHolder = (RelativeLayout)pageRoot.findViewById(R.id.page_noteHolderRelativeLayout);
        progressText = (TextView)pageRoot.findViewById(R.id.page_progressTextView);
        timeText = (TextView)pageRoot.findViewById(R.id.page_timeTextView);
        textView = (ReaderTextView)pageRoot.findViewById(R.id.page_mainTextView);

        //find subscription views
        subscriptionView = pageRoot.findViewById(R.id.fragment_subscription);
        bookTitleView = (TextView) pageRoot.findViewById(R.id.book_title);
        bookPriceView = (TextView) pageRoot.findViewById(R.id.book_price);
        readBookTitleView = (TextView) pageRoot.findViewById(R.id.read_book_title);
        buyProgressBar = (ProgressBar) pageRoot.findViewById(R.id.buy_book_progress_bar);
        monthlyBundleView = pageRoot.findViewById(R.id.monthly_bundle_view);
        annualBundleView = pageRoot.findViewById(R.id.annual_bundle_view);
        annualTitleView = (TextView) pageRoot.findViewById(R.id.annual_title);
        monthlyTitleView = (TextView) pageRoot.findViewById(R.id.monthly_title);
        monthlyPromoView = (TextView) pageRoot.findViewById(R.id.monthly_promotion_text);
        annualPromoView = (TextView) pageRoot.findViewById(R.id.annual_promotion_text);

        // The subscription screen starts hidden; only showBuyBookView makes it visible.
        subscriptionView.setVisibility(View.GONE);
        if (buyMode){
            showBuyBookView();
            return;
        }
        // enterBuyMode sets mainText to an empty string; when not in buy mode that empty text ends
        // setup here with only the views bound.
        if(mainText.equals("")){
            return;
        }

        if (null == textView) return;

        // A missing font falls back to the default, because the typeface, spacing and size below
        // all read from fontStyle.
        if (fontStyle == null) {
            fontStyle = FontStyle.DEFAULT;
        }
        
        if (arabic) textView.setTypeface(fontStyle.getArabicTypeface());
        else        textView.setTypeface(fontStyle.getLatinTypeface());
        textView.setLineSpacing(0.0f, fontStyle.getLineSpacing());
        textView.setTextSize(fontStyle.getTextSize(textSize));
        textView.getPaint().setAntiAlias(true);
        // Linear and subpixel text give steadier glyph positions; the layouters measure with this
        // same Paint, so it must be set before the worker thread starts.
        textView.getPaint().setLinearText(true);
        textView.getPaint().setSubpixelText(true);
        textView.setTextColor(readerTheme.getTextColor());
        pageRoot.setBackgroundResource(readerTheme.getBackgroundRes(showBorder));
        timeText.setText(timeLabel);
        progressText.setText(progressLabel);
        
        timeText.setTextColor(readerTheme.getSecondaryColor());
        progressText.setTextColor(readerTheme.getSecondaryColor());

        // Before Ice Cream Sandwich the time label is not ellipsized.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            timeText.setEllipsize(null);
        }
        // Latin pages move the note marker column to the right edge; Arabic pages keep the
        // layout's gravity.
        if (!arabic) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    noteHolder.getLayoutParams();
            params.gravity = Gravity.RIGHT;
        }

        // A full-size transparent overlay on top of the page; it draws only the magnifier, and
        // only while magnifying is set.
        selectionOverlay = new View(getActivity()) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (magnifying) drawMagnifier(canvas);
            }
        };
        selectionOverlay.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );
        pageRoot.addView(selectionOverlay);
        // All taps, long presses, drags and pinches on the page go to ReaderGestureListener.
        pageRoot.setOnTouchListener(new ReaderGestureListener(getActivity()));

        bindContextMenuButtons();

        // Layout and bitmap scaling run off the main thread; only the finished text is handed back
        // through the main Handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Layout page text from main text
                if (arabic) {
                    // The text is measured with textView's own Paint, and the usable width is
                    // textWidth minus the side inset; !lastPage tells the layouter whether the
                    // page continues.
                    pageIndex = ArabicTextLayouter.layout(
                            mainText, textWidth,
                            textWidth - layoutMetrics.getSideInset(),
                            textView.getPaint(), !lastPage
                    );
                } else {
                    pageIndex = LatinTextLayouter.layout(
                            mainText, textWidth,
                            textWidth - layoutMetrics.getSideInset(),
                            textView.getPaint(), !lastPage, false
                    );
                }


                // Right-trim page text from main text
                SpannableStringBuilder text = pageIndex.text;
                // Strips trailing whitespace one character at a time, e.g. "end of page \n"
                // becomes "end of page".
                while (text.length() != 0 &&
                        Character.isWhitespace(text.charAt(text.length() - 1))) {
                    text.replace(text.length() - 1, text.length(), "");
                }

                // Note spans are set on the builder before it reaches the view, so drawNoteMarkers
                // can find them after setText.
                if (null != highlights && highlights.size() > 0) {
                    addNoteSpans(text);
                }

                if (selectedOffset != -1) {
                    addSelectionHighlight(text);
                }

                // Scale image spans to actual size
                scaleImageSpans(text);

                // Views may only be touched on the main thread, so setTextContent is posted to the
                // main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setTextContent(text);
                    }
                });             
            }
        }).start();
    }

    /**
     * Shows the laid-out page, then draws note markers and starts the flash for the first
     * HighlightColorSpan. Any exception from those two steps is caught and ignored, so the text
     * itself stays set.
     */
    private void setTextContent(SpannableStringBuilder text) {
        textView.setText(text);
        try {
            if (null != highlights && highlights.size() > 0) {
                drawNoteMarkers();
            }

            HighlightColorSpan[] spans = text.getSpans(0, text.length(), HighlightColorSpan.class);
            if (0 != spans.length) {
                animateHighlight(text, spans[0]);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The bus is registered only between onStart and onStop, so subscription and purchase events
     * reach only a started page.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }
    public void setAdapterListener(ReaderAdapter.Listener listener) {
        this.adapterListener = listener;
    }


    /**
     * Copies the cached balance into the field that the credit checks in onPaymentConfirmed and
     * purchaseWithCredit read.
     */
    public void loadBalance() {
        balance = BalanceCache.get(getActivity()).getBalance();
    }


    /**
     * The theme is stored even when views are not built yet; setupPageViews applies it later. With
     * views present, colors and background change at once without a new layout.
     */
    public void applyReaderTheme(ReaderTheme readerTheme) {
        this.readerTheme = readerTheme;
        if (null == textView) return;

        textView.setTextColor(this.readerTheme.getTextColor());
        if (null != auxTextView) auxTextView.setTextColor(this.readerTheme.getTextColor());
        pageRoot.setBackgroundResource(this.readerTheme.getBackgroundRes(showBorder));

        timeText.setTextColor(this.readerTheme.getSecondaryColor());
        progressText.setTextColor(this.readerTheme.getSecondaryColor());
    }

    /**
     * Stores the size and applies it through the current fontStyle; the page text is not laid out
     * again here.
     */
    public void applyTextSize(TextSize size) {
        textSize = size;
        if (null == textView) return;
        
        textView.setTextSize(fontStyle.getTextSize(size));
    }

    /**
     * Switches typeface, line spacing and size together, because each depends on the font style;
     * the Arabic or Latin typeface is chosen by the book's language.
     */
    public void applyFont(FontStyle fontStyle) {
        this.fontStyle = fontStyle;
        if (null == textView) return;

        if (arabic) textView.setTypeface(this.fontStyle.getArabicTypeface());
        else        textView.setTypeface(this.fontStyle.getLatinTypeface());
        textView.setLineSpacing(0.0f, this.fontStyle.getLineSpacing());
        textView.setTextSize(this.fontStyle.getTextSize(textSize));
    }

    /**
     * Factor that shrinks a height to the maximum, e.g. original 2000 and maximum 1000 give 0.5.
     */
    private float computeScale(int originalHeight, int maximumHeight) {
        return ((float)maximumHeight) / originalHeight;
    }

    /**
     * Replaces every image span with one reloaded at display size. A span whose drawable is null
     * is dropped. A page holding only one image is stretched to textWidth and centered. Any image
     * taller than the available height is then shrunk with its width scaled the same way.
     */
    private void scaleImageSpans(SpannableStringBuilder text) {
        ImageSpan[] spans       = text.getSpans(0, text.length(), ImageSpan.class);
        // A lone image shows as a single placeholder character, so one trimmed character plus
        // exactly one ImageSpan means the page is only that image.
        boolean singleImage     =
                text.toString().trim().length() == 1 && spans.length == 1;

        if (null != spans) for (ImageSpan span : spans) {
            Drawable drawable   = span.getDrawable();
            if (null == drawable) {
                text.removeSpan(span);
                continue;
            }
            Rect bounds         = drawable.getBounds();
            int spanStart       = text.getSpanStart(span);
            int spanEnd         = text.getSpanEnd(span);
            int width           = bounds.width();
            int height          = bounds.height();

            if (singleImage) {
                // Keeps the aspect ratio at full text width, e.g. bounds 400x300 with textWidth
                // 1000 give 1000x750.
                height          = (int)(((float)height / width) * textWidth);
                width           = textWidth;
                final TextView gravityView = textView;
                // Runs on the worker thread, so the gravity change is posted to the view.
                gravityView.post(() -> gravityView.setGravity(Gravity.CENTER));
            }
            int maximumHeight   = getAvailableHeight();
            // Example: a 1000x1800 image with 1500 available gets scale about 0.833, giving about
            // 833x1500 after flooring.
            if (height > maximumHeight) {
                float scale     = computeScale(height, maximumHeight);
                height          = (int) Math.floor(scale * height);
                width           = (int) Math.floor(scale * width);
            }

            // If the reload fails, the old span is still removed and no image shows at that place.
            Drawable scaled     = loadScaledImage(span.getSource(), width, height);
            text.removeSpan(span);
            if (null != scaled) text.setSpan(
                    new ImageSpan(scaled, span.getSource()),
                    spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

    /**
     * Loads the image from the book's text source at the target size. It is drawn onto an opaque
     * white bitmap of the same size, so transparent areas show white, and the result is wrapped as
     * a drawable. It returns null when the fragment is detached or loading fails.
     */
    private Drawable loadScaledImage(String src, int width, int height) {
        if (null == getActivity() || null == getActivity().getResources()) return null;

        Bitmap bitmap;
        bitmap = ImageLoader.load(textSource, src, width, height);
        if (null == bitmap)
            return null;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the same bitmap when the size already matches, so the
        // source is recycled only when a new bitmap came back.
        if (scaled != bitmap) bitmap.recycle();
        if (null == scaled) return null;
        
        Bitmap background;
        // A bitmap without a known config gets RGB_565 for the white background instead.
        if (null == scaled.getConfig()) {
            background = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } else {
            background = Bitmap.createBitmap(width, height, scaled.getConfig());
        }
        background.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(background);
        canvas.drawBitmap(scaled, 0.0f, 0.0f, null);

        if (scaled != background) scaled.recycle();
        Drawable drawable = new BitmapDrawable(getActivity().getResources(), background);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * A persisted highlight or note on the page text; persistHighlights and drawNoteMarkers
     * collect only spans of this class.
     */
    private class NoteSpan extends HighLightSpan {
        public NoteSpan(int color, Note note) {
                super(color, note);
        }
    }

    /**
     * Base for both highlight kinds: a background color plus the Note it stands for, which may be
     * null for a new mark.
     */
    private abstract class HighLightSpan extends BackgroundColorSpan {
        private final Note note;
        public HighLightSpan(int color, Note note) {
                super(color);
                this.note = note;
        }
        public Note getNote() {
                return note;
        }
    }
    /**
     * A temporary highlight that follows the finger during selection; saveMarkAsNote turns it into
     * a NoteSpan when the touch ends.
     */
    private class MarkSpan extends HighLightSpan {
        public MarkSpan(int color, Note note) {
                super(color, note);
        }
    }


    /**
     * Maps each note from book offsets to page text indexes and adds a colored NoteSpan. A note
     * outside this page maps to an empty or reversed range and is skipped. For example, with
     * offset 1000 a note from 1010 to 1020 uses indexOf(10) and indexOf(20).
     */
    private void addNoteSpans(SpannableStringBuilder text) {
        for (Note note : highlights) {
            int spanStart = pageIndex.indexOf(note.getStart() - offset);
            int spanEnd = pageIndex.indexOf(note.getEnd() - offset);

            // An end at or after the text length is also skipped, so a note that reaches the
            // page's last character gets no span here.
            if (spanEnd > spanStart && spanEnd < text.length()) {
                text.setSpan(
                    new NoteSpan(getHighlightColor(note.getColor()), note),
                    spanStart, spanEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
    }

    /**
     * Flashes a search hit by animating the span's background between two colors that share the
     * same RGB and differ in alpha. Each frame sets the same text again so the view redraws with
     * the changed span.
     */
    @TargetApi(14)
    private void animateHighlight(final SpannableStringBuilder text, final HighlightColorSpan span) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        // A Property adapter lets ObjectAnimator read and write the span's background color, which
        // has no setter that the animator can find by name.
        Property<HighlightColorSpan, Integer> foregroundColorSpanFCProperty = new Property<HighlightColorSpan, Integer>(Integer.class, "MUTABLE_BACKGROUND_COLOR_SPAN_FC_PROPERTY") {
            @Override
            public Integer get(HighlightColorSpan object) {
                return object.getBackgroundColor();
            }
            @Override
            public void set(HighlightColorSpan object, Integer value) {
                object.setBackgroundColor(value);
            }
        };
        highlightAnimator = ObjectAnimator.ofInt(span, foregroundColorSpanFCProperty, 0xC0FF0042, 0x30FF0042);
        // ArgbEvaluator blends each color channel, so the values change smoothly instead of as
        // plain integers.
        highlightAnimator.setEvaluator(new ArgbEvaluator());
        highlightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(text);
            }
        });
        highlightAnimator.setDuration(700);
        // Three repeats in REVERSE mode make four 700 ms runs, 2.8 s in all, ending back at the
        // starting color.
        highlightAnimator.setRepeatCount(3);
        highlightAnimator.setRepeatMode(ValueAnimator.REVERSE);

        highlightAnimator.start();
    }

    /**
     * Marks the word starting at selectedOffset: from its page index up to the next space or
     * newline. With neither found it covers four characters, capped at the text length. For
     * example, "read this" starting at 0 finds the space at 4 and marks 0 to 4.
     */
    private void addSelectionHighlight(SpannableStringBuilder text) {
        if (selectedOffset == -1) return;
        
        int spanStart = pageIndex.indexOf(selectedOffset - offset);
        int spanEnd = Math.min(spanStart + 4, text.length());
        for (int i = spanStart + 1; i < text.length(); i++) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                spanEnd = i;
                break;
            }
        }

        text.setSpan(
                new HighlightColorSpan(
                        0xC0FF0042
                ), spanStart, spanEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );        
    }

    /**
     * Opens the first image whose line contains the touch height, passing its source and the
     * book's text source to the listener. Only the vertical position is tested, so a touch
     * anywhere across that line counts.
     */
    public boolean handleImageTap(
            int touchY, Spanned text, Layout layout
    ) {
        for (ImageSpan imgSpan : text.getSpans(0, text.length(), ImageSpan.class)) {
            int line = layout.getLineForOffset(text.getSpanStart(imgSpan));
            int lineTop = layout.getLineTop(line);
            int lineBottom = layout.getLineBottom(line);
            if (touchY >= lineTop && touchY <= lineBottom) {
                listener.openImage(imgSpan.getSource(), textSource);
                return true;
            }
        }
        return false;
    }

    /**
     * A user id of 0 means no account is signed in; the user is sent to AccountActivity with
     * "continue" set, otherwise the server is asked what buying this book needs.
     */
    public void ensureLoginThenBuy() {

        if (SessionManager.get(getActivity()).getUserId() == 0) {

            Toast.makeText(getActivity(),
                    R.string.need_to_register, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(getActivity(), AccountActivity.class);
            i.putExtra("type", 0);
            i.putExtra("continue" , true);
            startActivity(i);
        } else {
            fetchBuyIntent();
        }
    }

    /**
     * Asks the server for the buy action of this book while a loading indicator shows. A null
     * result, an empty list or a first item that is not a ResultBuyIntent each give the generic
     * error toast. Otherwise the action string goes to handleAccessAction.
     */
    private void fetchBuyIntent() {
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void... params) {
                return ApiClient.get(getContext()).buyIntent(book.getKey());
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LoadingIndicator.show(getContext());
            }
            @Override
            protected void onPostExecute(ApiResult result) {
                super.onPostExecute(result);
                LoadingIndicator.hide();
                if(result == null) {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.error));
                } else if (result.getItems().isEmpty()) {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.error));
                } else if (!(result.getItems().get(0) instanceof ResultBuyIntent)) {
                    UiUtils.showToast(getContext(), getResources().getString(R.string.error));
                } else {
                    ResultBuyIntent item = (ResultBuyIntent) result.getItems().get(0);
                    handleAccessAction(item.action);
                }
            }
        }.execute();
    }

    /**
     * Shown at the end of a sample to a signed-out user: cancel closes the whole reader activity,
     * and login opens AccountActivity.
     */
    private void showLoginDialog(){
        new AlertDialog.Builder(getContext()).setTitle(getContext().getResources().getString(R.string.end_sample))
                .setMessage(getContext().getResources().getString(R.string.login_to_buy_book))
                .setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().finish();
                    }
                }).setPositiveButton(getContext().getString(R.string.login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getContext(), AccountActivity.class);
                    intent.putExtra("type", 0);
                    startActivity(intent);
            }
        }).create().show();
    }

    /**
     * Returns page text between two indexes with newlines turned into spaces and Arabic tatweel
     * removed. Invalid or empty ranges give an empty string. Text over 250 characters is cut at
     * the first space from index 230, or at 240 when none follows, and " ..." is added.
     */
    public String extractSelectedText(int selectionStart, int selectionEnd){
            if (textView == null || textView.getText() == null){
                    return  "";
            }

        if(selectionStart >= selectionEnd
                || selectionStart < 0
                || selectionEnd > textView.getText().length()){
            return  "";
        }

        String selectedTextValue = textView.getText().subSequence(selectionStart, selectionEnd)
                .toString()
                .replace("\n", " ")
                .replace("\u0640", "");
        if(selectedTextValue.length() > 250) {
            // Example: 300 characters with the next space from index 230 at 236 keep characters 0
            // to 235 and add " ...".
            int endPoint = selectedTextValue.indexOf(" ", 230);
            if (endPoint == -1) {
                endPoint = 240;
            }
            selectedTextValue = selectedTextValue.substring(0, endPoint) + " ...";
        }
        return selectedTextValue;
    }

    /**
     * Opens the note editor for the note; saving writes all highlights back through
     * persistHighlights.
     */
    private void showAddNoteDialog(Note note) {
        new NoteDialog(getActivity(), note, new NoteDialog.Callback() {
            @Override
            public void onSaved() {
                persistHighlights();
            }
        }).show(getFragmentManager(), "addNote");
    }


    
    /**
     * Starts a selection at the word under the touch. If that word lies at the start or end of
     * exactly one note, the selection grows to the whole note and its span is removed, so the
     * following MarkSpan replaces it. applyMarkSpan then draws the mark, reusing that note when
     * one was found.
     */
    private void selectWordAt(int x, int y) {
        int[] offsets = findSelectionRange(x, y);
        clearSelection();

        if (null == offsets) return;
        if (null == textView.getText()) return;
        selectionStart  =
                anchorStart = offsets[0];
        selectionEnd    =
                anchorEnd  = offsets[1];
        // The copy is put in ascending order only for the span lookup; the fields keep the order
        // findSelectionRange gave.
        int s = selectionStart;
        int e = selectionEnd;
        if (s >= e) {
            int t = s;
            s = e; e = t;
        }

        Note note = null;
        Spannable spannable             = new SpannableString(textView.getText());
        NoteSpan spans[]                = spannable.getSpans(s, e, NoteSpan.class);
        if (null != spans && spans.length == 1) {
            note                        = spans[0].getNote();
            int s1                      = spannable.getSpanStart(spans[0]);
            int e1                      = spannable.getSpanEnd(spans[0]);
            String newText              = spannable.toString().substring(s1, e1);
            if (s1 == s) {
                // Touching the note's first word anchors on its last word, e.g. note "good old
                // days" at 100 to 113: the last space is at 8, so anchorStart is 113 - (13 - 8 -
                // 1) = 109, the start of "days".
                anchorStart             = e1 - (newText.length() - newText.lastIndexOf(" ") - 1);
                anchorEnd               = e1;
                selectionStart          = s1; selectionEnd = e1;
                spannable.removeSpan(spans[0]);
            } else if (e1 == e) {
                anchorStart             = s1;
                // Touching the note's last word anchors on its first word, e.g. "good old days" at
                // 100 gives anchorEnd 100 + 4 = 104, the end of "good".
                anchorEnd               = s1 + newText.indexOf(" ");
                selectionStart          = s1; selectionEnd = e1;
                spannable.removeSpan(spans[0]);
            }
        }

        // If the view rejects the text, the selection is cleared and no mark is drawn.
        try {
            textView.setText(spannable);
        } catch (Exception e1) {
            clearSelection();
            return;
        }
        applyMarkSpan(note);
    }

    
    /**
     * Returns [start, end) of the word at a touch point, in page text indexes, or null.
     * lineRanges[line] lists word boundary positions relative to the line start. The touched x is
     * matched to the first boundary past it. A line with no boundaries gives the whole line except
     * its last character, unless that leaves one character. Otherwise the search moves up a line
     * and takes that line's last word.
     */
    private int[] findSelectionRange(
            int touchX, int touchY
    ) {
        Layout layout = textView.getLayout();
        CharSequence sequence = textView.getText();
        if (null == layout || null == sequence) return null;
        if (null == pageIndex.lineRanges) return null;

        // Touch coordinates are on the page root, so the text view's padding is removed before
        // asking the layout.
        int y       = touchY - layoutMetrics.getTopPadding();
        int x       = touchX - layoutMetrics.getLeftPadding();
        int line    = layout.getLineForVertical(y);

        // after the first pass, lines above the touched one are searched
        boolean nextLine = false;
        while (true) {
            int[][] lineRanges = pageIndex.lineRanges;
            if (line < lineRanges.length && lineRanges[line].length != 0) {
                int[] lineRange = lineRanges[line];
                int lineLeft        = layout.getLineStart(line);
                if (nextLine) {
                    // On a line above the touched one, the result is the text after its last
                    // boundary up to the character before the line end.
                    return new int[]{lineLeft + lineRange[lineRange.length - 1] + 1, layout.getLineEnd(line) - 1};
                }

                int offset = layout.getOffsetForHorizontal(line, x) - lineLeft;

                // finds the word range that contains the touched offset
                for (int i = 0; i < lineRange.length; i++) {
                    // Example: boundaries [4, 9, 15] and a touch at offset 6 match i = 1, giving
                    // lineLeft+5 to lineLeft+9, the word after the boundary at 4.
                    if (offset < lineRange[i]) {
                        return i == 0 ? new int[]{lineLeft,
                                lineLeft + lineRange[i]}
                                : new int[]{lineLeft + lineRange[i - 1] + 1,
                                lineLeft + lineRange[i]};
                    }
                }

                // A touch past the last boundary selects the line's trailing word, up to the
                // character before the line end.
                return new int[]{lineLeft + lineRange[lineRange.length - 1] + 1,
                        layout.getLineEnd(line) - 1};
            }
            if (line < lineRanges.length && lineRanges[line].length == 0) {
                int lineLeft        = layout.getLineStart(line);
                int lineRight       = layout.getLineEnd(line);
                if (lineLeft != lineRight - 1)
                    return new int[]{lineLeft, lineRight - 1};
            }
            if (--line < 0) return null;
            nextLine = true;
        }
    }
    
    /**
     * Resets both the selection and the anchor to 0 and removes the view's selection.
     */
    private void clearSelection() {
        selectionStart              = selectionEnd = 0;
        anchorStart                 = anchorEnd = 0;
        textView.select(0, 0);
    }

    /**
     * Acts on the server status of a credit purchase. SUCCESS or HAS_BOOK syncs, posts
     * BookStatusEvent (which leaves buy mode through onEvent), saves PurchaseStore, reloads the
     * catalog and logs. Credit and method errors show an error, sync, then run the whole buy flow
     * again. Every other case, null included, shows only the error toast.
     */
    public void handlePaymentStatus(ResultStatus status) {
        if (status == null || status.code == null) {
            UiUtils.showToast(getActivity(), getString(R.string.error));
        } else if (status.code.equalsIgnoreCase("SUCCESS") ||
                status.code.equalsIgnoreCase("HAS_BOOK")) {

            syncThen(null); // sync in background

            // notify receivers such as search fragment
            EventBus.getDefault().post(new BookStatusEvent(bookKey));
            PurchaseStore.get(getContext()).save();
            refreshCatalog();
            logBuyBookEvent();
        } else if (status.code.equalsIgnoreCase("CREDIT_CHANGED") ||
                status.code.equalsIgnoreCase("NOT_ENOUGH_CREDIT") ||
                status.code.equalsIgnoreCase("INVALID_METHOD_ID")) {
            UiUtils.showToast(getActivity(), getString(R.string.error));
            // sync, then retry the purchase
            syncThen(new SyncCallback() {
                @Override
                public void onDone() {
                    ensureLoginThenBuy();
                }
            });
        } else if (status.code.equalsIgnoreCase("PRICE_CHANGED")) {
            UiUtils.showToast(getActivity(), getString(R.string.error));

        } else {
            UiUtils.showToast(getActivity(), getString(R.string.error));
        }
    }

    /**
     * Called on the main thread when syncThen's background sync has finished or been skipped.
     */
    public interface SyncCallback {
        void onDone();
    }

    /**
     * Syncs only while the fragment is attached; the callback still runs after a skipped sync, so
     * callers must not rely on fresh data.
     */
    @SuppressLint("StaticFieldLeak")
    public void syncThen(final SyncCallback callback){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                if (isAdded() && getActivity() != null) {
                    SyncHelper.sync(getActivity());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (null != callback)
                    callback.onDone();
            }
        }.execute();
    }

    /**
     * Reloads the book catalog while the fragment is attached; the returned list is not used here,
     * so the call is made for what the loader does.
     */
    @SuppressLint("StaticFieldLeak")
    public void refreshCatalog() {
        new AsyncTask<Void, Void, List<Book>>() {
            @Override
            protected List<Book> doInBackground(Void... voids) {
                if (isAdded() && getActivity() != null) {
                    return CatalogLoader.load(getActivity(), false);
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Book> books) {

            }
        }.execute();
    }

    /**
     * Must be called before the view is built or while setupPageViews is retrying, because the
     * layout thread reads these fields. Text source, language, title, id and key come from the
     * book, and book.load() runs here on the calling thread.
     */
    public void setTextContentWithBook(CharSequence mainText, String progressText,
        CharSequence timeText, List<Note> highlights,
        int textWidth, int wordOffset, int position, boolean isLastPage,
        FontStyle fontStyle, TextSize textSize, ReaderTheme readerTheme, ReaderLayoutMetrics layoutHelper,
        boolean showBorder, Book book) {

        this.mainText               = mainText;
        this.offset                 = wordOffset;
        this.position               = position;
        this.lastPage               = isLastPage;
        this.progressLabel          = progressText;
        this.timeLabel              = timeText;
        this.fontStyle              = fontStyle;
        this.textSize               = textSize;
        this.readerTheme            = readerTheme;
        this.layoutMetrics          = layoutHelper;
        this.textSource             = book.getTextSource();
        this.textWidth              = textWidth;
        this.arabic                 = book.isArabic();
        this.highlights             = highlights;
        this.bookTitle              = book.getTitle();
        this.showBorder             = showBorder;
        

        // The paint gets the theme's background color now, so the magnifier shows the right
        // background.
        paint.setColor(readerTheme.getBackgroundColor());
        paint.setStyle(Paint.Style.FILL);

        bookId = book.getId();
        bookKey = book.getKey();
        book.load();
        this.book = book;
    }

    /**
     * Wires the context menu: delete, note, search, share, color chooser, the four highlight
     * colors and the dictionary line. Each handler reads the selection from textView, because the
     * menu opens over a selected note.
     */
    private void bindContextMenuButtons() {
        
        // context menu buttons
        pageRoot.findViewById(R.id.context_menu_deleteMarkButton).setOnClickListener(
            new View.OnClickListener() {
                @Override public void onClick(View v) {
                    contextMenu.setVisibility(View.INVISIBLE);
                    // Removes every note span under the selection and saves the rest.
                    removeNotesAtSelection();
                }
            }
        );

        pageRoot.findViewById(R.id.context_menu_addNoteButton).setOnClickListener(
            new View.OnClickListener() {
                @Override public void onClick(View v) {
                    contextMenu.setVisibility(View.INVISIBLE);

                    if (textView == null || textView.getText() == null) {
                        return;
                    }

                    // A note opens only when the selection covers a note span; among several, the
                    // last type 0 note wins, otherwise the first span's note.
                    int selectionStart = textView.getTextSelectionBegin();
                    int selectionEnd = textView.getTextSelectionEnd();
                    if (selectionStart == selectionEnd) return;

                    SpannableString spannableText = new SpannableString(
                            textView.getText());
                    NoteSpan spans[] = spannableText.getSpans(
                            selectionStart, selectionEnd, NoteSpan.class);

                    if (spans != null && spans.length > 0) {
                        Note chosenNote = spans[0].getNote();
                        for (NoteSpan span : spans) {
                            if (span.getNote().getType() == 0) {
                                chosenNote = span.getNote();
                            }
                        }
                        showAddNoteDialog(chosenNote);
                    }
                }
            }
        );
        
        pageRoot.findViewById(R.id.context_menu_searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contextMenu.setVisibility(View.INVISIBLE);
                CharSequence query = textView.getSelectedText_2();
                // Searches over 80 characters are refused with a toast.
                if (query.length() > 80){
                    UiUtils.showToast(getActivity(), getString(R.string.can_not_do_search_toast));
                    return;
                }
                listener.search(query);

                // A one-word search also drops the note spans under the selection; longer searches
                // keep them.
                if (!query.toString().contains(" ")) {
                    removeNotesAtSelection();
                }

            }
        });

        pageRoot.findViewById(R.id.context_menu_changeColorButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                showColorChooser();
            }
        });

        pageRoot.findViewById(R.id.context_menu_closeColorButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                hideColorChooser();
            }
        });

        pageRoot.findViewById(R.id.context_menu_shareButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The shared text is the selection, the book title and a book address built from
                // the key and the title.
                String subject = "http://bookstore.example/book/" + bookKey + "/" + bookTitle;
                String text = textView.getSelectedText_2() + "\n" + bookTitle + "\n" + subject;
                
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, getResources()
                .getString(R.string.share_using)));
            }
        });
        
        // One handler serves all four color buttons. The button picks a color index (green 1,
        // orange 2, blue 3, any other 0), which is saved as the default. All note spans in the
        // selection are replaced by one span of that color.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (textView == null || textView.getText() == null) {
                    return;
                }
                int id = view.getId();
                int colorIndex;
                switch (id) {
                    case R.id.context_menu_colorBlueButton:
                        colorIndex = 3;
                        break;
                    case R.id.context_menu_colorGreenButton:
                        colorIndex = 1;
                        break;
                    case R.id.context_menu_colorOrangeButton:
                        colorIndex = 2;
                        break;
                    default:
                        colorIndex = 0;
                        break;
                }
                
                readerSettings.setHighlightColorIndex(colorIndex);

                int selectionStart = textView.getTextSelectionBegin();
                int selectionEnd = textView.getTextSelectionEnd();
                if (selectionStart == selectionEnd) return;
                SpannableString spannableText = new SpannableString(
                        textView.getText());

                // remove all prior note spans in range
                NoteSpan spans[] = spannableText.getSpans(
                        selectionStart, selectionEnd, NoteSpan.class);
                Note note = null;
                // Keeps taking notes from the overlapping spans until a type 0 note is held, so a
                // note with text is kept over a plain highlight.
                if (spans != null) {
                    for (NoteSpan span : spans) {
                        if (note == null || note.getType() != 0) {
                            note = span.getNote();
                        }
                        spannableText.removeSpan(span);
                    }
                }

                // Page indexes are turned back into book offsets, so the note stays valid after
                // the page is laid out again.
                int startOffset = offset + pageIndex.offsetOf(selectionStart);
                int endOffset = offset + pageIndex.offsetOf(selectionEnd);
                if (note == null) {
                    note = new Note(bookId, startOffset, endOffset,
                            2, extractSelectedText(selectionStart ,selectionEnd ), colorIndex, 0);
                } else {
                    note.setStart(startOffset);
                    note.setEnd(endOffset);
                    note.setColor(colorIndex);
                    // Only type 2 highlights take their text from the page; a note's own text is
                    // left as it is.
                    if (note.getType() == 2) {
                        note.setText(extractSelectedText(selectionStart ,selectionEnd ));
                    }
                }

                spannableText.setSpan(new NoteSpan(getHighlightColor(colorIndex), note),
                        selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannableText);

                // persist notes
                persistHighlights();
            }
            
        };
        
        pageRoot.findViewById(R.id.context_menu_colorBlueButton).setOnClickListener(onClickListener);
        pageRoot.findViewById(R.id.context_menu_colorGreenButton).setOnClickListener(onClickListener);
        pageRoot.findViewById(R.id.context_menu_colorOrangeButton).setOnClickListener(onClickListener);
        pageRoot.findViewById(R.id.context_menu_colorYellowButton).setOnClickListener(onClickListener);

        pageRoot.findViewById(R.id.word_meaning_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String selectedText = textView.getSelectedText_2().toString();
                if(selectedText.isEmpty() || selectedText.contains(" ")|| view.getVisibility() != View.VISIBLE){
                    return;
                }

                Intent intent = new Intent(getActivity(), WebDictionaryActivity.class);
                intent.putExtra("query", selectedText);
                startActivity(intent);
            }
        });
    }

    /**
     * Slides from the main menu to the color row when the color row is hidden.
     */
    private void showColorChooser() {
        if(menuBack.getVisibility() == View.GONE) {
            SlideAnimation animationSlideInLeft = new SlideAnimation(menuFront, menuBack, 500);
            contextMenu.startAnimation(animationSlideInLeft);
        }
    }

    /**
     * Slides back to the main menu; prepare() is called first, so the same animation runs the
     * other way.
     */
    private void hideColorChooser(){
        if(menuFront.getVisibility() == View.GONE) {
            SlideAnimation animationSlideInLeft = new SlideAnimation(menuFront, menuBack, 500);
            animationSlideInLeft.prepare();
            contextMenu.startAnimation(animationSlideInLeft);
        }
    }

    /**
     * An empty selection changes nothing; otherwise note spans overlapping it are removed and the
     * list is saved again.
     */
    private void removeNotesAtSelection() {

        if (textView == null || textView.getText() == null) {
            return;
        }

        int selectionStart = textView.getTextSelectionBegin();
        int selectionEnd = textView.getTextSelectionEnd();
        if (selectionStart != selectionEnd) {
            SpannableString spannableText = new SpannableString(
                    textView.getText());
            NoteSpan spans[] = spannableText.getSpans(
                    selectionStart, selectionEnd, NoteSpan.class);
            if (spans != null) {
                for (NoteSpan span : spans) {
                    spannableText.removeSpan(span);
                }
            }
            textView.setText(spannableText);
            persistHighlights();
        }
    }

    /**
     * Makes the note spans on screen the source of truth. The list is rebuilt from them plus the
     * first bookmark from the old list, because bookmarks have no span. The change is reported to
     * the listener for this page's book range, and the markers are redrawn.
     */
    private void persistHighlights() {
        if (textView == null || textView.getText() == null) {
            return;
        }

        SpannableString spannableText = new SpannableString(textView.getText());
        // collect all remaining note spans
        NoteSpan[] spans = spannableText.getSpans(0,
                textView.getText().length(), NoteSpan.class);

        if (spans == null) {
            return;
        }

        List<Note> newHighlights = new ArrayList<>(spans.length);
        for (NoteSpan span : spans) if (null != span.getNote()) {
            newHighlights.add(span.getNote());
        }
        for (Note note : highlights) {
            if (note.getType() == 1) {
                newHighlights.add(note);
                break;
            }
        }
        
        // The same list object is cleared and refilled instead of being replaced.
        highlights.clear();
        highlights.addAll(newHighlights);
        // The range reported runs from the page's first book offset over the length of mainText.
        listener.notesChanged(offset, offset + mainText.length(), newHighlights);
        drawNoteMarkers();
    }

    /**
     * Adds a banner under the last text line when banners are enabled and at least 50dp is free.
     * For example, a 1500px text view whose text ends at 1200px on a density-3 screen leaves
     * 100dp.
     */
    public void addBannerAd() {
        if (readerSettings == null || !readerSettings.isBannerEnabled()
                || textView == null) {
            return;
        }

        Layout layout = textView.getLayout();
        FragmentActivity activity = getActivity();
        if (layout == null || activity == null) return;

        int lastLineTop = 0;
        if (!textView.getText().toString().trim().isEmpty()) {
            // getLineTop at the line count gives the bottom of the last line; an empty page keeps
            // 0, so the whole height counts as free.
            lastLineTop = layout.getLineTop(layout.getLineCount()) + layoutMetrics.getTopPadding();
        }

        int heightDp = UiUtils.pxToDp(textView.getHeight() - lastLineTop, activity);
        if (heightDp < 50) {
            return;
        }

        // A banner already attached to this page is kept; a new one is made only when none is
        // attached.
        if (dictionaryView != null && dictionaryView.getParent() != null && dictionaryView.getParent() == pageRoot) {
            return;
        }
        dictionaryView = BannerFactory.create(activity, BannerFactory.bannerSize(heightDp));
        if (dictionaryView == null) {
            return;
        }

        // A view that BannerFactory hands back attached elsewhere is detached first, since a view
        // can have only one parent.
        if (dictionaryView.getParent() != null) {
            ((ViewGroup)dictionaryView.getParent()).removeView(dictionaryView);
        }
        pageRoot.addView(dictionaryView);
    }

    /**
     * Acts only when position is this page. It removes the first bookmark, or else adds one at the
     * page's first offset, with the page text shortened by extractSelectedText as its label.
     * Either way the notes are saved and markers redrawn.
     */
    public void toggleBookmark(int position) {
        if (position == this.position) {
            ListIterator<Note> iterator = highlights.listIterator();
            boolean foundAndRemoved = false;
            while (iterator.hasNext()) {
                if (iterator.next().getType() == 1) {
                    iterator.remove();
                    foundAndRemoved = true;
                    break;
                }
            }

            if (foundAndRemoved) {
                persistHighlights();
            } else {
                // add the bookmark to highlights
                highlights.add(new Note(bookId, offset, offset, 1, extractSelectedText(0 , mainText.length()), 0, 0));
                persistHighlights();
            }
            return;
        }
    }

    /**
     * Hides the menu; if the selection is a single word (no space), its note spans are also
     * removed and the notes saved.
     */
    private void hideContextMenu() {
        if (contextMenu != null){
            contextMenu.setVisibility(View.INVISIBLE);
        }
        if (!textView.getSelectedText_2().toString().contains(" ")) {
            removeNotesAtSelection();
        }
    }

    /**
     * Draws the magnifier above the finger, twice its height up and centered horizontally, kept
     * inside the page width but not clamped vertically. Background paint, then the snapshot, then
     * the border are drawn in that order. Without a snapshot only the border is drawn.
     */
    private void drawMagnifier(Canvas canvas) {
        if (magnifierSnapshot != null) magnifierSnapshot.recycle();

        magnifierSnapshot = createMagnifierBitmap(textView,
                touchX - layoutMetrics.getLeftPadding(), touchY - layoutMetrics.getTopPadding(),
                layoutMetrics.getMagnifierWidth(), layoutMetrics.getMagnifierHeight());
        int mLeft = touchX - layoutMetrics.getMagnifierWidth() / 2;
        int mTop = touchY - layoutMetrics.getMagnifierHeight() * 2;
        if (mLeft < 0) mLeft = 0;
        if (mLeft + layoutMetrics.getMagnifierWidth() > pageRoot.getWidth())
            mLeft = pageRoot.getWidth() - layoutMetrics.getMagnifierWidth();
        
        int contentX = mLeft + layoutMetrics.getMagnifierOffset(),
                contentY = mTop + layoutMetrics.getMagnifierOffset();
        
        if (null == magnifierSnapshot) {
            canvas.drawBitmap(magnifierBorder, mLeft, mTop, paint);
        } else {
            
            canvas.drawRect(contentX, contentY, 
                            contentX + magnifierSnapshot.getWidth(), 
                            contentY + magnifierSnapshot.getHeight(),
                    paint);
            canvas.drawBitmap(magnifierSnapshot, contentX, contentY, paint);
            canvas.drawBitmap(magnifierBorder, mLeft, mTop, paint);
        }
    }

    /**
     * Crops 75% of the size limits around the point from the view's drawing cache and scales by
     * 1.33, so the result is close to the full limit. For example, a 200 px limit crops 150 px and
     * returns about 200 px. The crop is shifted to stay inside the cache bitmap.
     */
    private Bitmap createMagnifierBitmap(View v, int xCoord, int yCoord, int widthLimit, int heightLimit) {
        Bitmap bitmap;
        int magnifierWidth  = (int)(widthLimit * 0.75);
        int magnifierHeight = (int)(heightLimit * 0.75);
        int pivotX          = xCoord - magnifierWidth / 2;
        int pivotY          = yCoord - magnifierHeight / 2;
        // The drawing cache exists only after onLongPress builds it; without it no snapshot is
        // made.
        if (null == (bitmap  = v.getDrawingCache())) {
            return null;
        }
        if (pivotY + magnifierHeight > bitmap.getHeight()) {
            pivotY -= (pivotY + magnifierHeight - bitmap.getHeight());
        }
        if (pivotX + magnifierWidth > bitmap.getWidth()) {
            pivotX -= (pivotX + magnifierWidth - bitmap.getWidth());
        }
        // A negative start is clamped to 0 after the right and bottom edges are handled.
        int startX          = pivotX < 0 ?                          0 : pivotX;
        int startY          = pivotY < 0 ?                          0 : pivotY;
        
        // magnify
        Matrix matrix       = new Matrix();
        matrix.postScale(1.33f, 1.33f);
        
        return Bitmap.createBitmap(bitmap, startX, startY, 
                        magnifierWidth, magnifierHeight, matrix, true);
    }

    /**
     * Rebuilds the markers beside the text. There is one clickable marker for each type 0 note, at
     * the top of the line where the note starts, and a bookmark icon when highlights hold any type
     * 1 note. It needs a finished layout and Spanned text, otherwise nothing is drawn.
     */
    private void drawNoteMarkers() {
        if (textView == null || textView.getText() == null || textView.getLayout() == null) return;
        Layout layout = textView.getLayout();
        // All old markers are removed first, so calling this again never duplicates them.
        noteHolder.removeAllViews();

        int width = layoutMetrics.getNoteMarkWidth();
        int height = layoutMetrics.getNoteMarkHeight();
        int lineTop;
        View noteMark;
        RelativeLayout.LayoutParams layoutParams;

        CharSequence text = textView.getText();
        if (!(text instanceof Spanned)) return;

        Spanned spannable = (Spanned)text;
        NoteSpan spans[] = spannable.getSpans(0, spannable.length(), NoteSpan.class);
        for (NoteSpan span : spans) {
            if (span.getNote() == null || span.getNote().getType() != 0) {
                continue;
            }
            lineTop = layout.getLineTop(
                    layout.getLineForOffset(
                            spannable.getSpanStart(span)
                    )
            ) + layoutMetrics.getTopPadding();
            noteMark = new View(getActivity());
            noteMark.setBackgroundResource(R.drawable.note_mark);
            layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.topMargin = lineTop;
            noteMark.setLayoutParams(layoutParams);
            noteMark.setTag(span.getNote());
            noteMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddNoteDialog((Note) view.getTag());
                }
            });
            noteHolder.addView(noteMark);
        }

        final int BOOKMARK_WIDTH = layoutMetrics.getBookmarkWidth();
        final int BOOKMARK_HEIGHT = layoutMetrics.getBookmarkHeight();

        boolean bookmarkExists = false;
        for (Note note : highlights) {
            if (note.getType() == 1) {
                bookmarkExists = true;
                break;
            }
        }
        if (bookmarkExists) {
            noteMark = new View(getActivity());
            noteMark.setBackgroundResource(R.drawable.bookmark);
            noteMark.setLayoutParams(new RelativeLayout.LayoutParams(
                    BOOKMARK_WIDTH, BOOKMARK_HEIGHT));
            noteHolder.addView(noteMark);
        }
    }

    /**
     * Finds the first note span under a touch, given in text coordinates. It returns its start,
     * its end and the offset under the touch, or null. Spans on one line need x between both ends.
     * A span's first line needs x past its start, its last line x before its end, and middle lines
     * always match.
     */
    private int[] findNoteOffsets(int touchX, int touchY, Spanned span, Layout layout) {
        int line = layout.getLineForVertical(touchY);

        NoteSpan[] spans = span.getSpans(0, span.length(), NoteSpan.class);
        for (NoteSpan noteSpan : spans) {
            if (noteSpan.getNote() == null) continue;
            
            int spanStart   = span.getSpanStart(noteSpan);
            int line1       = layout.getLineForOffset(spanStart);
            int spanEnd     = span.getSpanEnd(noteSpan);
            int line2       = layout.getLineForOffset(spanEnd);
            if (line < line1 || line > line2) continue;
            
            float x1        = layout.getPrimaryHorizontal(spanStart);
            float x2        = layout.getPrimaryHorizontal(spanEnd);
            int offset      = layout.getOffsetForHorizontal(line, touchX);
            
            if (line1 == line2) {
                // In right-to-left Arabic text a span's start lies to the right of its end, so
                // every horizontal test is mirrored.
                if (arabic) {
                    if (touchX <= x1 && touchX >= x2) {
                        return new int[]{spanStart, spanEnd, offset};
                    }
                } else {
                    if (touchX >= x1 && touchX <= x2) {
                        return new int[]{spanStart, spanEnd, offset};
                    }
                }
            } else if (line == line1) {
                if (arabic) {
                    if (touchX <= x1) {
                        return new int[]{spanStart, spanEnd, offset};
                    }
                } else {
                    if (touchX >= x1) {
                        return new int[]{spanStart, spanEnd, offset};
                    }
                }
            } else if (line == line2) {
                if (arabic) {
                    if (touchX >= x2) {
                        return new int[]{spanStart, spanEnd, offset};
                    }
                } else {
                    if (touchX <= x2) {
                        return new int[]{spanStart, spanEnd, offset};
                    }
                }
            } else {
                return new int[]{spanStart, spanEnd, offset};
            }
        }

        return null;
    }

    /**
     * Toggles the context menu. Showing it centers it over the touched offset, just above that
     * line, clamped to the page width, and resets it to the main row. The pointer is kept over the
     * word. For a single Latin word it also looks up a definition in the background.
     */
    private void showContextMenu(final int offset, Layout layout) {
        if (contextMenu.getVisibility() == View.VISIBLE) {
            hideContextMenu();
            return;
        }

        contextMenu.setVisibility(View.VISIBLE);

        int line = layout.getLineForOffset(offset);
        int pivotX = (int)(layout.getPrimaryHorizontal(offset) + layoutMetrics.getLeftPadding()
                - layoutMetrics.getMenuWidth() / 2);
        int pivotY = layout.getLineTop(line) + layoutMetrics.getTopPadding() - layoutMetrics.getMenuOffsetY();
        // check if pivot is within boundaries, align if necessary
        int menuX = pivotX;
        if (menuX < 0) menuX = 0;
        if (menuX > pageRoot.getWidth() - layoutMetrics.getMenuWidth()) {
            menuX = pageRoot.getWidth() - layoutMetrics.getMenuWidth();
        }

        final String selectedWord = textView.getSelectedText_2().toString().trim();
        final boolean shouldLoadDefinition = !arabic && !selectedWord.isEmpty() && !selectedWord.contains(" ");

        // A menu that would start above the page is pinned to 0 when a definition will show;
        // otherwise only half the overflow is kept, e.g. -60 becomes -30.
        if (pivotY < 0) {
            if(shouldLoadDefinition){
                pivotY = 0;
            }else{
                pivotY /= 2;
            }
        }
        
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) contextMenu.getLayoutParams();
        layoutParams.setMargins(menuX, pivotY, 0, 0);
        contextMenu.setLayoutParams(layoutParams);

        menuFront.setVisibility(View.VISIBLE);
        menuBack.setVisibility(View.GONE);
        wordMeaningView.setVisibility(View.GONE);

        LinearLayout.LayoutParams layoutParamsPointer =
                (LinearLayout.LayoutParams) menuPointerBack.getLayoutParams();
        // Moves the pointer by as much as clamping moved the menu, e.g. a 300 px menu with a 20 px
        // pointer and pivotX -40 clamped to 0 gives 150 - 10 - 40 = 100.
        layoutParamsPointer.leftMargin = (contextMenu.getWidth() / 2) - menuPointerBack.getWidth() / 2 - (menuX - pivotX);
        menuPointerBack.setLayoutParams(layoutParamsPointer);
        menuPointerFront.setLayoutParams(layoutParamsPointer);

        if (!shouldLoadDefinition) {
            return;
        }

        // The lookup runs off the main thread on the normalized word; an empty or missing meaning
        // shows the dictionary search prompt instead, which opens the web dictionary when tapped.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                DictionaryLookup dictionaryLookup = DictionaryLookup.get(getActivity());
                if (dictionaryLookup == null) {
                    return "";
                }
                String normalized = TextNormalizer.normalize(selectedWord);
                String meaning = dictionaryLookup.lookup(normalized);
                return meaning;
            }

            @Override
            protected void onPostExecute(String meaning) {
                if(meaning == null || meaning.isEmpty()){
                    meaning = getString(R.string.dictionary_search);
                }

                wordMeaningView.setVisibility(View.VISIBLE);
                wordMeaningView.setText(meaning);
            }
        }.execute();
    }
    
    /**
     * Turns page gestures into reader actions: pinches step the text size, a long press starts
     * selection with the magnifier, drags extend it, and taps and touch ends resolve notes, links
     * or page taps.
     */
    class ReaderGestureListener extends GestureBase {
        public ReaderGestureListener(Context context) { super(context); }
        @Override public void onZoomOut() {
            // Sizes change one enum step at a time and stop at the ends, e.g. from one above
            // EXTRA_SMALL a pinch out reaches EXTRA_SMALL and the next does nothing.
            if (textSize == TextSize.EXTRA_SMALL) return;
            
            textSize = TextSize.values()[textSize.ordinal() - 1];
            textView.setTextSize(
                    fontStyle.getTextSize(textSize));
            listener.onTextSizeChanged(textSize);
        }
        @Override public void onZoomIn () {
            if (textSize == TextSize.EXTRA_LARGE) return;

            textSize = TextSize.values()[textSize.ordinal() + 1];
            textView.setTextSize(
                    fontStyle.getTextSize(textSize));
            listener.onTextSizeChanged(textSize);
        }

        /**
         * Stops any flashing hit, vibrates, and opens an image on the touched line if there is
         * one. Otherwise it builds the drawing cache the magnifier reads, selects the word under
         * the shifted touch, and tells the adapter and listener with false.
         */
        @Override
        public boolean onLongPress(int touchX, int touchY) {
            if (!(textView.getText() instanceof Spanned)) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= 14 && highlightAnimator != null) {
                highlightAnimator.end();
            }

            Spanned text = (Spanned) textView.getText();

            Layout layout = textView.getLayout();
            if (layout == null) return false;

            // vibrate so user knows something happened
            ((Vibrator) PageFragment.this.getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);

            // first check if user has tapped on an image
            if (handleImageTap(touchY, text, layout)) {
                return false;
            } else {
                textView.setDrawingCacheEnabled(true);
                textView.buildDrawingCache();

                if (magnifierBorder == null) {
                    magnifierBorder = BitmapFactory.decodeResource(PageFragment.this.getResources(), R.drawable.magnifier_boarder);
                }
                magnifying = true;
                // The touch point is moved 10dp to the left before selecting, and onDrag applies
                // the same shift.
                PageFragment.this.touchX = touchX - (int) UiUtils.dpToPx(10, PageFragment.this.getActivity());
                PageFragment.this.touchY = touchY;
                selectWordAt(PageFragment.this.touchX, PageFragment.this.touchY);
                selectionOverlay.invalidate();

                adapterListener.onSelectionModeChanged(false);
                listener.onNoteTapped();


            }
            return true;
        }
        /**
         * A plain tap may open a note menu, follow a link or count as a page tap.
         */
        @Override public void onTap(int touchX, int touchY) {
            handleTouchInText(touchX, touchY, false);
        }
        /**
         * Ends selection: the magnifier stops, the cache is freed, and the mark becomes a saved
         * note. With noLink set the touch can only open the menu of a note under it.
         */
        @Override public void onTouchEnd(int touchX, int touchY) {
            magnifying = false;
            textView.destroyDrawingCache();
            textView.setDrawingCacheEnabled(false);
            
            saveMarkAsNote();
            persistHighlights();
            
            selectionOverlay.invalidate();

            adapterListener.onSelectionModeChanged(true);
            handleTouchInText(touchX, touchY, true);
        }

        /**
         * Each move widens the selection from the anchor word and hides the menu while dragging.
         */
        @Override
        public void onDrag(int touchX, int touchY) {
            PageFragment.this.touchX = touchX - (int) UiUtils.dpToPx(10, PageFragment.this.getActivity());
            PageFragment.this.touchY = touchY;
            extendSelectionTo(PageFragment.this.touchX, PageFragment.this.touchY);
            hideContextMenu();
            selectionOverlay.invalidate();
        }
    }

    /**
     * Decides what a touch in the text hits, in order: a note opens the context menu with the note
     * selected, then, unless noLink is set, a link, then the menu is closed or a page tap is
     * reported. Text that is not Spanned counts as a page tap.
     */
    private void handleTouchInText(int touchX, int touchY, boolean noLink){
        if (textView.getText() == null || !(textView.getText() instanceof Spanned)) {
            listener.onPageTapped();
            return;
        }

        Spanned text = (Spanned) textView.getText();

        Layout layout = textView.getLayout();
        if (layout == null) return;

        int offsetX = touchX - layoutMetrics.getLeftPadding();
        int offsetY = touchY - layoutMetrics.getTopPadding();


        final int[] noteOffsets = findNoteOffsets(offsetX, offsetY, text, layout);
        if (noteOffsets != null) {
            textView.select(noteOffsets[0], noteOffsets[1]);
            showContextMenu(noteOffsets[2], layout);
            listener.onNoteTapped();
            return;
        }else if (noLink){
            return;
        }

        String url = findLinkAtPoint(offsetX, offsetY, text, layout);
        if(url != null && url.length() != 0) {
            // Web and mail links go to the system; any other target is handed to the listener with
            // this page's offset.
            if(url.startsWith("http") || url.startsWith("mailto")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else{
                listener.openInternalLink(url, offset);
            }
            return;
        }

        // user has not touched any text:
        if (contextMenu.getVisibility() == View.VISIBLE) {
            hideContextMenu();
        } else {
            listener.onPageTapped();
        }
    }


    /**
     * Returns the first URL span hit by the touch, with the touch widened by the link slop on both
     * sides. A link on one line matches only when the whole link fits inside that widened range,
     * e.g. slop 20 at x 100 matches a link from 90 to 110 but not one from 50 to 110.
     */
    private String findLinkAtPoint(int touchX, int touchY, Spanned text, Layout layout) {
        int line = layout.getLineForVertical(touchY);
        int startEdge = touchX - layoutMetrics.getLinkSlop();
        int endEdge = touchX + layoutMetrics.getLinkSlop();

        URLSpan[] urls = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : urls) {
            if (null == span.getURL()) continue;
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);

            int line1 = layout.getLineForOffset(start);
            int line2 = layout.getLineForOffset(end);
            if (line < line1 || line > line2) continue;

            float x1 = layout.getPrimaryHorizontal(start);
            float x2 = layout.getPrimaryHorizontal(end);

            if (line1 == line2) {
                if (startEdge <= x1 && endEdge >= x2) {
                    return span.getURL();
                }
            } else if (line == line1) {
                if (startEdge <= x1) {
                    return span.getURL();
                }
            } else if (line == line2) {
                if (endEdge >= x2) {
                    return span.getURL();
                }
            } else {
                return span.getURL();
            }
        }
        return null;
    }

    /**
     * Keeps the union of the anchor word and the word under the finger, e.g. anchor 40 to 45 and a
     * word at 60 to 66 give 40 to 66, then redraws the mark.
     */
    private void extendSelectionTo(int touchX, int touchY){
        int[] offsets = findSelectionRange(touchX, touchY);
        if (offsets == null){
            return;
        }
        if(anchorStart > offsets[0]){
            selectionStart = offsets[0];
        }else {
            selectionStart = anchorStart;
        }

        if(anchorEnd < offsets[1]) {
            selectionEnd   = offsets[1];
        }else{
            selectionEnd   = anchorEnd;
        }
        applyMarkSpan(null);

    }

    /**
     * Turns the first MarkSpan into a NoteSpan in the current color. Overlapping note spans are
     * merged in, and the range grows to cover them. A type 0 note is kept when present; two type 0
     * notes join their texts with a blank line, with the later-starting note first. Offsets go
     * back to book offsets, and a new type 2 note is made when no note was involved.
     */
    private void saveMarkAsNote() {

        if (textView.getText() == null){
            return;
        }

        Spannable spannableText = new SpannableString(textView.getText());
        MarkSpan[] spans = spannableText.getSpans(0, spannableText.length(), MarkSpan.class);
        if (spans == null||spans.length == 0){
            return;
        }
        int textStart = spannableText.getSpanStart(spans[0]);
        int textEnd = spannableText.getSpanEnd(spans[0]);
        spannableText.removeSpan(spans[0]);
        int colorIndex = readerSettings.getHighlightColorIndex();
        Note note = spans[0].getNote();

        NoteSpan noteSpans[] = spannableText.getSpans(
                textStart, textEnd, NoteSpan.class);

        if (noteSpans != null) {
            for (NoteSpan noteSpan : noteSpans) {
                int spanStart = spannableText.getSpanStart(noteSpan);
                int spanEnd = spannableText.getSpanEnd(noteSpan);
                if(spanStart < textStart){
                    textStart = spanStart;
                }
                if(spanEnd > textEnd){
                    textEnd = spanEnd;
                }

                Note annotation = noteSpan.getNote();
                if(note == null || note.getType() != 0){
                    note = annotation;
                } else if (annotation.getType() == 0){
                    if (annotation.getStart() > note.getStart()) {
                        note.setText(annotation.getText() + "\n\n" + note.getText());
                    } else {
                        note.setText(note.getText() + "\n\n" + annotation.getText());
                    }
                }
                spannableText.removeSpan(noteSpan);
            }
        }

        // Page indexes become book offsets through pageIndex, so the saved note still fits after
        // the page is laid out again.
        int startOffset = offset + pageIndex.offsetOf(textStart);
        int endOffset = offset + pageIndex.offsetOf(textEnd);
        if (note == null) {
            note = new Note(bookId, startOffset, endOffset,
                    2, extractSelectedText(textStart, textEnd), colorIndex, 0);
        } else {
            note.setStart(startOffset);
            note.setEnd(endOffset);
            note.setColor(colorIndex);
            if (note.getType() == 2) {
                note.setText(extractSelectedText(textStart, textEnd));
            }
        }

        spannableText.setSpan(new NoteSpan(getHighlightColor(colorIndex), note),
                textStart, textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        HashMap<String, String> properties = new HashMap<>();
        properties.put("Book Title", bookTitle);
        properties.put("BookId", String.valueOf(bookId));
        properties.put("Position", String.valueOf(offset));
        properties.put("Note From", String.valueOf(note.getStart()));
        properties.put("Note To", String.valueOf(note.getEnd()));

        try {
            textView.setText(spannableText);
        } catch (Exception e){
            clearSelection();
            return;
        }
        // The cache is rebuilt so a later magnifier snapshot shows the new colors.
        textView.buildDrawingCache();
        textView.invalidate();
    }

    /**
     * Shows the current selection in the view and redraws one MarkSpan over it in the saved color.
     * Existing marks in the range are replaced, and the note of the first one is taken over when
     * no note was passed in. Reversed or empty ranges draw nothing.
     */
    private void applyMarkSpan(Note note) {
        int selectionStartActual = selectionStart;
        int selectionEndActual = selectionEnd;
        int s;
        int e;
        if(selectionStart < selectionEnd){
            s = selectionStart;
            e = selectionEnd;
        }else{
            s = selectionEnd;
            e = selectionStart;
        }
        // The view gets the selection in its original order before the range is normalized.
        textView.select(selectionStartActual, selectionEndActual);
        
        if (s == -1) return;
        if (s >= e)  return;

        if (textView.getText() == null) {
            return;
        }

        
        // getSpans does not handle offsets pointing immediately
        // behind the last character well.
        Spannable spannableText = new SpannableString(
                textView.getText());
        if (e >= spannableText.length()) {
            e = spannableText.length() - 1;
        }

        MarkSpan spans[] = spannableText.getSpans(s, e, MarkSpan.class);

        if (spans != null) {
            for (MarkSpan span : spans) {
                if (note == null) {
                    note = span.getNote();
                }
                spannableText.removeSpan(span);
            }
        }

        int colorIndex = readerSettings.getHighlightColorIndex();
        spannableText.setSpan(new MarkSpan(getHighlightColor(colorIndex), note),
                s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        try {
            textView.setText(spannableText);
        } catch (Exception e1){
            clearSelection();
            return;
        }
        textView.buildDrawingCache();
        textView.invalidate();

    }

    /**
     * Must be set before setupPageViews starts its layout thread, which reads it to add the
     * flashing highlight.
     */
    public void setSelectedOffset(int selectedOffset) {
        this.selectedOffset = selectedOffset;
    }

    /**
     * Puts the page into buy mode; the empty mainText lets setupPageViews stop waiting and show
     * the purchase screen.
     */
    public void enterBuyMode(String bookTitle){
        buyMode = true;
        this.bookTitle = bookTitle;
        mainText = "";
    }

    /**
     * Shows the reader frame again and runs setupPageViews once more with whatever mainText then
     * holds.
     */
    private void exitBuyMode(){
        buyMode = false;
        readerTextFrame.setVisibility(View.VISIBLE);
        subscriptionView.setVisibility(View.GONE);
        setupPageViews();
    }
    /**
     * Builds the purchase screen: a title line, a read line with the HTML-escaped title in bold,
     * and the book's price with the currency string. It hides the reader parts, loads plans and
     * starts billing, and wires the later and buy buttons and gestures.
     */
    private void showBuyBookView(){
        bookTitleView.setText(getResources().getString(R.string.buy_book));
        bookTitleView.append(" ");
        bookTitleView.append("\"");
        bookTitleView.append(bookTitle);
        bookTitleView.append("\"");
        bookTitleView.append(" ");
        bookTitleView.append(getResources().getString(R.string.now));

        readBookTitleView.setText(getResources().getString(R.string.read));
        readBookTitleView.append(" ");
        // htmlEncode keeps characters in the title from being parsed as markup by Html.fromHtml.
        String bookHtmlTitle = "<b>" + TextUtils.htmlEncode(String.valueOf(bookTitle))  + "</b>";
        readBookTitleView.append(Html.fromHtml(bookHtmlTitle));
        readBookTitleView.append(" ");
        readBookTitleView.append(getResources().getString(R.string.and_others));

        noteHolder.setVisibility(View.GONE);
        contextMenu.setVisibility(View.GONE);
        readerTextFrame.setVisibility(View.GONE);



        subscriptionView.setVisibility(View.VISIBLE);

        bookPriceView.setText(String.valueOf(book.price));
        bookPriceView.append(getString(R.string.yaquta));

        plans = PlanRepository.get(getContext()).getPlans();
        startBillingSetup();

        pageRoot.findViewById(R.id.later_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        buyBookLayout = pageRoot.findViewById(R.id.buy_book_layout);
        buyBookLayout.setOnClickListener(view -> onBuyBookClicked(view));
        subscriptionView.setOnTouchListener(new ReaderGestureListener(getActivity()));
    }

    /**
     * Opens the payment dialog with the account credit, book price and title; loadBalance also
     * refreshes the field onPaymentConfirmed checks.
     */
    private void showPaymentDialog() {
        ResultBalance balance = BalanceCache.get(getActivity()).getBalance();
        PaymentDialog dialog = new PaymentDialog();
        dialog.setListener(this);
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        loadBalance();
        dialog.setCredit(balance.credit);
        dialog.setPrice(book.price);
        dialog.setBookTitle(book.getTitle());

        dialog.show(getFragmentManager(), "payment");
    }

    /**
     * Enough credit buys at once; otherwise the native store opens with a top-off flag set.
     */
    @Override public void onPaymentConfirmed(PaymentDialog dialog, int index) {
        if (balance.credit >= book.price) {
            purchaseWithCredit();
        } else {
            Intent intent = new Intent(getActivity(), NativeStoreActivity.class);
            intent.putExtra("extra_topoff", true);
            startActivity(intent);
        }
    }
    @Override public void onPaymentDismissed(PaymentDialog dialog) { }

    /**
     * Follows the action from the buy intent: "archived" shows a toast and falls through to the
     * same steps as "has-book", "topup" and "use-credit" open the payment dialog, and anything
     * else is ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private void handleAccessAction(String action) {
        switch (action) {
            case "archived":
                UiUtils.showToast(getContext(), "تم استرجاع الكتاب");
                // fall through

            case "has-book":
                syncThen(null); // sync in background
                EventBus.getDefault().post(new BookStatusEvent(bookKey));
                PurchaseStore.get(getContext().getApplicationContext()).save();
                refreshCatalog();
                break;

            case "topup":
                PaymentDialog dialog = new PaymentDialog();
                dialog.setListener(this);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

                loadBalance();
                dialog.setCredit(balance.credit);
                dialog.setPrice(book.price);

                dialog.show(getFragmentManager(), "payment");
                break;

            case "use-credit":
                showPaymentDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Syncs, reloads the balance and buys with credit when the amount now covers the price;
     * otherwise it only logs.
     */
    private void refreshBalanceAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SyncHelper.sync(getContext());
                return null;
            }

            @Override
            protected void onPreExecute() {
                LoadingIndicator.show(getContext());
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                LoadingIndicator.hide();

                loadBalance();
                ResultBalance balance = BalanceCache.get(getActivity())
                        .getBalance();
                Log.d(logTag, "refreshBalance, balance: " +
                        balance.amount);

                if (balance.amount >= book.price) {
                    purchaseWithCredit();
                } else {
                    Log.d(logTag, "payment succeed, balance still not enough");
                }
            }
        }.execute();
    }
    /**
     * Sends the purchase with the current balance amount. A reply that is not exactly one item
     * becomes null, which handlePaymentStatus shows as an error. The result is dropped if the
     * fragment has left its activity.
     */
    @SuppressLint("StaticFieldLeak")
    public void purchaseWithCredit() {
        new AsyncTask<Void, Void, ResultStatus>() {
            @Override
            protected ResultStatus doInBackground(Void... params) {
                ApiResult result = ApiClient.get(getActivity()).purchaseWithBalance(
                        book.getKey(), balance.amount);
                if (result == null || result.getItems().size() != 1) {
                    return null;
                } else {
                    return (ResultStatus) result.getItems().get(0);
                }
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LoadingIndicator.show(getContext());
            }
            @Override
            protected void onPostExecute(ResultStatus status) {
                if (!isAdded()) return;

                LoadingIndicator.hide();
                handlePaymentStatus(status);
            }
        }.execute();
    }


    /**
     * Request 41 comes back from the login started in startPurchase and resumes the chosen
     * subscription. 300 and 100 end with a purchase log and a sync: after 300 the balance is
     * checked and credit used, after 100 a second sync follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 41){
            if(resultCode == Activity.RESULT_OK && pendingSku != null) {
                checkSubscription();
            }
        }else if (requestCode == 300){
            buyProgressBar.setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {
                logBuyBookEvent();
                syncThen(new SyncCallback(){
                    @Override
                    public void onDone() {
                        refreshBalanceAsync();
                    }
                });
            }
        }else if (requestCode == 100){
            buyProgressBar.setVisibility(View.GONE);
            if (resultCode == Activity.RESULT_OK) {
                logBuyBookEvent();
                syncThen(new SyncCallback(){
                    @Override
                    public void onDone() {
                        syncThen(null);
                    }
                });
            }
        }
    }



    /**
     * A signed-out user sees the login dialog, and when the last sync is over 15 minutes old a
     * sync runs and then retries the buy if still attached. For example, 1000 seconds since the
     * sync is 16 minutes. A signed-in user goes straight to the buy flow.
     */
    private void onBuyBookClicked(View view) {
        if (SessionManager.get(getContext()).getUserId() == 0) {
            showLoginDialog();
            BalanceCache balanceCache = BalanceCache.get(getActivity());
            // sync first when the last sync is older than 15 minutes
            if ((System.currentTimeMillis() / 1000L - balanceCache.getLastSyncTime()) / 60L > 15L) {
                syncThen(() -> continuePurchaseIfAdded());
            }
        } else {
            ensureLoginThenBuy();
        }
    }

    /**
     * Skips the buy flow if the fragment left its activity while the sync ran.
     */
    private void continuePurchaseIfAdded() {
        if (isAdded()) {
            ensureLoginThenBuy();
        }
    }

    /**
     * Once billing is connected, subscription details are asked for every plan SKU. Plan 0 fills
     * the monthly card and plan 1 the annual one. The monthly card buys the first returned detail
     * and the annual card the second when present. Exceptions from filling the cards, such as
     * fewer than two plans, are caught and printed.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds).setType(BillingClient.SkuType.SUBS).build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if(billingResult.getResponseCode() != 0 || skuDetailsList == null){
                        return;
                    }
                    try {
                        monthlyTitleView.setText(planItems.get(0).getTitle());
                        monthlyPromoView.setText(planItems.get(0).getPrice());

                        annualTitleView.setText(planItems.get(1).getTitle());
                        annualPromoView.setText(planItems.get(1).getPrice());

                        if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                            monthlyBundleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startPurchase(skuDetailsList.get(0));
                                }
                            });
                            annualBundleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(skuDetailsList.size() > 1){
                                        startPurchase(skuDetailsList.get(1));
                                    }
                                }
                            });
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Does nothing without plans; otherwise it builds the SKU id list in plan order and connects a
     * billing client that reports both setup and purchases to this fragment.
     */
    private void startBillingSetup(){
        if(plans == null || plans.isEmpty()) return;
        skuIds = new ArrayList<>(plans.size());
        planItems = new ArrayList<>(plans.size());
        for (ResultSubscriptionPlan item : plans) {
            skuIds.add(item.getSkuId());
            planItems.add(item);
        }
        billingClient = BillingClient.newBuilder(getContext()).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);

    }


    /**
     * Syncs the account, then launches the billing flow for pendingSku only when fewer than two
     * subscriptions exist; otherwise it tells the user and leaves buy mode.
     */
    private void checkSubscription(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LoadingIndicator.show(getContext());
            }

            @Override
            protected Void doInBackground(Void... voids) {
                SyncHelper.sync(getContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(!isAdded()){
                    return;
                }
                LoadingIndicator.hide();
                ResultBalance balance = BalanceCache.get(getContext().getApplicationContext())
                        .getBalance();

                if (balance == null) {
                    return;
                }

                ResultSubscription[] subscriptions = balance.subscriptions;
                if (subscriptions == null ||
                        subscriptions.length < 2) { // means not subscribed
                    runBillingFlow(pendingSku);

                } else {
                    Toast.makeText(getContext().getApplicationContext(),
                            R.string.already_subscribed, Toast.LENGTH_LONG).show();
                    exitBuyMode();
                }
            }
        }.execute();
    }

    /**
     * Starts Play Billing for the SKU; the returned response code is not acted on here.
     */
    private void runBillingFlow(SkuDetails sku){
        BillingFlowParams billingFlow = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
        billingClient.launchBillingFlow(getActivity(), billingFlow).getResponseCode();
    }

    /**
     * Takes no action for any outcome; on failure it only reads the response code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                || list == null){
            billingResult.getResponseCode();
        }
    }

    /**
     * Remembers the SKU, then either asks a signed-out user to log in, resuming through request 41
     * in onActivityResult, or starts billing at once.
     */
    private void startPurchase(SkuDetails sku){
        this.pendingSku = sku;
        if(SessionManager.get(getContext().getApplicationContext())
                .getUserId() == 0) {

            DialogBuilder.Builder builder =
                    new  DialogBuilder.Builder(getContext());
            builder.setTitle(R.string.login);
            builder.setMessage(R.string.error_login_to_sync);
            builder.setPositiveButton(R.string.login, (dialog, which) -> {
                Intent intent = new Intent(getContext(), AccountActivity.class);
                intent.putExtra("type", 0);
                intent.putExtra("continue" , true);
                startActivityForResult(intent, 41);
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.show();

        } else {
            runBillingFlow(pendingSku);
        }
    }


    /**
     * Screen height minus header, footer, top padding and 40dp, e.g. 1920 px with 300 px of chrome
     * at density 3 gives 1920 - 300 - 120 = 1500.
     */
    protected int getAvailableHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = getActivity().getWindowManager();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int res = metrics.heightPixels - (layoutMetrics.getHeaderHeight() +
                layoutMetrics.getFooterHeight() + layoutMetrics.getTopPadding()) -
               (int)(40 * metrics.density);

        return res;
    }

    /**
     * Highlight colors by index, matching the buttons: 0 is the default button, 1 green, 2 orange,
     * 3 blue.
     */
    private static final int[]             highlightColors = new int[]{
            0x80FDF050,
            0x805AFD4F,
            0x80FFB665,
            0x804F8BFD
    };

    /**
     * An index outside the table gets the same color as index 0.
     */
    private static int getHighlightColor(int highlightColor) {
        if (highlightColor >= 0 && highlightColor < highlightColors.length) {
            return highlightColors[highlightColor];
        } else {
            return 0x80FDF050;
        }
    }

    /**
     * Static so callers can size page text before a fragment exists, e.g. height 1920 with header,
     * footer and top padding of 300 gives 1620.
     */
    public static int computeTextHeight(int height, ReaderLayoutMetrics metrics) {
        return height - (metrics.getHeaderHeight() + metrics.getFooterHeight() + metrics.getTopPadding());
    }

    /**
     * Width minus left and right padding, the value handed back as textWidth in
     * setTextContentWithBook.
     */
    public static int computeTextWidth(int width, ReaderLayoutMetrics metrics) {
        return width - (metrics.getLeftPadding() + metrics.getRightPadding());
    }

    /**
     * Logs a buy event with the title and book key; a JSON error is printed and the event is still
     * sent with whatever was added.
     */
    private void logBuyBookEvent() {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext(), getString(R.string.mixpannel_token));
        JSONObject props = new JSONObject();
        try {
            props.put("book_title", bookTitle);
            props.put("book_id", bookKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tracker.track("LOG_BUY_BOOK_ACTION", props);
    }

}
