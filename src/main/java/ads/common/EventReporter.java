/*
 * Callback interface through which ad code sends named analytics events with optional parameters.
 */
package ads.common;

/**
 * Sends an analytics event for AdManager; SeldaLiaManager sets one that logs through logEvent.
 * params is a JSON string or null.
 */
public interface EventReporter {
    void report(String event, String params);
}
