// Stand-in for Google's ad service (not rebuilt here): the banner size.
package com.google.android.gms.ads;

/**
 * This stub carries no width or height, unlike the library's banner size.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();
}
