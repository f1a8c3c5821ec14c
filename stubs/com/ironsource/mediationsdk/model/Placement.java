// Stand-in for IronSource / LevelPlay (com.ironsource.mediationsdk.model.Placement), which no public
// registry serves.
package com.ironsource.mediationsdk.model;

public class Placement {
    // the placement the video was shown for
    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }
}
