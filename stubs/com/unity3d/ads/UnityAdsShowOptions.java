// Stand-in for the Unity Ads SDK: the options of a show call, none of which it uses.
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
