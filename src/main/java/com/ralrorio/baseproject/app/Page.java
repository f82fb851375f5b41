/*
 * Wraps one page's JSON configuration and answers lookups on it. The "id" gives the page name, its
 * fragment class and its casing; "icon" gives a drawable resource; dotted keys reach nested
 * values; entries under "events" become Event objects. Most lookups log errors and return null or
 * 0, so callers must check results.
 */
package com.ralrorio.baseproject.app;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.ralrorio.baseproject.gui.fragments.BaseFragment;
import com.ralrorio.baseproject.util.SerializableJSONObject;
import com.ralrorio.baseproject.util.Util;
import com.metta.elsecretodelaleydeatraccion.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Page {
	/**
	 * Set by getFragment only when a fragment class is found, so later calls return this same
	 * instance.
	 */
	BaseFragment fragment = null;
	SerializableJSONObject data;
	
	public Page(SerializableJSONObject data) {
		this.data = data;
	}
	
	public String getName() {
		try {
			return data.getString("id");
		}
		catch (Exception ex){ ex.printStackTrace(); }
		return null;
	}
	
	/**
	 * Cleans the extensionless "icon" name into a resource name. Spaces become hyphens, then every
	 * character outside letters, digits and underscore is deleted, and "res_" is prefixed before a
	 * leading digit. When the result differs from the name, "_" plus its MD5 is appended. Example:
	 * "My Icon.png" gives "MyIcon_" plus the hash of "My Icon". A name without a dot, or one that
	 * cleans to nothing, returns 0.
	 */
	public int getIconID() {
		try {
			String icon = data.getString("icon");
			icon = icon.substring(0, icon.lastIndexOf("."));
			String id = icon.replace(' ', '-').replaceAll("[^A-Za-z0-9_]", "");
			if (id.charAt(0) >= '0' && id.charAt(0) <= '9')
				id = "res_" + id;

			if (!id.equals(icon))
				id += "_" + Util.md5(icon);

			return Util.getResId(id, R.drawable.class);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	public String getCamelizedName() {
		try {
			String id = data.getString("id");
			return id.substring(0, 1).toUpperCase() + id.substring(1);
		}
		catch (Exception ex){ ex.printStackTrace(); }
		return null;
	}
	
	public Fragment getFragment() {
		if (fragment != null)
			return fragment;

		try {
			String id = data.getString("id");
			id = ("" + id.charAt(0)).toUpperCase() + id.substring(1) + "Fragment";
			Class fragClass = Class.forName("com.ralrorio.baseproject.gui.fragments." + id);
			BaseFragment frag = (BaseFragment)fragClass.getConstructor().newInstance();
			frag.setPage(this);

			fragment = frag;
			return frag;

		}
		catch (Exception ex) { ex.printStackTrace(); }

		// Failures get an uncached BaseFragment that is not linked to this page.
		return new BaseFragment();
	}
	
	public static Page getPage(String id, Context context) {
		SerializableJSONObject config = Util.openJSON(context, "views/" + id + ".json");
		if (config != null) {
			return new Page(config);
		}
		else
			return null;
	}
	
	/**
	 * Follows "a.b.c" through nested objects and writes "object_key" into the object held in data.
	 * A missing segment leaves obj null, so the put throws and null is returned.
	 */
	public JSONObject getJSONObject(String key) {
		String [] parts = key.split("\\.");
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(parts));
		JSONObject obj = data.optJSONObject(list.get(0));
		while (list.size() > 1 && obj != null) {
			list.remove(0);
			obj = obj.optJSONObject(list.get(0));
		}
		try {
			obj.put("object_key", key);
		}
		catch (Exception ex) { ex.printStackTrace(); }
		return obj;
	}
	
	/**
	 * Walks a dotted key and tags reached objects with "object_key". An array segment either ends
	 * the key, tagging each element with its index (e.g. "list.items.0"), or is followed by an
	 * index that selects one element. Failures return null.
	 */
	public String getObjectAsString(String key) {
		String [] parts = key.split("\\.");
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(parts));
		Object obj = data.optJSONArray(list.get(0));
		if (obj == null)
			obj = data.optJSONObject(list.get(0));
		try {
			String object_key = list.get(0);
			while (list.size() > 1) {
				list.remove(0);
				object_key += "." + list.get(0);
				obj = ((JSONObject)obj).get(list.get(0));
				if (obj instanceof JSONArray) {
					list.remove(0);
					if (list.size() == 0) {
						JSONArray a = (JSONArray) obj;
						for (int i = a.length() - 1; i >= 0; i --)
							a.getJSONObject(i).put("object_key", object_key + "." + i);
						continue;
					}
					obj = ((JSONArray) obj).getJSONObject(Integer.parseInt(list.get(0)));
					object_key += "." + list.get(0);
				}
				else
					((JSONObject)obj).put("object_key", object_key);
			}
			if (obj != null)
				return obj.toString();
		}
		catch (Exception ex) { }
		return null;
	}

	/**
	 * Same walk as getObjectAsString, returning the value itself.
	 */
	public Object getObject(String key) {
		String [] parts = key.split("\\.");
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(parts));
		Object obj = data.optJSONArray(list.get(0));
		if (obj == null)
			obj = data.optJSONObject(list.get(0));
		try {
			String object_key = list.get(0);
			while (list.size() > 1) {
				list.remove(0);
				object_key += "." + list.get(0);
				obj = ((JSONObject) obj).get(list.get(0));
				if (obj instanceof JSONArray) {
					list.remove(0);
					if (list.size() == 0) {
						JSONArray a = (JSONArray) obj;
						for (int i = a.length() - 1; i >= 0; i--)
							a.getJSONObject(i).put("object_key", object_key + "." + i);
						continue;
					}
					obj = ((JSONArray) obj).getJSONObject(Integer.parseInt(list.get(0)));
					object_key += "." + list.get(0);
				} else
					((JSONObject) obj).put("object_key", object_key);
			}
			return obj;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * The raw entry, of any JSON type, is handed to Event.
	 */
	public Event getEvent(String name, Event.EventCaller ec, Context context) {
		try {
			if (!data.has("events") || !data.getJSONObject("events").has(name))
				return null;
			JSONObject eventCollection = data.getJSONObject("events");
			return new Event(eventCollection.get(name), ec, context);
		}
		catch (Exception ex) { ex.printStackTrace(); }
		return null;
	}
	
	public boolean keepInHistory(){
		return data.optBoolean("history", true);
	}
	
	/**
	 * True only for "goto", "back" and "finish".
	 */
	private boolean shouldAbortLoading(String path) {
		if (path == null)
			return false;
		if (path.equals("goto"))
			return true;
		if (path.equals("back"))
			return true;
		if (path.equals("finish"))
			return true;
		return false;
	}
	
	public String getSection() throws InvalidPageConfigurationException {
		try {
			return data.getString("wrapper");
		}
		catch (Exception ex) {
			throw new InvalidPageConfigurationException();
		}
	}
	
	public class InvalidPageConfigurationException extends Exception {
		@Override
		public String getMessage() {
			return "The configuration file has an invalid format";
		}
	}
}
