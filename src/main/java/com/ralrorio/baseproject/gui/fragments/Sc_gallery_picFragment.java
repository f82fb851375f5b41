/*
 * Shows one large picture by binding the galleryPicBig view to the "@property.picture" property
 * through ContentLoader. The load is registered under the id "galleryPicBig", and onDetach cancels
 * it by that same id. refresh repeats the binding.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrorio.baseproject.app.content.ContentLoader;
import com.metta.elsecretodelaleydeatraccion.R;

public class Sc_gallery_picFragment extends BaseFragment{

	
	View element;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_sc_gallery_pic, container, false);
		
		loadFromSource();
		

		return v;
	}

	private void loadFromSource(){
		// The first argument is the load id that onDetach passes to ContentLoader.cancel.
		ContentLoader.add("galleryPicBig","@property.picture",v.findViewById(R.id.galleryPicBig));

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels the load by its id after detaching, when the view is no longer shown.
		ContentLoader.cancel("galleryPicBig");
	}
	
	@Override
	public void onClick(View element) {
		int id=element.getId();
	}
		
	@Override
	public void refresh(String id) {
		loadFromSource();
	}

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}
	
	@Override
	public Object getElementProperty(String key) {
		if(key==null)return null;
		// Strips the "@element." prefix; the switch has no cases, so every key goes to the base
		// class.
		String name=key.replace("@element.","");
		switch (name){
		}
		return super.getElementProperty(name);
	}
	
	@Override
	public void setElementProperty(String key, String value) {
	   switch (key){
	   }
	   super.setElementProperty(key, value);		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
