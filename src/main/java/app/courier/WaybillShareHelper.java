/*
 * Shares a tracked waybill as text with a deep link. It describes the waybill and its status as
 * link content, asks the Branch library for a short URL, and when the URL arrives opens the system
 * share sheet with the status text and the link. A loading dialog covers the wait between the
 * request and the callback.
 */
package app.courier;

import android.app.Activity;
import android.content.Context;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import androidx.core.app.ShareCompat;
import net.ralnelix.rajaongkir.R;

public class WaybillShareHelper {

    /**
     * context must be an Activity, because it is cast for ShareCompat.IntentBuilder. Returns true as soon as
     * the link is requested, whether or not the link or the share later succeeds.
     */
    public static Boolean shareWaybill(final Context context, final String waybillNumber, final String courier,
                                    final String deliveryStatus) {
        // Only "jnt" is renamed for display; any other courier is just lowercased. The title then
        // upper-cases the name, so "jnt" appears as "(J&T)".
        String courierName = courier.toLowerCase().equals("jnt") ? "j&t" : courier.toLowerCase();
        final LoadingDialog loadingDialog = new LoadingDialog(context);

        String title = "Resi: " + waybillNumber + " (" + courierName.toUpperCase() + "). Status: " + deliveryStatus;
        String description = "Resi: " + waybillNumber + " (" + courierName.toUpperCase() + "). Status: " + deliveryStatus;
        // The canonical id and the metadata use courier exactly as passed, not the display name.
        String canonicalId = "waybillResult?courierName=" + courier + "&waybillNumber=" + waybillNumber
                + "&deliveryStatus=" + deliveryStatus;
        final String sharedString = title;
        String imageUrl = "https://images.example/share.png";

        ContentMetadata contentMetadata = new ContentMetadata();
        contentMetadata.addCustomMetadata("location", "waybillsDetails");
        contentMetadata.addCustomMetadata("waybillNumber", waybillNumber);
        contentMetadata.addCustomMetadata("courier", courier);

        final BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier(canonicalId)
                .setTitle(title).setContentDescription(description)
                .setContentImageUrl(imageUrl)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .setContentMetadata(contentMetadata);

        branchUniversalObject.listOnGoogleSearch(context);

        // For example, courier "jne" gives the channel "waybillDetailsJNE".
        String linkChannel = "waybillDetails" + courier.toUpperCase();
        LinkProperties linkProperties = new LinkProperties()
                .setChannel(linkChannel)
                .setFeature("sharing");

        final ShareCompat.IntentBuilder shareBuilder = ShareCompat.IntentBuilder.from((Activity)context)
                .setType("text/plain")
                .setSubject(sharedString)
                .setChooserTitle(context.getResources().getString(R.string.share_chooser_title));

        loadingDialog.show();

        // The share sheet is only opened once the short link has been created
        branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // The dialog is dismissed on every callback, whether or not the link was created.
                loadingDialog.dismiss();

                // On error nothing is shared: the dialog closes and no share sheet appears.
                if (error == null) {
                    // The shared text is the title plus the short link, while the subject set
                    // earlier holds the title alone.
                    shareBuilder.setText(sharedString + ". Info lebih lanjut: " + url);
                    shareBuilder.startChooser();
                }
            }
        });

        return true;
    }
}
