/*
 * Shows one note read-only: its title, date and content come from PropertyManager paths under
 * "@database.sc_notes" that embed "@property.note". loadFromSource registers the fragment as a
 * listener for each path and asks for the current value, and onPropertyReady then routes each
 * value by id to its TextView on the UI thread. A null value leaves the shown text unchanged,
 * unlike the edit screen, which clears its field.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.metta.elsecretodelaleydeatraccion.R;

public class Sc_noteFragment extends BaseFragment implements PropertyManager.PropertyListener {
	
	View element;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_sc_note, container, false);
		

		loadFromSource();
		

		return v;
	}

	private void loadFromSource(){
		// The listener id "noteContent" is the id that onPropertyReady matches; onDetach removes
		// it with the same path string and id.
		PropertyManager.addPropertyListener("@database.sc_notes.(@property.note).content",this,"noteContent");
		PropertyManager.get("@database.sc_notes.(@property.note).content", getContext(), this, "noteContent");

		PropertyManager.addPropertyListener("@database.sc_notes.(@property.note).date",this,"noteDate");
		PropertyManager.get("@database.sc_notes.(@property.note).date", getContext(), this, "noteDate");

		PropertyManager.addPropertyListener("@database.sc_notes.(@property.note).title",this,"noteTitle");
		PropertyManager.get("@database.sc_notes.(@property.note).title", getContext(), this, "noteTitle");

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The path strings must match the ones registered in loadFromSource exactly for the
		// listeners to be removed.
		PropertyManager.removeListener("@database.sc_notes.(@property.note).content","noteContent");
		PropertyManager.removeListener("@database.sc_notes.(@property.note).date","noteDate");
		PropertyManager.removeListener("@database.sc_notes.(@property.note).title","noteTitle");
	}
	
	@Override
	public void onClick(View element) {
		int id=element.getId();
	}
		
	@Override
	public void refresh(String id) {
		// Re-registers and re-requests all three values, so the screen shows their current state.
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

	@Override
	public void onPropertyReady(final String id,final Object value) {
		AppCompatActivity a=(AppCompatActivity)getActivity();
		// A value that arrives after the fragment has left its activity is dropped.
		if(a==null)return;
		a.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(id.equals("noteTitle")) {
						// A null title keeps the text already shown; the date and content branches
						// do the same.
						if(value==null)return;
						((TextView)v.findViewById(R.id.noteTitle)).setText(value.toString());
					}else if(id.equals("noteDate")) {
						if(value==null)return;
						((TextView)v.findViewById(R.id.noteDate)).setText(value.toString());
					}else if(id.equals("noteContent")) {
						if(value==null)return;
						((TextView)v.findViewById(R.id.noteContent)).setText(value.toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
