/* Stand-in for the MoEngage SDK's event payload builder (not served by Maven Central): collects the
 * attributes of one event into a JSONObject. */
package com.moe.pushlibrary;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {
    private final JSONObject mPayload = new JSONObject();

    private PayloadBuilder put(String aName, Object aValue) {
        try {
            mPayload.put(aName, aValue);
        } catch (JSONException e) {
            // A NaN or infinite number is left out, as JSON cannot hold it.
        }
        return this;
    }

    public PayloadBuilder putAttrString(String aName, String aValue) {
        return put(aName, aValue);
    }

    public PayloadBuilder putAttrDouble(String aName, double aValue) {
        return put(aName, aValue);
    }

    public PayloadBuilder putAttrLong(String aName, long aValue) {
        return put(aName, aValue);
    }

    public PayloadBuilder putAttrBoolean(String aName, boolean aValue) {
        return put(aName, aValue);
    }

    public PayloadBuilder putAttrDate(String aName, Date aValue) {
        return put(aName, aValue.getTime());
    }

    public PayloadBuilder putAttrFloat(String aName, float aValue) {
        return put(aName, (double) aValue);
    }

    public PayloadBuilder putAttrInt(String aName, int aValue) {
        return put(aName, aValue);
    }

    public JSONObject build() {
        return mPayload;
    }
}
