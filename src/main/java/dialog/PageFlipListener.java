package dialog;

/**
 * Receives the page transition picked in PageFlipDialog, 0 to 10.
 */
public interface PageFlipListener {
    void onPageSelected(int pageFlip);
}
