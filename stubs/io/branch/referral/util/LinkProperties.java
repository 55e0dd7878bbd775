// Stand-in for Branch links' link properties (the link service can't be had here): the channel and
// feature only label a link on the link service, so nothing is kept.
package io.branch.referral.util;

/**
 * The setters ignore their argument and keep nothing, unlike Branch's LinkProperties, which stores
 * channel and feature for its getters.
 */
public class LinkProperties {
    public LinkProperties setChannel(String channel) {
        return this;
    }

    public LinkProperties setFeature(String feature) {
        return this;
    }
}
