/*
 * Headless Fragment that owns one DownloadWebPage and relays its download callbacks to a listener.
 * Set the context through newInstance or setContext, and set a listener with a setCallback
 * overload, before calling executeTask. Results come back through the three overridden methods,
 * which forward to mCallback only while it is non-null and otherwise drop the result.
 * setRetainInstance keeps the instance and its downloader across configuration changes. onDetach
 * clears the listener, so it must be set again after reattaching.
 */
package com.bribeno.farmacopedialib.taskfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cceriani.appcommonlib.utils.DownloadWebPage;

import java.io.InputStream;

public class DownloadUrlTaskFragment extends Fragment implements DownloadWebPage.IDownloadWebPage  {
    public DownloadWebPage.IDownloadWebPage mCallback;
    DownloadWebPage downloadWebPage;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    Context context;

    public static DownloadUrlTaskFragment newInstance(Context context) {
        DownloadUrlTaskFragment f = new DownloadUrlTaskFragment();
        f.context = context;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setCallback(DownloadWebPage.IDownloadWebPage callback) {
        mCallback = callback;
    }

    /**
     * A failed cast is rethrown with the activity's name, so the message shows which class does
     * not implement the interface.
     */
    public void setCallback(Activity activity) {
        try {
            mCallback = (DownloadWebPage.IDownloadWebPage) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IDownloadWebPage");
        }
    }

    public void setContext(Context context){
        this.context=context;
    }

    public void executeTask(String url, String networkStatus, String jobInfo) {
        // The downloader is created on the first call with the context held at that moment, and
        // later calls reuse it, so a later setContext does not reach it.
        if (downloadWebPage == null) {
            downloadWebPage = new DownloadWebPage(context, this);
        }
        downloadWebPage.DownloadWebPageUrl(url,networkStatus,jobInfo);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onPostExecuteDownload(String result, String jobInfo) {
        if (mCallback != null) {
            mCallback.onPostExecuteDownload(result, jobInfo);
        }
    }

    @Override
    public void onCancelledDownload(String jobInfo) {
        if (mCallback != null) {
            mCallback.onCancelledDownload(jobInfo);
        }
    }

    @Override
    public void onReadyToParse(InputStream is, String jobInfo) {
        if (mCallback != null) {
            mCallback.onReadyToParse(is, jobInfo);
        }
    }
}
