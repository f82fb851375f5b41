/*
 * Lists notes in a vertical RecyclerView driven by NotesListListAdapter, whose events and filter
 * string come from the page configuration in loadAdapter, both at creation and on refresh. A tap
 * on addNoteButton looks up and runs the "addNoteButton.onclick" event. Element keys that start
 * with "notesList" are passed to the adapter, and "notesList.position" scrolls the list. A back
 * press goes to the adapter first.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.gui.adapters.NotesListListAdapter;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;
import com.metta.elsecretodelaleydeatraccion.R;

public class Sc_notesFragment extends BaseFragment{

	
	View element;
	private RecyclerView notesListRecyclerView;
	private RecyclerView.LayoutManager notesListLayoutManager;
	private NotesListListAdapter notesListAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_sc_notes, container, false);
		// onClick below handles this button by its id.
		setAsButton(v.findViewById(R.id.addNoteButton));
		notesListRecyclerView=v.findViewById(R.id.notesList);
		// The list's own size does not depend on its adapter contents, so adapter changes do not
		// force the RecyclerView to measure itself again.
		notesListRecyclerView.setHasFixedSize(true);
		notesListLayoutManager=new LinearLayoutManager(this.getContext());
		notesListRecyclerView.setLayoutManager(notesListLayoutManager);
		notesListAdapter=new NotesListListAdapter();
		notesListRecyclerView.setAdapter(notesListAdapter);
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
		//add Note Button
		if(id==R.id.addNoteButton){
			// Looks up the event definition named "addNoteButton.onclick", binds it to the
			// application's current activity and runs it with a null argument.
			new Event(Event.getEvent("addNoteButton.onclick",element.getContext()),CustomApplication.instance.currentActivity,element.getContext()).execute(null);
		}
	}
		
	@Override
	public void refresh(String id) {
		loadAdapter();
		loadFromSource();
	}

	@Override
	public boolean onBackPressed() {
		// The adapter can consume the back press before the base class handles it.
		if(notesListAdapter!=null && notesListAdapter.onBackPressed())return true;
		return super.onBackPressed();
	}
	
	@Override
	public Object getElementProperty(String key) {
		if(key==null)return null;
		if(key.startsWith("notesList")){
			// substring(10) drops "notesList" (9 characters) and the separator after it, so
			// "notesList.position" becomes "position".
			return notesListAdapter.getElementProperty(key.substring(10));
		}
		String name=key.replace("@element.","");
		switch (name){
		}
		return super.getElementProperty(name);
	}
	
	@Override
	public void setElementProperty(String key, String value) {
		// Starts at 0, so a value that is negative or not a number scrolls to the first item; for
		// example, with 6 notes "last" and "9" both become 5.
		int position=0;
		switch (key){
		case "notesList.position":
			if(value.equals("last")){
				position=notesListAdapter.getItemCount()-1;
			}else{
				try {
					int parsed=Integer.parseInt(value);
					// negative positions fall back to the first item
					if(parsed>=0){
						position=parsed;
						if(position>=notesListAdapter.getItemCount())position=notesListAdapter.getItemCount()-1;
					}
				}catch(Exception e) {}
			}
			notesListLayoutManager.scrollToPosition(position);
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
		notesListAdapter.setEvents(page.getObject("content.notesList.events"));
		notesListAdapter.loadFromSource(page.getObjectAsString("content.notesList.filters"));
	} 
}
