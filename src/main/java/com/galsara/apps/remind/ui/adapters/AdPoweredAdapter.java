/*
 * Base RecyclerView adapter that mixes one optional ad row into a subclass's data rows and owns
 * everything about that row. The subclass reports its data size and ad position and creates and
 * binds data holders. This class works out the item count, decides which positions are ads, and
 * converts adapter positions to data indexes before handing them on. Ad rows show a banner or a
 * disabled notice depending on the "s_ads" preference. Their link opens a full-screen interstitial
 * that all instances share.
 */
package com.galsara.apps.remind.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsara.apps.remind.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public abstract class AdPoweredAdapter extends RecyclerView.Adapter<AdPoweredAdapter.BaseViewHolder> {
    private static final int VIEW_TYPE_DATA = 0;
    private static final int VIEW_TYPE_AD = 1;
    /**
     * Static, so every adapter instance shares one interstitial, built with the context of the
     * first adapter constructed.
     */
    private static InterstitialAd mInterstitialAd;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public AdPoweredAdapter(Context context) {
        mContext = context;
        // Only the first constructor call creates, wires and loads the interstitial; later
        // instances reuse it as is.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
            // A shown interstitial is spent, so the next one is requested when it closes.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();
        }
    }

    /**
     * Loads a fresh request into the shared interstitial, so it may run only after mInterstitialAd
     * has been assigned, as the constructor ensures.
     */
    private static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("303C44816AD70B9C2D78B5979886E817")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public final int getItemCount() {
        // One extra item is counted for the ad row only when getAdPosition is non-negative.
        return hasAd() ? getDataSetSize() + 1 : getDataSetSize();
    }

    protected boolean hasAd() {
        return getAdPosition() >= 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is an ad if its item id is negative, if it is the ad position, or if it lies
        // past the data. With 5 data items and the ad at 2, position 2 is an ad and position 5 is
        // data. With the ad at 7, position 5 becomes the trailing ad.
        return getItemId(position) < 0 ||
                (hasAd() && (position == getAdPosition() ||
                        ((position > getDataSetSize()) ||
                                ((position == getDataSetSize()) &&
                                        getAdPosition() > getDataSetSize()))))
                ? VIEW_TYPE_AD : VIEW_TYPE_DATA;
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_DATA) {
            int pos = position;
            // Data rows after the ad shift down by one, so the subclass gets data indexes: with
            // the ad at 2, adapter position 4 binds data item 3.
            if (hasAd() && pos > getAdPosition())
                pos--;
            onBindDataViewHolder(holder, pos);
        } else {
            AdViewHolder avh = (AdViewHolder) holder;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The preference defaults to true, so ads show until the user turns them off.
            boolean visible = sp.getBoolean("s_ads", true);
            // Views change only when the preference disagrees with the wrapper's current
            // visibility. A banner is therefore requested only when the row switches to visible,
            // not on every rebind.
            if (visible != (avh.adViewWrapper.getVisibility() == View.VISIBLE)) {
                if (visible) {
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("303C44816AD70B9C2D78B5979886E817")
                            .build();
                    avh.adView.loadAd(adRequest);
                    avh.adViewWrapper.setVisibility(View.VISIBLE);
                    avh.disabledText.setVisibility(View.GONE);
                } else {
                    avh.adViewWrapper.setVisibility(View.GONE);
                    avh.disabledText.setVisibility(View.VISIBLE);
                }
            }
            avh.fullscreenLink.setText(Html.fromHtml(mContext.getString(R.string.ad_disclaimer_link)));
        }
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_AD) {
            // The inflater is created lazily, the first time an ad row is needed.
            if (mLayoutInflater == null)
                mLayoutInflater = LayoutInflater.from(mContext);
            View res = mLayoutInflater.inflate(R.layout.li_ad, parent, false);
            res.findViewById(R.id.ad_fullscreen_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap before the interstitial has finished loading does nothing.
                    if (mInterstitialAd.isLoaded())
                        mInterstitialAd.show();
                }
            });
            return new AdViewHolder(res);
        } else
            return onCreateDataViewHolder(parent, viewType);
    }

    public boolean isEmpty() {
        // Counts only data items, so a list whose sole row is the ad still reports empty.
        return getDataSetSize() <= 0;
    }

    /**
     * A negative value means no ad row; a value past the data size puts the ad after the last data
     * item.
     */
    protected abstract int getAdPosition();

    protected abstract int getDataSetSize();

    protected abstract BaseViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindDataViewHolder(BaseViewHolder holder, int position);

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class AdViewHolder extends BaseViewHolder {
        AdView adView;
        View adViewWrapper;
        View disabledText;
        TextView fullscreenLink;

        public AdViewHolder(View itemView) {
            super(itemView);
            adView = (AdView) itemView.findViewById(R.id.adView);
            adViewWrapper = itemView.findViewById(R.id.ad_wrapper);
            disabledText = itemView.findViewById(R.id.ad_disclaimer_disabled);
            fullscreenLink = (TextView) itemView.findViewById(R.id.ad_fullscreen_link);
        }
    }
}
