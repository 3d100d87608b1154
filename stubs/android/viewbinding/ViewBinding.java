/*
 * Stand-in for the view-binding interface that the served data-binding runtime's
 * ViewDataBinding implements (its artifact is not served).
 */
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
	View getRoot();
}
