// Stand-in for the Singular SDK: one ad revenue report.
package com.singular.sdk;

public class SingularAdData {
    private final String adPlatform;
    private final String currency;
    private final double revenue;
    private String adUnitId;
    private String networkName;

    public SingularAdData(String adPlatform, String currency, double revenue) {
        this.adPlatform = adPlatform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public SingularAdData withNetworkName(String networkName) {
        this.networkName = networkName;
        return this;
    }

    @Override
    public String toString() {
        return "{ad_platform=" + adPlatform + ", ad_currency=" + currency + ", ad_revenue=" + revenue
                + ", ad_unit_id=" + adUnitId + ", ad_network_name=" + networkName + "}";
    }
}
