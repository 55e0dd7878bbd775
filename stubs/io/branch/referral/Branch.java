// Stand-in for Branch links (its link service can't be had here). A session reads the link that
// opened the app: its query parameters come back as the referring params (empty without a link).
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    /** Where the links that BranchUniversalObject makes point; the app's manifest opens them. */
    public static final String LINK_BASE = "https://link.shiprates.example/open";

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public static InitSessionBuilder sessionBuilder(Activity activity) {
        return new InitSessionBuilder();
    }

    public static class InitSessionBuilder {
        private BranchReferralInitListener callback;
        private Uri data;

        public InitSessionBuilder withCallback(BranchReferralInitListener callback) {
            this.callback = callback;
            return this;
        }

        public InitSessionBuilder withData(Uri data) {
            this.data = data;
            return this;
        }

        /**
         * The callback runs inside init with only the link's query parameters; Branch answers
         * after contacting its service and adds keys of its own, such as +clicked_branch_link.
         */
        public void init() {
            JSONObject params = new JSONObject();
            try {
                if (data != null && data.isHierarchical()) {
                    for (String key : data.getQueryParameterNames()) {
                        params.put(key, data.getQueryParameter(key));
                    }
                }
            } catch (JSONException e) {
                callback.onInitFinished(params, new BranchError(e.getMessage()));
                return;
            }
            callback.onInitFinished(params, null);
        }
    }
}
