/*
 * Base dialog that runs web downloads through a DownloadUrlTaskFragment registered in a
 * FragmentManager under a tag. Calling checkRunningDownloadUrl first lets an existing fragment
 * with that tag be reused and given this dialog's callback, instead of a second one being added.
 * Without a FragmentManager, as with the one-argument constructor, both download methods do
 * nothing.
 */
package com.bribeno.farmacopedialib.dialogs;

import android.app.Dialog;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.cceriani.appcommonlib.utils.DownloadWebPage;
import com.bribeno.farmacopedialib.taskfragments.DownloadUrlTaskFragment;
import com.bribeno.farmacopedialib.utils.CLog;

public class FarmacopediaDialog extends Dialog {
    public final String DEBUG_TAG = getClass().getSimpleName();

    protected static final String TAG_DOWNLOAD_URL_TASK_FRAGMENT = "download_url_task_fragment";
    protected DownloadUrlTaskFragment downloadUrlTaskFragment;
    FragmentManager fm;

    public FarmacopediaDialog(Context context) {
        super(context);
    }

    public FarmacopediaDialog(Context context, FragmentManager fm) {
        super(context);
        this.fm = fm;
    }

    /**
     * A null tag means the default tag; returns true after rewiring the found fragment's callback,
     * or false when nothing has the tag or fm is null.
     */
    protected boolean checkRunningDownloadUrl(DownloadWebPage.IDownloadWebPage callback, String tag) {
        if (tag == null)
            tag = TAG_DOWNLOAD_URL_TASK_FRAGMENT;

        if (fm != null) {
            downloadUrlTaskFragment = (DownloadUrlTaskFragment) fm.findFragmentByTag(tag);

            if (downloadUrlTaskFragment != null) {
                CLog.v(DEBUG_TAG, "checkRunningDownloadUrl createInstrumentsTaskFragment");
                downloadUrlTaskFragment.setCallback(callback);

                return true;
            } else
                return false;
        } else
            return false;
    }


    protected void executeDownloadUrlTask(String url, String networkStatus, String jobInfo, DownloadWebPage.IDownloadWebPage callback, Context context, String tag) {
        if (tag == null)
            tag = TAG_DOWNLOAD_URL_TASK_FRAGMENT;

        if (fm != null) {
            // The callback is set only on a newly created fragment; a reused one keeps the
            // callback checkRunningDownloadUrl gave it.
            if (downloadUrlTaskFragment == null) {
                downloadUrlTaskFragment = DownloadUrlTaskFragment.newInstance(context);
                downloadUrlTaskFragment.setCallback(callback);
                fm.beginTransaction().add(downloadUrlTaskFragment, tag).commit();
            }

            if (downloadUrlTaskFragment != null) {
                downloadUrlTaskFragment.executeTask(url, networkStatus, jobInfo);
            }
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
