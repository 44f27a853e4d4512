/*
 * Implements the BillingManager binder in memory. Products added with addProduct form a catalogue,
 * and payNext records an owned purchase keyed by its token. The query, acknowledge and consume
 * calls answer their callback synchronously from these maps, and each of them errors on a token
 * that is not owned. queryProducts and queryPurchase keep only entries whose catalogue type
 * matches. answerPaymentScreen returns a "payment" intent carrying the purchase once for each
 * payNext call, and a "cancel" intent otherwise. Calls that only hand data over are recorded in
 * the public lists, and die() notifies the one recipient kept by linkToDeath.
 */
package standin.store;

import android.content.Intent;
import android.os.RemoteException;

import com.xiaomi.billingclient.BillingManager;
import com.xiaomi.billingclient.BillingResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store app's billing service (the AIDL BillingManager that the library binds)
 * and for the answer of the store's payment screen. It keeps its own catalogue, owned purchases and
 * canned config responses in memory, filled by the example or a test. It answers unpaid: the
 * payment screen says cancel unless the test's own call to payNext paid.
 */
public class StoreBillingService extends BillingManager.Stub {

    private int pluginVersion = 113;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final Map<String, String> responses = new LinkedHashMap<>();
    private String signedInAccount;
    private String paidPurchase;
    private DeathRecipient deathRecipient;

    /** What the library handed over, for a test to read. */
    public final List<Integer> screenOrientations = new ArrayList<>();
    public final List<String> webhooks = new ArrayList<>();
    public final List<String[]> events = new ArrayList<>();
    public final List<String> acknowledged = new ArrayList<>();

    public void setPluginVersion(int pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void addProduct(String type, String sku, String title, String price) throws JSONException {
        catalogue.put(sku, new JSONObject().put("sku", sku).put("type", type).put("title", title)
                .put("price", price).put("priceCurrencyCode", "EUR"));
    }

    public void setSignedInAccount(String account) {
        signedInAccount = account;
    }

    /** The response that purchase(path, ...) answers for that path. */
    public void setResponse(String path, String response) {
        responses.put(path, response);
    }

    /**
     * Pays for the next purchase the payment screen shows: the purchase becomes owned and the
     * screen answers "payment" with it. Returns the purchase JSON.
     */
    public String payNext(String sku, String token) throws JSONException {
        JSONObject purchase = new JSONObject().put("purchaseToken", token).put("orderId", "order-" + token)
                .put("purchaseState", 1).put("acknowledged", false).put("quantity", 1)
                .put("purchaseTime", String.valueOf(System.currentTimeMillis()))
                .put("skus", new JSONArray().put(new JSONObject().put("id", sku)));
        owned.put(token, purchase);
        paidPurchase = purchase.toString();
        return paidPurchase;
    }

    /** What the store's payment screen hands back to the activity that started it. */
    public Intent answerPaymentScreen() {
        Intent data = new Intent();
        if (paidPurchase == null) {
            data.putExtra("backFlag", "cancel");
        } else {
            data.putExtra("backFlag", "payment");
            data.putExtra("purchase", paidPurchase);
            paidPurchase = null;
        }
        return data;
    }

    /** Plays the death of the store's process. */
    public void die() {
        if (deathRecipient != null) {
            deathRecipient.binderDied();
        }
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deathRecipient = recipient;
    }

    @Override
    public int getPluginVersion(int sdkVersionCode) {
        return pluginVersion;
    }

    @Override
    public void queryProducts(String skuType, List<String> skuList, BillingResultCallback callback) throws RemoteException {
        JSONArray skus = new JSONArray();
        for (String sku : skuList) {
            JSONObject product = catalogue.get(sku);
            if (product != null && skuType.equals(product.optString("type"))) {
                skus.put(product);
            }
        }
        callback.onSuccess(wrap("skus", skus));
    }

    @Override
    public void queryPurchase(String skuType, BillingResultCallback callback) throws RemoteException {
        JSONArray purchases = new JSONArray();
        for (JSONObject purchase : owned.values()) {
            JSONObject product = catalogue.get(purchase.optJSONArray("skus").optJSONObject(0).optString("id"));
            if (product != null && skuType.equals(product.optString("type"))) {
                purchases.put(purchase);
            }
        }
        callback.onSuccess(wrap("purchases", purchases));
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, BillingResultCallback callback) throws RemoteException {
        JSONObject purchase = owned.get(purchaseToken);
        if (purchase == null) {
            callback.onError(8, "item not owned");
            return;
        }
        try {
            purchase.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        acknowledged.add(purchaseToken);
        callback.onSuccess("{}");
    }

    @Override
    public void consumePurchase(String purchaseToken, BillingResultCallback callback) throws RemoteException {
        if (owned.remove(purchaseToken) == null) {
            callback.onError(8, "item not owned");
        } else {
            callback.onSuccess("{}");
        }
    }

    @Override
    public void setWebhookUrl(String webhookUrl) {
        webhooks.add(webhookUrl);
    }

    @Override
    public void purchaseWithPayload(String sku, String obfuscatedAccountId, String obfuscatedProfileId,
                                    BillingResultCallback callback) throws RemoteException {
        if (!catalogue.containsKey(sku)) {
            callback.onError(4, "item unavailable");
            return;
        }
        try {
            callback.onSuccess(new JSONObject().put("sku", sku).put("obfuscatedAccountId", obfuscatedAccountId)
                    .put("obfuscatedProfileId", obfuscatedProfileId).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setScreenOrientation(int screenOrientation) {
        screenOrientations.add(screenOrientation);
    }

    @Override
    public void login(BillingResultCallback callback) throws RemoteException {
        if (signedInAccount == null) {
            callback.onError(-1, "no account signed in");
        } else {
            callback.onSuccess(signedInAccount);
        }
    }

    @Override
    public void logout(BillingResultCallback callback) throws RemoteException {
        callback.onSuccess("");
    }

    @Override
    public void sendRequest(String path, String body, BillingResultCallback callback) throws RemoteException {
        String response = responses.get(path);
        if (response == null) {
            callback.onError(6, "no response for " + path);
        } else {
            callback.onSuccess(response);
        }
    }

    @Override
    public void sendEvent(String eventName, String json) {
        events.add(new String[]{eventName, json});
    }

    private static String wrap(String name, JSONArray array) {
        try {
            return new JSONObject().put(name, array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
