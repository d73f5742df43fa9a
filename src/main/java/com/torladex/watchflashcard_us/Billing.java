/*
 * Runs the one-time purchase of the product "premium" through the Play Billing Library. purchase
 * opens a connection, queries the product's details and launches Play's purchase sheet. The
 * outcome does not come back to purchase; it arrives in onPurchasesUpdated, which the constructor
 * registers as the client's listener. That callback acknowledges a purchased "premium" if needed
 * and unlocks it by calling MainActivity.set_purchased on the UI thread. Problems before the sheet
 * opens reach the user as a toast, while those after it are only logged.
 */
package com.torladex.watchflashcard_us;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Buys the in-app product "premium" through Google Play; MainActivity.purchaseRestore restores it.
 */
public class Billing implements PurchasesUpdatedListener {

    /**
     * Serves as the Context for the billing client, as the target of set_purchased, and as the
     * activity whose UI thread runs toasts and unlocking.
     */
    private final MainActivity mainActivity;
    private final BillingClient billingClient;

    public Billing(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // setListener(this) routes every purchase result to onPurchasesUpdated; the library
        // requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(mainActivity)
                .setListener(this).enablePendingPurchases().build();
    }

    /**
     * Connects, looks up "premium" and launches Play's purchase flow over the given activity.
     */
    public void purchase(Activity activity) {
        // A new connection is started on each call, and the product query is issued only from the
        // setup callback once the connection reports OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d("PlayStore", "Connection Failed");
                    toast("Purchase is not available now.");
                    return;
                }
                // Asks for the single product id "premium" as INAPP, a one-time product rather
                // than a subscription.
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList("premium"))
                        .setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        // A null or empty list is treated the same as an error response.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || skuDetailsList == null || skuDetailsList.isEmpty()) {
                            toast("Purchase is not available now.");
                            return;
                        }
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0)).build();
                        // Shows Play's sheet over the given activity; the result arrives later in
                        // onPurchasesUpdated.
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; a disconnect shows nothing to the user.
                Log.d("PlayStore", "Connection Failed");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // A cancelled sheet or any other non-OK code ends here with the code logged, and nothing
        // is unlocked.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Log.d("billing", "purchase not completed: " + billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // PENDING purchases fail the state check, so they are not unlocked here.
            if (purchase.getSkus().contains("premium")
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Play refunds purchases that stay unacknowledged for three days. Purchases
                // already acknowledged skip the call but are still unlocked below.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                    billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            // The acknowledgement result is only logged; set_purchased below runs
                            // without waiting for it.
                            Log.d("billing_isacknowledged", String.valueOf(billingResult.getResponseCode()));
                        }
                    });
                }
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mainActivity.set_purchased();
                    }
                });
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from billing callbacks.
     */
    private void toast(String message) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mainActivity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
