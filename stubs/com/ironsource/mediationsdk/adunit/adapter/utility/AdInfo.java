// Stand-in for IronSource / LevelPlay (com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo),
// which no public registry serves. The app reads nothing from it.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
