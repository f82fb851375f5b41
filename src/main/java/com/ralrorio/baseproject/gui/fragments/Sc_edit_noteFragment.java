/*
 * Edits a note's title and content in two text fields, each kept in step both ways with a
 * PropertyManager property ("@property.noteTitle", "@property.noteContent"). onCreateView fills
 * each field from the property's current value and attaches a TextWatcher that writes typed text
 * back to the property. loadFromSource then registers the fragment as a listener, so
 * onPropertyReady pushes property values into the fields. A boolean flag per field is held true
 * while either direction writes, so the write that echoes back from the other side is ignored
 * instead of bouncing. Listeners are removed in onDetach.
 */
package com.ralrorio.baseproject.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.metta.elsecretodelaleydeatraccion.R;

public class Sc_edit_noteFragment extends BaseFragment implements PropertyManager.PropertyListener {
	
	/**
	 * Guards the content field: true while the watcher is storing typed text or onPropertyReady is
	 * setting the field, so each side skips the change the other one causes.
	 */
	boolean inputNoteContentListenerFlag=false;
	boolean inputNoteTitleListenerFlag=false;
	
	/**
	 * Holds the content field first and is then reassigned to the title field, so after
	 * onCreateView it always refers to the title field, which the title's editor-action listener
	 * relies on.
	 */
	View element;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.fragment_sc_edit_note, container, false);
		
		element=v.findViewById(R.id.inputNoteContent_edittext);
		
		try {
			// A null result makes toString throw; the catch below leaves the field empty in that
			// case.
			String defaultText=PropertyManager.get("@property.noteContent").toString();
			// The text is copied only when the lookup returned neither the string "null" nor the
			// key itself.
			if(!defaultText.equals("null") && !defaultText.equals("@property.noteContent")){
				((TextInputEditText)element).setText(defaultText);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		((TextInputEditText)element).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// The flag is already set when this change came from onPropertyReady's setText;
				// storing it again would send the same value straight back.
				if(inputNoteContentListenerFlag)return;
				inputNoteContentListenerFlag=true;
				// The typed text goes through ObjectUtil.fixObjectType before it is stored, so the
				// property may hold a converted object and not the raw string.
				PropertyManager.set("@property.noteContent",ObjectUtil.fixObjectType(s.toString()));
				inputNoteContentListenerFlag=false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});
		((TextInputEditText)element).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next, search and done all close the keyboard and drop focus; returning true
				// consumes the action, while other actions return false and keep their default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					return true;
				}
				return false;
			}
		});
		// From here on, element is the title field, for the remaining setup and for the title's
		// action listener.
		element=v.findViewById(R.id.inputNoteTitle_edittext);
		
		try {
			String defaultText=PropertyManager.get("@property.noteTitle").toString();
			if(!defaultText.equals("null") && !defaultText.equals("@property.noteTitle")){
				((TextInputEditText)element).setText(defaultText);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		((TextInputEditText)element).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				if(inputNoteTitleListenerFlag)return;
				inputNoteTitleListenerFlag=true;
				PropertyManager.set("@property.noteTitle",ObjectUtil.fixObjectType(s.toString()));
				inputNoteTitleListenerFlag=false;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});
		((TextInputEditText)element).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Uses the field element and not the callback's v; both refer to the title
					// field once onCreateView has finished.
					imm.hideSoftInputFromWindow(element.getWindowToken(), 0);
					element.clearFocus();
					return true;
				}
				return false;
			}
		});

		// Runs after the fields are filled and their watchers attached, so values delivered
		// through onPropertyReady find the watchers ready and guarded.
		loadFromSource();
		

		return v;
	}

	private void loadFromSource(){
		// The listener id "inputNoteContent" is the id that onPropertyReady matches; onDetach
		// removes it by the same key and id.
		PropertyManager.addPropertyListener("@property.noteContent",this,"inputNoteContent");
		PropertyManager.get("@property.noteContent", getContext(), this, "inputNoteContent");

		PropertyManager.addPropertyListener("@property.noteTitle",this,"inputNoteTitle");
		PropertyManager.get("@property.noteTitle", getContext(), this, "inputNoteTitle");

	}

	@Override
	public void onDetach() {
		super.onDetach();
		PropertyManager.removeListener("@property.noteContent","inputNoteContent");
		PropertyManager.removeListener("@property.noteTitle","inputNoteTitle");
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

	@Override
	public void onPropertyReady(final String id,final Object value) {
		AppCompatActivity a=(AppCompatActivity)getActivity();
		if(a==null)return;
		// Field updates are posted to the UI thread because the property value may be delivered
		// from another thread.
		a.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(id.equals("inputNoteTitle")) {
						// Skips values that arrive while the watcher is storing the user's own
						// typing, so the text being typed is not replaced in the middle of an
						// edit.
						if(inputNoteTitleListenerFlag)return;
						inputNoteTitleListenerFlag=true;
						final EditText element=((TextInputLayout)v.findViewById(R.id.inputNoteTitle)).getEditText();
						// A null value empties the field; the flag is cleared before returning so
						// later typing still reaches the property.
						if(value==null) {
							element.getText().clear();
							inputNoteTitleListenerFlag=false;
							return;
						}
						// The caret offset is kept across setText, which would otherwise move it; a
						// shorter text puts it at its end.
						int cursorPosition=element.getSelectionEnd();
						element.setText(value.toString());
						// Example: caret at 8 and a new value of length 5 gives min(8, 5) = 5.
						element.setSelection(Math.min(cursorPosition, element.length()));
						inputNoteTitleListenerFlag=false;
					}else if(id.equals("inputNoteContent")) {
						// Same guard and update as the title branch, using the content flag and
						// field.
						if(inputNoteContentListenerFlag)return;
						inputNoteContentListenerFlag=true;
						final EditText element=((TextInputLayout)v.findViewById(R.id.inputNoteContent)).getEditText();
						if(value==null) {
							element.getText().clear();
							inputNoteContentListenerFlag=false;
							return;
						}
						int cursorPosition=element.getSelectionEnd();
						element.setText(value.toString());
						element.setSelection(Math.min(cursorPosition, element.length()));
						inputNoteContentListenerFlag=false;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
