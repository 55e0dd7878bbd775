/*
 * Maps a courier code to the activity that shows tracking results for that courier, and builds the
 * intent that opens it with the caller's parameters as extras. The single static method is the
 * only entry point. Callers pass lowercase codes such as "jne" or "sicepat", and must handle a
 * null result, which comes back when a code has no screen.
 */
package app.courier;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.ralnelix.rajaongkir.WaybillResultALFA;
import net.ralnelix.rajaongkir.WaybillResultANTERAJA;
import net.ralnelix.rajaongkir.WaybillResultDAKOTA;
import net.ralnelix.rajaongkir.WaybillResultDSE;
import net.ralnelix.rajaongkir.WaybillResultEXAQ;
import net.ralnelix.rajaongkir.WaybillResultFIRST;
import net.ralnelix.rajaongkir.WaybillResultIDE;
import net.ralnelix.rajaongkir.WaybillResultIDL;
import net.ralnelix.rajaongkir.WaybillResultJET;
import net.ralnelix.rajaongkir.WaybillResultJNE;
import net.ralnelix.rajaongkir.WaybillResultJNT;
import net.ralnelix.rajaongkir.WaybillResultJTL;
import net.ralnelix.rajaongkir.WaybillResultLION;
import net.ralnelix.rajaongkir.WaybillResultMAS;
import net.ralnelix.rajaongkir.WaybillResultNCS;
import net.ralnelix.rajaongkir.WaybillResultNINJA;
import net.ralnelix.rajaongkir.WaybillResultNSS;
import net.ralnelix.rajaongkir.WaybillResultPCP;
import net.ralnelix.rajaongkir.WaybillResultPOP;
import net.ralnelix.rajaongkir.WaybillResultPOS;
import net.ralnelix.rajaongkir.WaybillResultRCL;
import net.ralnelix.rajaongkir.WaybillResultREX;
import net.ralnelix.rajaongkir.WaybillResultRPX;
import net.ralnelix.rajaongkir.WaybillResultSAP;
import net.ralnelix.rajaongkir.WaybillResultSIAP;
import net.ralnelix.rajaongkir.WaybillResultSICEPAT;
import net.ralnelix.rajaongkir.WaybillResultSLIS;
import net.ralnelix.rajaongkir.WaybillResultSTAR;
import net.ralnelix.rajaongkir.WaybillResultSentral;
import net.ralnelix.rajaongkir.WaybillResultTIKI;
import net.ralnelix.rajaongkir.WaybillResultTrawlbens;
import net.ralnelix.rajaongkir.WaybillResultWAHANA;
import net.ralnelix.rajaongkir.WaybillResultZATAKA;
import net.ralnelix.rajaongkir.WaybillResultZONA;

class WaybillIntentFactory {
    /**
     * params is added to the intent's extras as given, so every key the caller put in the Bundle
     * reaches the result screen. context is used only to build the explicit intent; this method
     * does not start it.
     */
    static Intent createWaybillIntent(Context context, Bundle params, String courier) {
        Intent intent = null;

        // A String switch compares with equals, so matching is exact and case-sensitive: "jne"
        // matches, but "JNE" or " jne" matches nothing. courier must not be null, because
        // switching on a null String throws NullPointerException.
        switch (courier) {
            // Each case below pairs one lowercase code with one result activity and then breaks.
            // There is no fall-through and no default branch, so intent stays null for any unknown
            // code.
            case "alfa":
                intent = new Intent(context, WaybillResultALFA.class);
                break;
            case "anteraja":
                intent = new Intent(context, WaybillResultANTERAJA.class);
                break;
            case "dakota":
                intent = new Intent(context, WaybillResultDAKOTA.class);
                break;
            case "dse":
                intent = new Intent(context, WaybillResultDSE.class);
                break;
            case "exaq":
                intent = new Intent(context, WaybillResultEXAQ.class);
                break;
            case "first":
                intent = new Intent(context, WaybillResultFIRST.class);
                break;
            case "ide":
                intent = new Intent(context, WaybillResultIDE.class);
                break;
            case "idl":
                intent = new Intent(context, WaybillResultIDL.class);
                break;
            case "jet":
                intent = new Intent(context, WaybillResultJET.class);
                break;
            case "jne":
                intent = new Intent(context, WaybillResultJNE.class);
                break;
            // This is the code that WaybillShareHelper shows as "j&t" in shared waybill text.
            case "jnt":
                intent = new Intent(context, WaybillResultJNT.class);
                break;
            case "jtl":
                intent = new Intent(context, WaybillResultJTL.class);
                break;
            case "lion":
                intent = new Intent(context, WaybillResultLION.class);
                break;
            case "mas":
                intent = new Intent(context, WaybillResultMAS.class);
                break;
            case "ncs":
                intent = new Intent(context, WaybillResultNCS.class);
                break;
            case "ninja":
                intent = new Intent(context, WaybillResultNINJA.class);
                break;
            case "nss":
                intent = new Intent(context, WaybillResultNSS.class);
                break;
            case "pcp":
                intent = new Intent(context, WaybillResultPCP.class);
                break;
            case "pop":
                intent = new Intent(context, WaybillResultPOP.class);
                break;
            case "pos":
                intent = new Intent(context, WaybillResultPOS.class);
                break;
            case "rcl":
                intent = new Intent(context, WaybillResultRCL.class);
                break;
            case "rex":
                intent = new Intent(context, WaybillResultREX.class);
                break;
            case "rpx":
                intent = new Intent(context, WaybillResultRPX.class);
                break;
            case "sap":
                intent = new Intent(context, WaybillResultSAP.class);
                break;
            // The result classes are named inconsistently, such as WaybillResultSentral here, but
            // the key is still lowercase like every other case.
            case "sentral":
                intent = new Intent(context, WaybillResultSentral.class);
                break;
            case "sicepat":
                intent = new Intent(context, WaybillResultSICEPAT.class);
                break;
            // "sicepat" and "siap" are separate codes; a value matches only its own case and never
            // a prefix.
            case "siap":
                intent = new Intent(context, WaybillResultSIAP.class);
                break;
            case "slis":
                intent = new Intent(context, WaybillResultSLIS.class);
                break;
            case "star":
                intent = new Intent(context, WaybillResultSTAR.class);
                break;
            case "tiki":
                intent = new Intent(context, WaybillResultTIKI.class);
                break;
            case "trawlbens":
                intent = new Intent(context, WaybillResultTrawlbens.class);
                break;
            case "wahana":
                intent = new Intent(context, WaybillResultWAHANA.class);
                break;
            case "zataka":
                intent = new Intent(context, WaybillResultZATAKA.class);
                break;
            // Last entry; supporting another courier needs its own case and its own import here.
            case "zona":
                intent = new Intent(context, WaybillResultZONA.class);
                break;
        }
        // Extras are attached only when a screen was found, which keeps the null case from calling
        // putExtras on nothing.
        if (intent != null) {
            intent.putExtras(params);
        }

        // Null here means the courier code matched no case.
        return intent;
    }
}
