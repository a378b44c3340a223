/* Stand-in for Firebase Cloud Messaging's message (the served firebase-messaging needs firebase-iid,
 * which cannot run beside Play services 15.0.1): the sender and the data of one push message. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String aFrom, Map<String, String> aData) {
        mFrom = aFrom;
        mData = aData;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
