package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Answers' sign-up event: holds the fields put on it.
 */
public class SignUpEvent {

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public SignUpEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }

    @Override
    public String toString() {
        return "SignUpEvent" + attributes;
    }
}
