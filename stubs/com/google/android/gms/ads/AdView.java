// Stand-in for Google Mobile Ads, which is not served here: a banner view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
