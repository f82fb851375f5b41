/*
 * Shows a three-column grid of items through a RecyclerView driven by GalleryGridListAdapter. The
 * adapter gets its event definitions and its filter string from the page configuration in
 * loadAdapter, both at creation and on refresh. Element keys that start with "galleryGrid" are
 * passed to the adapter, and "galleryGrid.position" scrolls the grid. A back press goes to the
 * adapter first.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.gui.adapters.GalleryGridListAdapter;
import com.metta.elsecretodelaleydeatraccion.R;

public class Sc_galleryFragment extends BaseFragment{


	View element;
	private RecyclerView galleryGridRecyclerView;
	private RecyclerView.LayoutManager galleryGridLayoutManager;
	private GalleryGridListAdapter galleryGridAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_sc_gallery, container, false);
		galleryGridRecyclerView=v.findViewById(R.id.galleryGrid);
		// The grid's own size does not depend on its adapter contents, so adapter changes do not
		// force the RecyclerView to measure itself again.
		galleryGridRecyclerView.setHasFixedSize(true);
		galleryGridLayoutManager=new GridLayoutManager(this.getContext(),3);
		galleryGridRecyclerView.setLayoutManager(galleryGridLayoutManager);
		galleryGridAdapter=new GalleryGridListAdapter();
		galleryGridRecyclerView.setAdapter(galleryGridAdapter);
		// Must run after the adapter is created, because loadAdapter configures that adapter
		// instance.
		loadAdapter();
		
		loadFromSource();
		

		return v;
	}

	private void loadFromSource(){
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onClick(View element) {
		int id=element.getId();
	}
		
	@Override
	public void refresh(String id) {
		loadAdapter();
		loadFromSource();
	}

	@Override
	public boolean onBackPressed() {
		// The adapter can consume the back press, for example to leave a state of its own, before
		// the base class handles it.
		if(galleryGridAdapter!=null && galleryGridAdapter.onBackPressed())return true;
		return super.onBackPressed();
	}
	
	@Override
	public Object getElementProperty(String key) {
		if(key==null)return null;
		if(key.startsWith("galleryGrid")){
			// substring(12) drops "galleryGrid" (11 characters) and the separator after it, so
			// "galleryGrid.position" becomes "position".
			return galleryGridAdapter.getElementProperty(key.substring(12));
		}
		String name=key.replace("@element.","");
		switch (name){
		}
		return super.getElementProperty(name);
	}
	
	@Override
	public void setElementProperty(String key, String value) {
		// Starts at 0, so a value that is negative or not a number scrolls to the first item.
		int position=0;
		switch (key){
		case "galleryGrid.position":
			// Example with 10 items: "last" and "25" both become 9, "4" stays 4, and "-3" and
			// "abc" stay 0.
			if(value.equals("last")){
				position=galleryGridAdapter.getItemCount()-1;
			}else{
				try {
					int parsed=Integer.parseInt(value);
					// negative positions fall back to the first item
					if(parsed>=0){
						position=parsed;
						if(position>=galleryGridAdapter.getItemCount())position=galleryGridAdapter.getItemCount()-1;
					}
				}catch(Exception e) {}
			}
			galleryGridLayoutManager.scrollToPosition(position);
			break;
		}
		// The key is passed to the base class even after the case above has handled it.
		super.setElementProperty(key, value);		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@SuppressWarnings("unchecked")
	private void loadAdapter(){
		// page is inherited from BaseFragment; without it the adapter keeps whatever configuration
		// it already had.
		if(page==null)return;
		galleryGridAdapter.setEvents(page.getObject("content.galleryGrid.events"));
		galleryGridAdapter.loadFromSource(page.getObjectAsString("content.galleryGrid.filters"));
	} 
}
