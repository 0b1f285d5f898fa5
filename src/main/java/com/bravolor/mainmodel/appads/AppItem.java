/*
 * Holds one app entry parsed by AppAds.getApps, with defaults for keys the server omits.
 */
package com.bravolor.mainmodel.appads;

public class AppItem {

    public String title;
    public String description;
    public String url;
    public String packageId;
    public String tokenId;
    public String icon;
    public String jsonData;

    public boolean showInList = false;
    public boolean promoteOnDesc = false;
    public boolean promoteOnDescOnly = false;
    public int promoteOnDescOrder = -1;
    public int showCount = 1;

    /**
     * Key for click counts in preferences; packageId a.b with tokenId 7 gives a.b_7.
     */
    public String token() {
        return packageId+"_"+tokenId;
    }

}
