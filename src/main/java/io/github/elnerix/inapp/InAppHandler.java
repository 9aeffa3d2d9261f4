package io.github.elnerix.inapp;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands the InAppNotifier that starts a full-screen popup to the popup activity it starts.
 */
public class InAppHandler {
    private static InAppHandler instance;

    public final AtomicReference<InAppNotifier> notifier = new AtomicReference<>();

    public static synchronized InAppHandler getInstance() {
        if (instance == null) {
            instance = new InAppHandler();
        }
        return instance;
    }

    public void setNotifier(InAppNotifier inAppNotifier) {
        notifier.set(inAppNotifier);
    }
}
