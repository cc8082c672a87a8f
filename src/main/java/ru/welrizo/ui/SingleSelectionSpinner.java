/*
 * Spinner that keeps its full item list in a String array and shows it in a single-choice
 * AlertDialog instead of the normal popup. The internal adapter holds only the selected item, so
 * the collapsed control displays just that text. setItems must be called before performClick,
 * getSelectedString or setSelection, because they read items.
 */
package ru.welrizo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.List;

/**
 * Spinner control that lets the user pick a single item from a dialog list.
 */
public class SingleSelectionSpinner extends Spinner implements DialogInterface.OnClickListener {

	String[] items = null;
	String[] choices = null;

	int selectedIndex;

	/**
	 * The adapter's single entry is replaced on each selection change; setAdapter is blocked so
	 * that no other adapter can replace it.
	 */
	FontArrayAdapter adapter;

	//-------------------------------------------------------------
	// Constructors and simple accessors
	//-------------------------------------------------------------
	
	public SingleSelectionSpinner(Context context) {
		super(context);
		adapter = new FontArrayAdapter(context, android.R.layout.simple_spinner_item);
		super.setAdapter(adapter);
	}

	public SingleSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
        adapter = new FontArrayAdapter(context, android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
	}

	public String getSelectedText() {
		return getSelectedString();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Returns the index into items, because the adapter's own position is always 0.
	 */
	@Override
	public int getSelectedItemPosition() {
		return getSelectedIndex();
	}
	
	/**
	 * Returns null when no item is selected, for example after setItems with an empty list, which
	 * leaves the index at -1.
	 */
	public String getSelectedString() {
		String item = null;
		if ((selectedIndex >= 0) && (selectedIndex < items.length)) {
			item = items[selectedIndex];
		}
		return item;
	}
	
	//-------------------------------------------------------------
	// Visible implementation
	//-------------------------------------------------------------
	
	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Updates selected item and its position in the spinner
		this.selectedIndex = which;
		// which is the tapped row's index in items. For example, with items A and B, tapping B
		// sets the index to 1 and the adapter shows B. The listener gets a null view and id 1L,
		// because no row view exists.
		adapter.clear();
		adapter.add(getSelectedText());

		AdapterView.OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
		if (onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected(this, null, which, 1L);
		}
		dialog.dismiss();
	}

	/**
	 * Replaces the normal dropdown: the dialog pre-checks selectedIndex and reports taps to
	 * onClick above. Returning true marks the click as handled.
	 */
	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setSingleChoiceItems(items, selectedIndex, this);
		builder.show();
		return true;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException("setAdapter is not supported by SingleSelectionSpinner.");
	}

	public void setItems(List itemList) {
		// Copies the list into a new array; the String[] overload instead keeps the caller's
		// array.
		items = (String[]) itemList.toArray(new String[itemList.size()]);
		// The index is 0 for a non-empty list and -1 for an empty one, which also leaves the
		// adapter empty.
		selectedIndex = -1;
		if (items.length > 0) {
		    selectedIndex = 0;
		}
		adapter.clear();
		if (items.length > 0) {
            adapter.add(items[0]);
		}
	}

	public void setItems(String[] items) {
		this.items = items;
		selectedIndex = -1;
		if (this.items.length > 0) {
            selectedIndex = 0;
        }
        adapter.clear();
        if (this.items.length > 0) {
            adapter.add(this.items[0]);
        }
	}
	
	/**
	 * Selects the specified index in the list and updates the text in the control panel.
	 * 
	 * @param index index of the item to select
	 */
	@Override
	public void setSelection(int index) {
		// Any index on an empty list throws, because the valid range is 0 to items.length - 1.
		if ((index < 0) || (index >= items.length)) {
			throw new IllegalArgumentException("Selected index " + index + " is out of bounds.");
		} else {
			this.selectedIndex = index;
            adapter.clear();
            adapter.add(getSelectedText());
		}
	}	

}
