package ru.welrizo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * Spinner control that lets the user pick several items from a dialog list and shows the short
 * names of the chosen ones.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

	String[] items = null;
	String[] shortItems = null;
	boolean[] selection = null;

	/**
	 * Holds one entry, the short names of the chosen items.
	 */
	FontArrayAdapter adapter;

	public MultiSelectionSpinner(Context context) {
		super(context);
		adapter = new FontArrayAdapter(context, android.R.layout.simple_spinner_item);
		super.setAdapter(adapter);
	}

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new FontArrayAdapter(context, android.R.layout.simple_spinner_item);
		super.setAdapter(adapter);
	}

	public void setItems(String[] items, String[] shortItems) {
		this.items = items;
		this.shortItems = shortItems;
		// A new, all-false array, so setItems drops any earlier choice. shortItems must be at
		// least as long as items, since updateText reads it at the same positions.
		this.selection = new boolean[items.length];
		updateText();
	}

	public void setSelectionFlags(boolean[] flags) {
		// Copies only as far as the shorter array reaches; positions past the end of flags keep
		// their old value.
		for (int i = 0; i < selection.length && i < flags.length; i++) {
			selection[i] = flags[i];
		}
		updateText();
	}

	public boolean[] getSelectionFlags() {
		// A copy, so a caller can't change the choice without going through updateText.
		return selection.clone();
	}

	private void updateText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i]) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(shortItems[i]);
			}
		}
		// The adapter always holds exactly one entry; with nothing chosen it is the empty string.
		adapter.clear();
		adapter.add(text.toString());
	}

	/**
	 * Each tick in the dialog is a choice of its own: the text is updated and the listener told.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		selection[which] = isChecked;
		updateText();
		AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null) {
			// The position passed is the ticked item's index, the view is null and the id is
			// always 1.
			listener.onItemSelected(this, null, which, 1L);
		}
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// setItems must have run first. The dialog gets a copy of the flags, and onClick keeps
		// selection in step with each tick.
		builder.setMultiChoiceItems(items, selection.clone(), this);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
		return true;
	}
}
