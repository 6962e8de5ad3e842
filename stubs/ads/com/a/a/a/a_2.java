// Stand-in for the ad SDK's ad manager, the type of MangaHelper.adManager. Ads are not rebuilt here.
package com.a.a.a;

public class a_2 {
}
