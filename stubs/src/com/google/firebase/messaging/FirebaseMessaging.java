// Stands in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), a cloud
// service that cannot run here. A plain stand-in: subscribeToTopic only records the topic.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<String>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The Firebase method returns a Task<Void>, while this one returns void, so no completion
     * listener can be attached.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** The topics subscribed so far. */
    public Set<String> getTopics() {
        return topics;
    }
}
