package de.zalriza.android.fritzappmedia.gui;

import de.zalriza.fundamentals.feedback.FeedbackActivity;

/**
 * Feedback activity without header and footer text.
 */
public class MediaFeedbackActivity extends FeedbackActivity {

    /**
     * Null means no header text is shown.
     */
    @Override
    protected String getHeaderText() {
        // No header text.
        return null;
    }

    @Override
    protected String getFooterText() {
        // No footer text.
        return null;
    }

}
