/*
 * Base fragment for the app's screens, with helpers for header and empty-list text, toolbar
 * insertion, banner ads and permission requests. It also manages a headless
 * DownloadUrlTaskFragment that runs one URL download and reports to an IDownloadWebPage callback.
 * checkRunningDownloadUrl reattaches a retained task, executeDownloadUrlTask adds and starts a
 * task only when none is held, and removeDownloadUrlTask drops it. All three use the fragment
 * manager set by onCreate(Bundle, FragmentManager), so subclasses that download must call that
 * overload first.
 */
package com.bribeno.farmacopedialib.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.taskfragments.DownloadUrlTaskFragment;
import com.bribeno.farmacopedialib.utils.CLog;
import com.bribeno.farmacopedialib.utils.Permissions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

public class FarmacopediaFragment extends Fragment implements Permissions.IPermissions {

    private AdView adView;

    /**
     * The runtime subclass's simple name, so logs from a DrugsFragment are tagged "DrugsFragment".
     */
    public final String DEBUG_TAG = getClass().getSimpleName();
    /**
     * Used by the task helpers whenever a caller passes a null tag.
     */
    protected static final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment";

    /**
     * The task currently held by this fragment; null means a new download may be started.
     */
    protected DownloadUrlTaskFragment downloadUrlTaskFragment;
    /**
     * Set only by the two-argument onCreate.
     */
    FragmentManager fm;
    
	View me;

    /**
     * An overload, not an override; the framework never calls it, so subclasses must call it from
     * their own onCreate.
     */
    public void onCreate(Bundle savedInstanceState, FragmentManager fragmentManager) {
        super.onCreate(savedInstanceState);

        fm = fragmentManager;
    }

    /**
     * Does nothing when the view has no header label.
     */
    protected void setHeader(View v, String text) {
		TextView lbl = v.findViewById(R.id.lblHeaderTitle);
        if (lbl != null) {
            lbl.setText(text);
        }
    }
    
    protected void setHeader(View v, String title, String subtitle) {
		TextView lblTitle = v.findViewById(R.id.lblHeaderTitle);
        if (lblTitle != null) {
        	lblTitle.setText(title);
        }
        
        // A null subtitle leaves the subtitle label's current text as it is.
        if (subtitle != null) {
        	CLog.v(DEBUG_TAG, "subheader: " + subtitle);
    		TextView lblSubtitle = v.findViewById(R.id.lblHeaderSubtitle);
            if (lblSubtitle != null) {
            	lblSubtitle.setText(subtitle);
            }
        }
    }

    protected void setEmptyListText(View v, String text) {
        TextView txtEmpty = v.findViewById(R.id.txtEmpty);
        if (txtEmpty != null) {
        	txtEmpty.setText(text);
        }
    }

    protected void setEmptyListText(View v, String message, String detail) {
        TextView txtEmpty = v.findViewById(R.id.txtEmpty);
        if (txtEmpty != null) {
        	String text = message;
        	// For message "No connection" and detail "Connect", the text is the message, a blank
        	// line, then the detail; a null or empty detail leaves the message alone.
        	if (detail != null && !detail.equals("")) {
        		text = text + "\n\n" + detail;
        	}
        	
        	txtEmpty.setText(text);
        }
    }

    /**
     * Inflates the layout without a parent and inserts it first in the flToolbar frame; returns
     * null when the container or the frame is missing.
     */
    public View insertToolbar(View container, int resource, LayoutInflater inflater) {
    	View toolbar = null;
        if (container != null) {
        	FrameLayout flToolbar = container.findViewById(R.id.flToolbar);
            if (flToolbar != null) {
                toolbar = inflater.inflate(resource, null);
                flToolbar.addView(toolbar, 0);
            }
        }
        return toolbar;
    }

    protected void initAds(Context context, LinearLayout lytAds) {
        // Ads are shown only when the ads_source resource equals the value marking the ad network;
        // initAds always requests live, not test, ads.
        if (getString(R.string.ads_source).equals(getString(R.string.ads_source_admob))) {
            initAdsAdMob(context, lytAds, false);
        }
    }

