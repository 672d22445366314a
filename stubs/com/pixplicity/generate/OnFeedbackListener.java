// Stand-in for the Generate library's listener (the served 1.1.2 lacks two of these methods).
package com.pixplicity.generate;

public interface OnFeedbackListener {
    void onRequestDismissed(boolean userInitiated);

    void onRateTapped();

    void onFeedbackTapped();
}
