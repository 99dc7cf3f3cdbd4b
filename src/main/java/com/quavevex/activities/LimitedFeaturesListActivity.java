/*
 * Shows a fixed list of app features, one layout row each, and marks every row with a tick or a
 * cross. onCreate builds the title from a resource with the app name filled in and inflates the
 * list layout. It then calls removeFeatureIfRequired once per row, pairing the row's layout ID
 * with a FeatureConfig from WSFeatureConfig or MSSComponentConfig. A row whose feature is not
 * displayed is hidden entirely.
 */
package com.quavevex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.R;
import com.quavevex.dataStorage.FeatureConfig;
import com.quavevex.dataStorage.MSSComponentConfig;
import com.quavevex.dataStorage.WSFeatureConfig;
import com.quavevex.utils.StringUtils;

// Class used to display which features are supported or limited in the application.
public class LimitedFeaturesListActivity extends MMSBaseActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String sCompanyName = getString(R.string.ws_app_name);
        String sTitle = getString(R.string.ws_payment_features_supported_app_name);
        sTitle = StringUtils.populateResourceString(sTitle, new String[]{sCompanyName});
        setTitle(sTitle);
        // The content view must be set before the rows are looked up below, since findViewById
        // searches it.
        setContentView(R.layout.features_limited);
        
        removeFeatureIfRequired(R.id.BackupLayout, WSFeatureConfig.EMainMenu_BackupData);
        removeFeatureIfRequired(R.id.AALayout, MSSComponentConfig.EAppAlert);
        removeFeatureIfRequired(R.id.VSMLayout, MSSComponentConfig.EVSM);
        removeFeatureIfRequired(R.id.CSFLayout, MSSComponentConfig.ECSF);
        removeFeatureIfRequired(R.id.RestoreLayout, WSFeatureConfig.EMainMenu_Restore);
        removeFeatureIfRequired(R.id.UploadMediaLayout, WSFeatureConfig.EMainMenu_UploadMedia);
        removeFeatureIfRequired(R.id.LocateLayout, WSFeatureConfig.ETrack_Location);
        removeFeatureIfRequired(R.id.TrackLayout, WSFeatureConfig.ETrack_SIM);
        removeFeatureIfRequired(R.id.WipeLayout, WSFeatureConfig.EMainMenu_SecurePhone);
        removeFeatureIfRequired(R.id.SALayout, MSSComponentConfig.ESiteAdvisor);
    }

	/**
	 * Hidden rows use GONE, so they take no space and the rows below close up. A shown row must
	 * have a child with ID FeatureImage, which gets the tick when the feature is enabled and the
	 * cross otherwise. Displayed and enabled state are checked separately, so a displayed feature
	 * can still show a cross.
	 */
	public void removeFeatureIfRequired(int nFeatureLayoutId, FeatureConfig nFeatureId) {
		View featureLayout = (View)findViewById(nFeatureLayoutId);

		if ( !nFeatureId.isDisplayed(getApplicationContext()) ) {
			featureLayout.setVisibility(View.GONE);
		} else {
			ImageView featureImage = (ImageView) featureLayout.findViewById(R.id.FeatureImage);
			if ( nFeatureId.isEnabled(getApplicationContext()) ){
				featureImage.setImageResource(R.drawable.ws_feature_tick);
			} else {
				featureImage.setImageResource(R.drawable.ws_feature_cross);
			}
		}
	}
}
