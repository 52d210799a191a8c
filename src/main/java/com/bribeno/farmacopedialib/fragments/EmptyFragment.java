/*
 * An empty placeholder fragment that only inflates the fragment_empty layout.
 */
package com.bribeno.farmacopedialib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bribeno.farmacopedialib.R;

/**
 * Its onCreate uses the one-argument Fragment form, so the base class's fragment manager field
 * stays unset and the download helpers cannot be used here.
 */
public class EmptyFragment extends FarmacopediaFragment {
	
	View me;
	
	public static EmptyFragment newInstance() {
		return new EmptyFragment();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		me = inflater.inflate(R.layout.fragment_empty, container, false);
        
        return me;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	}
}
