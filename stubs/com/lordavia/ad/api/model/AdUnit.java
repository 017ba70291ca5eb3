// Stand-in for the ad SDK's ad slot (com.lordavia.ad.api.model.AdUnit), which is not available here.
package com.lordavia.ad.api.model;

/**
 * A native ad slot: its unit id, its type and the layout its ads are shown in.
 */
public class AdUnit {

    public enum AdUnitType {
        TYPE_FACEBOOK_ALL, TYPE_FACEBOOK_SMALL, TYPE_XIAOMI_SMALL_PIC, TYPE_XIAOMI_BIG_PIC
    }

    private String unitId;
    private AdUnitType type;
    private int layout;

    public AdUnit(String unitId, AdUnitType type) {
        this.unitId = unitId;
        this.type = type;
    }

    public AdUnitType getType() {
        return type;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }
}
