/*
 * Provides the full-screen ad page: it inflates the full-screen native-ad layout, wraps it in a
 * holder with the default view ids, and gives fragment_page_ad_fs as the page layout.
 */
package app.filebrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvatec.nomedia.R;

import ads.nativead.UnifiedNativeHolder;
import ads.nativead.UnifiedViewIdsBuilder;

public class FullScreenAdFragment extends AdPageFragment {
	
	@Override
	protected UnifiedNativeHolder createAdView(LayoutInflater inflater, ViewGroup container) {
		View adView = inflater.inflate(R.layout.ad_native_unified_play_fs, container, false);
		UnifiedViewIdsBuilder viewIds = new UnifiedViewIdsBuilder();
		// The default ids must be set before the holder is built, since the holder reads them to
		// find the ad's child views.
		viewIds.setDefaultIds();
		return new UnifiedNativeHolder(adView, viewIds);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_page_ad_fs;
	}
}
