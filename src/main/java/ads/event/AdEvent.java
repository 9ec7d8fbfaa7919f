/*
 * Enumerates ad lifecycle events, from loading and failure through display, closing and reward.
 */
package ads.event;

/**
 * What happened to an ad, as reported by the admob callbacks to AdManager.
 */
public enum AdEvent {
    ON_LOADED,
    ON_FAILED,
    ON_OPENED,
    ON_CLOSED,
    ON_HIDDEN,
    ON_REWARD
}
