// Stand-in for skydoves ExpandableLayout (com.github.skydoves:expandablelayout): side of the parent layout the spinner arrow sits on.
package com.skydoves.expandablelayout;

/**
 * Side of the parent layout on which the spinner arrow is drawn, in the layout direction.
 */
public enum SpinnerGravity {
    START,
    END
}
