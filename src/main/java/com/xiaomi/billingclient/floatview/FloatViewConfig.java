package com.xiaomi.billingclient.floatview;

import java.util.List;

/**
 * Ball position plus three pop-up lists, any of which may be null. FloatViewManager shows popUps
 * and thirdList when a config loads, and secondList on refresh.
 */
public class FloatViewConfig {
    private FloatPosition position;
    private List<PopUpItem> popUps;
    private List<PopUpItem> secondList;
    private List<PopUpItem> thirdList;

    public void setPosition(FloatPosition pos) {
        position = pos;
    }

    public FloatPosition getPosition() {
        return position;
    }

    public void setPopUps(List<PopUpItem> popUps) {
        this.popUps = popUps;
    }

    public List<PopUpItem> getPopUps() {
        return popUps;
    }

    public List<PopUpItem> getThirdList() {
        return thirdList;
    }

    public void setSecondList(List<PopUpItem> secondList) {
        this.secondList = secondList;
    }

    public List<PopUpItem> getSecondList() {
        return secondList;
    }

    public void setThirdList(List<PopUpItem> thirdList) {
        this.thirdList = thirdList;
    }

    public static class FloatPosition {
        private float x;
        private float y;
        private String anchor;

        public void setX(float x) {
            this.x = x;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public String getAnchor() {
            return anchor;
        }

        public void setY(float y) {
            this.y = y;
        }

        public void setAnchor(String anchor) {
            this.anchor = anchor;
        }
    }

    /**
     * id keys the shown-records in preferences and must be non-null, because clearStaleOnlyOnce
     * calls equals on it.
     */
    public static class PopUpItem {
        private String id;
        private int order;
        private String title;
        private String subtitle;
        /**
         * ruleType: 1 only once, 2 once per day, 3 once per game. type: 1 coupon, 2 talk bubble, 3
         * toast. Other values never show.
         */
        private int ruleType;
        private int type;
        private String imageUrl;
        private String linkUrl;
        private String buttonText;

        /**
         * Milliseconds. It applies only when another pop-up is visible, and is set to 0 once the
         * wait has elapsed.
         */
        private long delayMillis;
        private long durationMillis;

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public int getOrder() {
            return order;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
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

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getButtonText() {
            return buttonText;
        }

        public void setOrder(int order) {
            this.order = order;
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

        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public long getDelayMillis() {
            return delayMillis;
        }

        public void setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setDelayMillis(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public void setRuleType(int ruleType) {
            this.ruleType = ruleType;
        }
    }
}
