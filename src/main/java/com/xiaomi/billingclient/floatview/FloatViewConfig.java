/*
 * Holds a parsed floating-view configuration as mutable beans: the outer config with a ball
 * position and three pop-up lists, plus nested types for the position and for each pop-up. Setters
 * store the given references as they are, with no checks, so a list passed in stays shared with
 * whoever passed it. FloatViewManager reads these objects after JsonParser builds them.
 */
package com.xiaomi.billingclient.floatview;

import java.util.List;

/**
 * Ball position plus three pop-up lists, any of which may be null. FloatViewManager
 * shows startGamePopUps and connectDelayPopUps when a config loads, and pullSkuPopUps on refresh.
 */
public class FloatViewConfig {
    /**
     * When this is null, the manager attaches no panel and shows no floating ball for the config.
     */
    private FloatPosition position;
    private List<PopUpItem> startGamePopUps;
    private List<PopUpItem> pullSkuPopUps;
    private List<PopUpItem> connectDelayPopUps;

    public void setPosition(FloatPosition pos) {
        position = pos;
    }

    public FloatPosition getPosition() {
        return position;
    }

    public void setStartGamePopUps(List<PopUpItem> startGamePopUps) {
        this.startGamePopUps = startGamePopUps;
    }

    public List<PopUpItem> getStartGamePopUps() {
        return startGamePopUps;
    }

    public List<PopUpItem> getConnectDelayPopUps() {
        return connectDelayPopUps;
    }

    public void setPullSkuPopUps(List<PopUpItem> pullSkuPopUps) {
        this.pullSkuPopUps = pullSkuPopUps;
    }

    public List<PopUpItem> getPullSkuPopUps() {
        return pullSkuPopUps;
    }

    public void setConnectDelayPopUps(List<PopUpItem> connectDelayPopUps) {
        this.connectDelayPopUps = connectDelayPopUps;
    }

    /**
     * x and y default to 0 when unset. The manager hands the whole object to both the panel and
     * the floating-ball managers.
     */
    public static class FloatPosition {
        private float x;
        private float y;
        private String panelUrl;

        public void setX(float x) {
            this.x = x;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public String getPanelUrl() {
            return panelUrl;
        }

        public void setY(float y) {
            this.y = y;
        }

        public void setPanelUrl(String panelUrl) {
            this.panelUrl = panelUrl;
        }
    }

    /**
     * ruleType picks the repeat rule in the manager: 1 only once, 2 once per day, 3 once per game,
     * and any other value means the item is never shown. type picks the view: 1 coupon, 2 talk
     * bubble, 3 toast. id is the key in the stored show history for all three rules.
     */
    public static class PopUpItem {
        private String id;
        private int jumpType;
        private String jumpUrl;
        private String landscapeImage;
        private int ruleType;
        private int type;
        private String imageUrl;
        private String portraitImage;
        private String toastImage;

        /**
         * When another pop-up is on screen and this is above 0, the manager waits this long before
         * queuing the item.
         */
        private long delayMillis;
        private long durationMillis;

        public void setId(String id) {
            this.id = id;
        }

        public void setJumpUrl(String jumpUrl) {
            this.jumpUrl = jumpUrl;
        }

        public String getId() {
            return id;
        }

        public int getJumpType() {
            return jumpType;
        }

        public String getJumpUrl() {
            return jumpUrl;
        }

        public String getLandscapeImage() {
            return landscapeImage;
        }

        public int getRuleType() {
            return ruleType;
        }

        public int getType() {
            return type;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getPortraitImage() {
            return portraitImage;
        }

        public String getToastImage() {
            return toastImage;
        }

        public void setJumpType(int jumpType) {
            this.jumpType = jumpType;
        }

        public long getDurationMillis() {
            return durationMillis;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setPortraitImage(String portraitImage) {
            this.portraitImage = portraitImage;
        }

        public void setToastImage(String toastImage) {
            this.toastImage = toastImage;
        }

        public long getDelayMillis() {
            return delayMillis;
        }

        public void setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
        }

        public void setLandscapeImage(String landscapeImage) {
            this.landscapeImage = landscapeImage;
        }

        /**
         * The manager calls this with 0 once the wait has run, which changes the shared item, so a
         * later re-queue of the same item is not delayed again.
         */
        public void setDelayMillis(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public void setRuleType(int ruleType) {
            this.ruleType = ruleType;
        }
    }
}