    protected void initAdsAdMob(Context context, LinearLayout lytAds, boolean test) {
        // A missing or hidden ad layout gets no ad view, so a layout can turn ads off by its
        // visibility.
        if (lytAds != null && lytAds.getVisibility() == View.VISIBLE) {
            String manufacturer = Build.BRAND;
            if ("generic".equals(manufacturer.toLowerCase(Locale.US))) {
            }

            // Create an ad.
            adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            // The test flag chooses between the testing and the live banner unit id resources.
            adView.setAdUnitId(getString(test ? R.string.admob_id_banner_testing : R.string.admob_id_banner));

            // Add the AdView to the View hierarchy.
            lytAds.addView(adView);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
    }
    
	protected boolean checkRunningDownloadUrl(DownloadWebPage.IDownloadWebPage callback, String tag) {
		boolean result = false;
        if (tag == null) {
            tag = TAG_DOWNLOAD_URL_TASK_FRAGMENT;
        }
        // A task found under this tag survived a configuration change; it gets the new callback,
        // and true is returned.
        downloadUrlTaskFragment = (DownloadUrlTaskFragment) fm.findFragmentByTag(tag);
		// If the Fragment is non-null, then it is currently being retained across
		// a configuration change.
		if (downloadUrlTaskFragment != null) {
			CLog.v(DEBUG_TAG, "checkRunningDownloadUrl createInstrumentsTaskFragment");
            downloadUrlTaskFragment.setCallback(callback);
            result = true;
		}
		return result;
	}

    /**
     * A null tag falls back to the default tag.
     */
    protected void executeDownloadUrlTask(String url, String networkStatus, String jobInfo, DownloadWebPage.IDownloadWebPage callback, Context context, String tag) {
        if (tag == null) {
            tag = TAG_DOWNLOAD_URL_TASK_FRAGMENT;
        }
		// While a task is held, the URL is not downloaded; only the task's context is updated, so
		// a second request must wait for removeDownloadUrlTask.
		if (downloadUrlTaskFragment == null) { 
			// Create new fragment and transaction 
			downloadUrlTaskFragment = DownloadUrlTaskFragment.newInstance(context);
			downloadUrlTaskFragment.setCallback(callback);
			FragmentTransaction transaction = fm.beginTransaction();
			// Add the fragment 
			transaction.add(downloadUrlTaskFragment, tag);
			try {
				// An exception from commit is ignored and the task is still started.
				transaction.commit();
			} catch (Exception ex) {
			}
			downloadUrlTaskFragment.executeTask(url, networkStatus, jobInfo);
		} 
		else {
			downloadUrlTaskFragment.setContext(context);
		}
    }

    protected void removeDownloadUrlTask() {
    	try {
    		if (downloadUrlTaskFragment != null) {
                // Clearing the field lets the next executeDownloadUrlTask create a new task;
                // exceptions from the transaction are ignored.
                fm.beginTransaction().remove(downloadUrlTaskFragment).commit();
    			downloadUrlTaskFragment = null;
    		}
    	} catch(Exception ex) {
    		
    	}
    }

    /**
     * A fragment that is removed, as a page its pager drops on reload, lets its download go, so
     * the result does not reach a fragment without a context. A rotation keeps the download.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRemoving() && downloadUrlTaskFragment != null) {
            downloadUrlTaskFragment.setCallback((DownloadWebPage.IDownloadWebPage) null);
            removeDownloadUrlTask();
        }
    }

    protected boolean askForPermissions(int requestCode) {
        return askForPermissions(requestCode, null);
    }

    protected boolean askForPermissions(int requestCode, ArrayList<Permissions.PermissionPair> permissions) {
        // Delegates to Permissions with the host activity; the one-argument form passes a null
        // permission list.
        return Permissions.askForPermissions(FarmacopediaFragment.this.getActivity(), requestCode, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CLog.v(DEBUG_TAG, "fragment onRequestPermissionsResult requestCode: " + requestCode);
        Permissions.onRequestPermissionsResult(FarmacopediaFragment.this.getActivity(), requestCode, permissions, grantResults);
    }

    /**
     * Empty hooks from Permissions.IPermissions for subclasses to override.
     */
    @Override
    public void permissionOk(int requestCode) {
    }

    @Override
    public void canceledPermissionDialog(int requestCode) {
    }

}
