// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android): AdjustAttribution.
package com.adjust.sdk;

/** What is known about where the install came from. Here, with no attribution server, nothing is: all fields are null. */
public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;

    @Override
    public String toString() {
        return "AdjustAttribution{network=" + network + ", campaign=" + campaign
                + ", adgroup=" + adgroup + ", creative=" + creative + "}";
    }
}
