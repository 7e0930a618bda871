/*
 * Stand-in for the design support library's FloatingActionButton: a plain ImageButton.
 * The served library needs Theme.AppCompat, which takes away the framework ActionBar that the
 * activities use through getActionBar().
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
