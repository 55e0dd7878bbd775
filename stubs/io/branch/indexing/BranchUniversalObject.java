// Stand-in for Branch links' content object (the link service can't be had here). Identifier, title,
// image and indexing only serve the link service's pages, so they are not kept. A "short" link
// carries the content metadata as query parameters, so the app opened by it gets the same data
// back from Branch's session.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import io.branch.referral.Branch;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.util.Map;

public class BranchUniversalObject {
    public enum CONTENT_INDEX_MODE { PUBLIC }

    private ContentMetadata contentMetadata = new ContentMetadata();

    public BranchUniversalObject setCanonicalIdentifier(String canonicalIdentifier) {
        return this;
    }

    public BranchUniversalObject setTitle(String title) {
        return this;
    }

    public BranchUniversalObject setContentDescription(String contentDescription) {
        return this;
    }

    public BranchUniversalObject setContentImageUrl(String contentImageUrl) {
        return this;
    }

    public BranchUniversalObject setContentIndexingMode(CONTENT_INDEX_MODE indexMode) {
        return this;
    }

    public BranchUniversalObject setContentMetadata(ContentMetadata contentMetadata) {
        this.contentMetadata = contentMetadata;
        return this;
    }

    /** Search indexing is the link service's work; nothing to do here. */
    public void listOnGoogleSearch(Context context) {
    }

    /**
     * The properties are ignored, and the callback runs before this method returns, with no error;
     * Branch builds short links through its service and calls back afterwards.
     */
    public void generateShortUrl(Context context, LinkProperties properties, Branch.BranchLinkCreateListener callback) {
        Uri.Builder link = Uri.parse(Branch.LINK_BASE).buildUpon();
        for (Map.Entry<String, String> entry : contentMetadata.getCustomMetadata().entrySet()) {
            link.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        callback.onLinkCreate(link.build().toString(), null);
    }
}
