/*
 * Turns JSON text from the billing web page into model objects: the floating-ball config with its
 * popup lists, purchases, and SKU details. It also routes a response envelope to a
 * PurchaseCallback. Each entry point first runs the cheap brace check in isInvalidJson, then reads
 * fields with opt getters, so a missing key becomes "", 0, false or NaN instead of failing. Apart
 * from handleResponse, the parsers catch JSONException, log it, and return whatever they built
 * before the failure.
 */
package com.xiaomi.billingclient.jsbridge;

import android.text.TextUtils;

import com.xiaomi.billingclient.api.Purchase;
import com.xiaomi.billingclient.api.BillingClient.BillingResponseCode;
import com.xiaomi.billingclient.api.SkuDetails;
import com.xiaomi.billingclient.callback.PurchaseCallback;
import com.xiaomi.billingclient.floatview.FloatViewConfig;
import com.xiaomi.billingclient.util.SystemUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private static final String TAG = "d";

    /**
     * Only the outer shape is checked. Null, empty text, arrays such as "[1]", or anything not
     * wrapped in braces returns true. Text like "{x}" passes here and fails later in the
     * JSONObject constructor.
     */
    public static boolean isInvalidJson(String json) {
        boolean isInvalid = TextUtils.isEmpty(json) || !json.startsWith("{") || !json.endsWith("}");
        if (isInvalid) {
            SystemUtils.logDebug(TAG, "jsonObject format illegal");
        }
        return isInvalid;
    }

    /**
     * Returns null only when the shape check fails. If parsing fails partway, it returns a config
     * holding whatever was set before the exception.
     */
    public static FloatViewConfig parseFloatViewConfig(String json) {
        if (isInvalidJson(json)) return null;
        FloatViewConfig config = new FloatViewConfig();
        try {
            JSONObject data = new JSONObject(json);

            // The position is set only when "floatingBall" is an object. A missing "x" or "y"
            // becomes NaN, because optDouble returns NaN and the cast keeps it.
            JSONObject positionObj = data.optJSONObject("floatingBall");
            if (positionObj != null) {
                FloatViewConfig.FloatPosition position = new FloatViewConfig.FloatPosition();
                position.setPanelUrl(positionObj.optString("panelUrl"));
                position.setX((float) positionObj.optDouble("x"));
                position.setY((float) positionObj.optDouble("y"));
                config.setPosition(position);
            }

            // Each popup list stays null when its key is missing or its array is empty (see
            // parsePopups).
            config.setStartGamePopUps(parsePopups(data.optJSONArray("startGamePopup")));
            config.setPullSkuPopUps(parsePopups(data.optJSONArray("pullSkuPopup")));
            config.setConnectDelayPopUps(parsePopups(data.optJSONArray("connectDelayPopup")));
        } catch (JSONException e) {
            SystemUtils.logDebug(TAG, "parseFloatViewConfig fail \uff1a " + e.getMessage());
        }
        return config;
    }

    /**
     * Never returns null; invalid input yields an empty Purchase.
     */
    private static Purchase parsePurchase(String json) {
        Purchase purchase = new Purchase();
        if (isInvalidJson(json)) return purchase;

        try {
            JSONObject data = new JSONObject(json);

            purchase.setPackageName(data.optString("packageName"));
            purchase.setOrderId(data.optString("orderId"));
            purchase.setPurchaseToken(data.optString("purchaseToken"));
            purchase.setPurchaseState(data.optInt("purchaseState"));
            purchase.setAcknowledged(data.optBoolean("acknowledged"));
            purchase.setPurchaseTime(data.optString("purchaseTime"));
            purchase.setQuantity(data.optInt("quantity"));
            purchase.setSignature(data.optString("signature"));
            purchase.setObfuscatedAccountId(data.optString("obfuscatedAccountId"));
            purchase.setObfuscatedProfileId(data.optString("obfuscatedProfileId"));

            List<String> skuList = new ArrayList<>();
            // getJSONArray throws when "skus" is missing, and getJSONObject throws on a non-object
            // entry. In both cases the fields above stay set but no SKU list is stored. For
            // example, [{"id":"a"},{"id":"b"}] becomes ["a","b"].
            JSONArray skuArray = data.getJSONArray("skus");
            for (int j = 0; j < skuArray.length(); j++) {
                skuList.add(skuArray.getJSONObject(j).optString("id"));
            }
            purchase.setSkus(skuList);

        } catch (JSONException e) {
            SystemUtils.logDebug(TAG, "parsePurchase fail \uff1a " + e.getMessage());
        }
        return purchase;
    }

    /**
     * Bad shape or a missing "purchases" array gives an empty list. A failure later in the loop
     * keeps the purchases already added.
     */
    public static List<Purchase> parseQueryPurchases(String json) {
        List<Purchase> purchaseList = new ArrayList<>();
        if (isInvalidJson(json)) return purchaseList;

        try {
            JSONObject data = new JSONObject(json);
            JSONArray array = data.getJSONArray("purchases");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Each entry is written back to text and parsed again by parsePurchase, so a bad
                // entry gives an empty or partial Purchase rather than ending the loop.
                Purchase purchase = parsePurchase(object.toString());
                purchaseList.add(purchase);
            }
        } catch (JSONException e) {
            SystemUtils.logDebug(TAG, "parseQueryPurchases fail \uff1a " + e.getMessage());
        }
        return purchaseList;
    }

    public static List<SkuDetails> parseSkuDetails(String json) {
        List<SkuDetails> skuList;
        // Invalid input gets the immutable Collections.emptyList(), while valid input gets a
        // mutable ArrayList. Only the second case allows callers to add to the result.
        if (isInvalidJson(json)) {
            skuList = Collections.emptyList();
        } else {
            skuList = new ArrayList<>();
            try {
                JSONObject data = new JSONObject(json);
                JSONArray array = data.getJSONArray("skus");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    SkuDetails skuDetails = new SkuDetails();
                    skuDetails.setTitle(object.optString("title"));
                    skuDetails.setSku(object.optString("sku"));
                    skuDetails.setPrice(object.optString("price"));
                    skuDetails.setType(object.optString("type"));
                    skuDetails.setIconUrl(object.optString("iconUrl"));
                    skuDetails.setDescription(object.optString("description"));
                    skuDetails.setPriceRegion(object.optString("priceRegion"));
                    skuDetails.setOriginalPrice(object.optString("originalPrice"));
                    skuDetails.setOriginalPriceAmountMicros(object.optString("originalPriceAmountMicros"));
                    skuDetails.setPriceAmountMicros(object.optString("priceAmountMicros"));
                    skuDetails.setPriceCurrencyCode(object.optString("priceCurrencyCode"));
                    skuList.add(skuDetails);
                }
            } catch (JSONException e) {
                SystemUtils.logDebug(TAG, "parseSkuDetails fail \uff1a " + e.getMessage());
            }
        }
        return skuList;
    }

    /**
     * A "code" of 0 means success, and a missing code defaults to ERROR, so it is treated as a
     * failure. For example, {"code":0,"data":{"a":1}} calls onSuccess("{\"a\":1}"), and
     * {"code":3,"desc":"x"} calls onError(3, "x"). JSONException escapes only when brace-wrapped
     * text is still malformed.
     */
    public static void handleResponse(String response, PurchaseCallback callback) throws JSONException {

        if (isInvalidJson(response)) {
            callback.onError(BillingResponseCode.ERROR, "response data format illegal");
        } else {
            JSONObject responseJson = new JSONObject(response);
            int code = responseJson.optInt("code", BillingResponseCode.ERROR);
            if (code == 0) {
                JSONObject data = responseJson.optJSONObject("data");
                // A missing or non-object "data" is sent as "{}", so onSuccess always gets JSON
                // object text.
                if (null == data) data = new JSONObject();
                callback.onSuccess(data.toString());
            } else {
                callback.onError(code, responseJson.optString("desc"));
            }
        }
    }

    /**
     * Invalid text is skipped without a callback. Otherwise the purchase is appended, even if it
     * is only partly filled.
     */
    public static void addPurchase(List<Purchase> list, String object) {
        if (isInvalidJson(object)) return;
        Purchase purchase = parsePurchase(object);
        list.add(purchase);
    }

    /**
     * Returns null, not an empty list, when the array is absent or empty. Non-object entries are
     * skipped, so an array with no objects yields an empty non-null list. The JSON keys are
     * renamed on the way in: popupType→type, popupUrl→imageUrl, delayTime→delayMillis,
     * dismissTime→durationMillis, popFrequency→ruleType.
     */
    private static ArrayList<FloatViewConfig.PopUpItem> parsePopups(
            JSONArray array) {
        ArrayList<FloatViewConfig.PopUpItem> list = null;
        if (array != null && array.length() > 0) {
            list = new ArrayList<>();
            for (int j = 0; j < array.length(); j++) {
                JSONObject obj = array.optJSONObject(j);
                if (obj == null) continue;

                FloatViewConfig.PopUpItem item = new FloatViewConfig.PopUpItem();
                item.setId(obj.optString("id"));
                item.setType(obj.optInt("popupType"));
                item.setImageUrl(obj.optString("popupUrl"));
                item.setJumpType(obj.optInt("jumpType"));
                item.setJumpUrl(obj.optString("jumpUrl"));
                item.setLandscapeImage(obj.optString("landscapeImage"));
                item.setPortraitImage(obj.optString("portraitImage"));
                item.setToastImage(obj.optString("toastImage"));
                item.setDelayMillis(obj.optLong("delayTime"));
                item.setDurationMillis(obj.optLong("dismissTime"));
                item.setRuleType(obj.optInt("popFrequency"));
                list.add(item);
            }
        }
        return list;
    }

}
