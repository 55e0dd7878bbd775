// Stand-in for Branch links' error (the link service can't be had here).
package io.branch.referral;

public class BranchError {
    private final String message;

    public BranchError(String message) {
        this.message = message;
    }
}
