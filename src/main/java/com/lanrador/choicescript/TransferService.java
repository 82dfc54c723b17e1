/*
 * Runs a bound service that answers messages from two named caller packages with this app's
 * purchase and license state, in either the Amazon or the Google flavor. onCreate starts the
 * asynchronous work: Amazon purchase updates and user data, or a Google Play billing connection
 * plus a licensing check. Their callbacks store results in volatile fields and in the shared
 * bundle. Each incoming message builds its reply from whatever has arrived so far, marks it ready
 * only once the needed results exist, and reissues any request that failed, so a caller must send
 * again to see later results.
 */
package com.lanrador.choicescript;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.lanrador.tallyho.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service returns IAP and license information to an allowed calling app
 * through a Messenger. It answers only the callers in allowedCallers and replies through
 * msg.replyTo with one shared Bundle that fills in as the store and license answers arrive.
 */
public class TransferService extends Service
        implements PurchasingListener, PurchasesUpdatedListener, BillingClientStateListener,
        PurchasesResponseListener {
    private static final String LOG_TAG = "TransferService";

    /**
     * Put in the bundle as responseCode when the license call throws. The handler treats it as a
     * failed check and requests the license again on a later message.
     */
    private static final int ERROR_CONTACTING_SERVER = 257;

    /**
     * The name resolved from the sender's uid must match one of these exactly. Any other caller
     * gets an empty reply whose obj is null.
     */
    private static final HashSet<String> allowedCallers = new HashSet<>(Arrays.asList(
            "org.hostedgames.omnibus", "com.lanrador.omnibus"
    ));

    /**
     * onBind hands out this messenger's binder, so client messages run TransferHandler on the
     * looper of the thread that constructed this service.
     */
    private final Messenger messenger = new Messenger(new TransferHandler());
    private BillingClient billingClient;
    /**
     * Collects reply data across messages: license results, purchaseFailed and the ready fields
     * all land here. It is replaced only when a failed license check is retried.
     */
    private Bundle bundle = new Bundle();
    /**
     * Product names from resources. In the Google flavor, their count decides whether billing and
     * a license check are needed, and the array is sent to callers unchanged.
     */
    private String[] prePurchased;
    private volatile boolean billingRequired = true;
    private volatile boolean licenseResult = false;
    private volatile boolean licenseFailed = false;
    private volatile boolean amazonFailed = false;
    private volatile boolean googleFailed = false;
    /**
     * True between an Amazon purchase request and its response. While it is true, every Amazon
     * caller gets only an awaitingPurchase reply.
     */
    private volatile boolean awaitingPurchase = false;

    private volatile List<Receipt> amazonReceipts;
    private volatile List<Purchase> googlePurchases;
    private volatile String amazonUserId;
    private volatile Message storedMessage;

    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "onCreate");

        prePurchased = getApplication().getResources().getStringArray(R.array.prePurchasedProducts);

        // The Amazon flavor never touches licensing or billing; its reply depends only on the
        // receipts and the user id. Passing true asks for the full receipt history.
        if (Flavor.currentFlavor() == Flavor.AMAZON) {
            PurchasingService.registerListener(this, this);
            PurchasingService.getPurchaseUpdates(true);
            PurchasingService.getUserData();
        } else {
            final String[] knownProducts = getApplication().getResources().getStringArray(R.array.knownProducts);
            // Equal counts mean nothing is left to buy, so no purchase query runs and
            // googlePurchases may stay null. For example, 3 known and 3 pre-purchased products
            // give billingRequired false.
            if (prePurchased.length == knownProducts.length) {
                billingRequired = false;
            } else { // Query Google Play IAP
                Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                i.setPackage("com.android.vending");
                final List<ResolveInfo> list = getApplication().getPackageManager().queryIntentServices(i, 0);

                // A missing Play billing service is only logged; the connection below is still
                // attempted.
                if (list == null || list.isEmpty()) {
                    Log.e(LOG_TAG, "No billing service");
                }
                billingClient = BillingClient.newBuilder(getApplicationContext())
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

                billingClient.startConnection(this);
            }

            // With nothing pre-purchased there is no license to prove, so the license part counts
            // as ready at once and no signed data is sent.
            if (prePurchased.length == 0) { // No license needed
                licenseResult = true;
            } else {
                getLicense();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(LOG_TAG, "onBind");
        return messenger.getBinder();
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.v(LOG_TAG, "onUserDataResponse: " + userDataResponse);
        if (userDataResponse.getRequestStatus() != UserDataResponse.RequestStatus.SUCCESSFUL) {
            amazonFailed = true;
        }
        // The user id is kept only from an answer that has one; the failure flag makes the next
        // handled message ask again.
        if (userDataResponse.getUserData() != null) {
            amazonUserId = userDataResponse.getUserData().getUserId();
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(LOG_TAG, "onPurchaseResponse " + purchaseResponse);
        final PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
        // ALREADY_PURCHASED counts as success. Any other status sets purchaseFailed in the shared
        // bundle, which nothing in the Amazon path removes, so later replies keep it.
        if (requestStatus != PurchaseResponse.RequestStatus.SUCCESSFUL &&
                requestStatus != PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
            bundle.putBoolean("purchaseFailed", true);
        }
        if (purchaseResponse.getUserData() != null) {
            amazonUserId = purchaseResponse.getUserData().getUserId();
        }
        // A purchase response adds its receipt to the receipts.
        final List<Receipt> receipts = amazonReceipts == null ? new ArrayList<>() : new ArrayList<>(amazonReceipts);
        // The receipt is appended whatever the status; the handler later skips null and canceled
        // receipts.
        receipts.add(purchaseResponse.getReceipt());
        amazonReceipts = receipts;
        // Clearing this lets the next message get the full bundle instead of an awaitingPurchase
        // reply.
        awaitingPurchase = false;
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.v(LOG_TAG, "onPurchaseUpdatesResponse: " + purchaseUpdatesResponse);
        if (purchaseUpdatesResponse.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            amazonFailed = true;
        }
        // Replaces any receipts added by earlier purchase responses with this response's list,
        // whatever its status.
        amazonReceipts = purchaseUpdatesResponse.getReceipts();
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        // Not applicable
    }

    /**
     * Binds the Play licensing service on the application context and asks it to check this
     * package. verifyLicense writes into whichever bundle the field holds when the answer arrives,
     * then sets licenseResult.
     */
    private void getLicense() {
        Log.v(LOG_TAG, "Fetching license signature");
        final Application application = getApplication();
        Intent licensingService =
                new Intent("com.android.vending.licensing.ILicensingService");
        licensingService.setPackage("com.android.vending");
        ServiceConnection licenseConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.v(LOG_TAG, "getLicense onServiceConnected");
                final ILicensingService licensingService = ILicensingService.Stub.asInterface(service);
                try {
                    licensingService.checkLicense(0, application.getPackageName(),
                            new ILicenseResultListener.Stub() {
                                @Override
                                public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
                                    Log.v(LOG_TAG, "verifyLicense");
                                    bundle.putInt("responseCode", responseCode);
                                    bundle.putString("signedData", signedData);
                                    bundle.putString("signature", signature);
                                    licenseResult = true;
                                }
                            });
                } catch (RemoteException e) {
                    bundle.putInt("responseCode", ERROR_CONTACTING_SERVER);
                    licenseResult = true; // Send back an error license response so a retry is set up
                    Log.e(LOG_TAG, "Error checking license", e);
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.v(LOG_TAG, "onServiceDisconnected");
            }
        };

        // A failed bind throws, which fails the onCreate or handleMessage call that asked for the
        // license.
        final boolean result = application.bindService(licensingService, licenseConnection, BIND_AUTO_CREATE);
        if (!result) {
            Log.e(LOG_TAG, "Couldn't bindService");
            throw new RuntimeException("Couldn't bindService");   // Crash if we don't bind
        } else {
            Log.v(LOG_TAG, "bound licensing service");
        }
    }

    private boolean isOk (BillingResult result) {
        return (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.v(LOG_TAG, "onBillingSetupFinished");
        // A successful setup immediately queries owned in-app purchases; the answer arrives in
        // onQueryPurchasesResponse.
        if (isOk(billingResult)) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
        } else {
            // A setup result other than OK reconnects when a caller next asks.
            googleFailed = true;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.v(LOG_TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.v(LOG_TAG, "onPurchasesUpdated " + billingResult);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (isOk(billingResult)) {
            googlePurchases = purchases;
        } else {
            // A failed query is reissued when a caller next asks, so googlePurchases stays null
            // until a query succeeds.
            googleFailed = true;
        }
    }



    /**
     * Rejects unknown callers, then builds the reply for the current flavor and answers each
     * message through msg.replyTo.
     */
    private class TransferHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.v(LOG_TAG, "handleMessage");
            final PackageManager packageManager = getApplicationContext().getPackageManager();
            // Any result that is not exactly one of the allowed names, including null, is
            // rejected.
            final String caller = packageManager.getNameForUid(msg.sendingUid);
            if (!allowedCallers.contains(caller)) {
                Log.e(LOG_TAG, "Invalid calling package: " + caller);
                try {
                    msg.replyTo.send(Message.obtain(null, 0, null));
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Failed sending empty reply", e);
                    return;
                }
                return;
            }

            if (Flavor.currentFlavor() == Flavor.AMAZON) {
                // arg1 equal to 1 requests the product named by this package plus ".adfree". For
                // example, package a.b buys a.b.adfree, which the receipt loop below reports under
                // the key adfree.
                if (msg.arg1 == 1) {
                    awaitingPurchase = true;
                    PurchasingService.purchase(getPackageName() + ".adfree");
                    storedMessage = msg;
                    storedMessage.arg1 = 0;
                    awaitingPurchase = true;
                }

                // A pending purchase gets a fresh bundle holding only awaitingPurchase, so the
                // caller must ask again after the purchase response.
                if (awaitingPurchase) {
                    Bundle toReturn = new Bundle();
                    toReturn.putBoolean("awaitingPurchase", true);
                    Log.v(LOG_TAG, "Replying: " + toReturn);
                    Message reply = Message.obtain(null, 0, toReturn);
                    try {
                        msg.replyTo.send(reply);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
                    }
                    return;
                }

                // The volatile fields are read once into locals, so the check and the loop see the
                // same pair even if a callback replaces them in the meantime.
                final List<Receipt> receiptsCopy = amazonReceipts;
                final String userIdCopy = amazonUserId;
                if (receiptsCopy != null && userIdCopy != null) {
                    final HashMap<String, String> iaps = new HashMap<>();
                    for (Receipt receipt : receiptsCopy) {
                        if (receipt != null && !receipt.isCanceled()) {
                            // Splits on a literal dot: a SKU x.y.adfree gives the key adfree, a
                            // SKU with no dot is its own key, and two SKUs ending in the same part
                            // overwrite each other.
                            String[] product = receipt.getSku().split("\\.");
                            String productShort = product[product.length - 1]; // Keep only the last dot-separated part of the SKU
                            // Each value is the receipt's JSON plus sandbox and userId fields,
                            // stored as a string.
                            JSONObject obj = receipt.toJSON();
                            try {
                                obj.put("sandbox", AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode()));
                                obj.put("userId", userIdCopy);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            iaps.put(productShort, obj.toString());
                        }
                    }
                    bundle.putString("packageName", getPackageName());
                    bundle.putSerializable("iaps", iaps);
                    bundle.putStringArray("prePurchased", prePurchased);
                    bundle.putBoolean("ready", true);
                } else {
                    Log.e(LOG_TAG, "Not ready, userId: " + userIdCopy + " receipts: " + receiptsCopy);
                }

                // A failed Amazon request is reissued once per failure. The reply sent now still
                // holds the older state.
                if (amazonFailed) {
                    PurchasingService.getPurchaseUpdates(true);
                    PurchasingService.getUserData();
                    amazonFailed = false;
                }
            } else { // Google
                // Billing counts as initialized when none is needed or once a purchase query has
                // succeeded.
                boolean initialized = !billingRequired || googlePurchases != null; // Are IAPs needed, and did we query them yet
                boolean licensed = licenseResult; // True if the result has come back
                if (initialized && licensed) {
                    Log.v(LOG_TAG, "Computing transfer result");
                    final HashMap<String, String> iaps = new HashMap<>();
                    if (billingRequired) {
                        // Pending purchases are left out. Every other purchase maps each of its
                        // SKUs to its token, so a two-SKU purchase adds two entries with the same
                        // token.
                        for (Purchase purchase : googlePurchases) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                continue;
                            }
                            String purchaseToken = purchase.getPurchaseToken();
                            for (String sku : purchase.getSkus()) {
                                iaps.put(sku, purchaseToken);
                            }
                        }
                    }
                    bundle.putString("packageName", getPackageName());
                    bundle.putSerializable("iaps", iaps);
                    bundle.putStringArray("prePurchased", prePurchased);
                    bundle.putBoolean("ready", true);
                } else {
                    Log.e(LOG_TAG, "Not ready, initialized: " + initialized + " license: " + licensed);
                }

                // A retry discards the previous bundle, including its error responseCode, before
                // binding again. This message then replies with the fresh, not-ready bundle.
                if (!licensed && licenseFailed) { // If the license failed, try again
                    bundle = new Bundle(); // Clear the failure state
                    getLicense();
                    licenseFailed = false;
                }

                // getInt returns 0 when no responseCode is present, so only the stored error value
                // takes this branch. The reply still carries ready and the error code; clearing
                // licenseResult makes the next message take the retry branch above.
                if (bundle.getInt("responseCode") == ERROR_CONTACTING_SERVER) {
                    licenseResult = false; // This is in case of a licensing error, we'll try again
                    licenseFailed = true;
                }

                // A failed setup or query is retried by reconnecting, whose setup callback queries
                // purchases again.
                if (googleFailed) { // If billing failed, try again
                    googleFailed = false;
                    billingClient.startConnection(TransferService.this);
                }
            }

            Log.v(LOG_TAG, "Replying: " + bundle);
            // The current shared bundle is sent, so fields set by earlier messages and callbacks
            // remain in later replies.
            Message reply = Message.obtain(null, 0, bundle);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Couldn't reply: " + e.getMessage(), e);
            }
        }
    }
}
