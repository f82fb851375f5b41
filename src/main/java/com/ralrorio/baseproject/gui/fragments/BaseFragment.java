package com.ralrorio.baseproject.gui.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralrorio.baseproject.app.Page;

/**
 * The screen of one page. Subclasses inflate `v` and call these defaults through super.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	protected View v;
	protected Page page;

	public void setPage(Page page) {
		this.page = page;
	}

	/**
	 * Clicks on the view come to onClick.
	 */
	public void setAsButton(View view) {
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
	}

	public void refresh(String id) {
	}

	/**
	 * True when the fragment consumed the back key.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public Object getElementProperty(String key) {
		return null;
	}

	public void setElementProperty(String key, String value) {
	}
}
