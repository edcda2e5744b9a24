/*
 * Shows a spinner of the languages from the options array and preselects the stored host language.
 * Each selection is written straight back to PreferenceHelper, so there is no confirm or cancel
 * step.
 */
package com.bririvan.android.imclient.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bririvan.android.imclient.R;
import com.bririvan.android.imclient.utility.PreferenceHelper;

import java.util.Arrays;
import java.util.List;

/**
 * DialogFragment to choose the host language from R.array.options_array; the choice is stored
 * at once.
 */
public class HostLanguageConfigDialog extends DialogFragment {

	static HostLanguageConfigDialog newInstance() {
		return new HostLanguageConfigDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.language_config, container, false);
		final List<String> languages = Arrays.asList(getResources().getStringArray(R.array.options_array));
		Spinner spinner = (Spinner) view.findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_textview, languages);
		spinner.setAdapter(adapter);
		// indexOf returns -1 when the stored language is not in the array, and the spinner then
		// keeps its first entry.
		int stored = languages.indexOf(PreferenceHelper.getInstance(getActivity()).getHostLanguage());
		if (stored != -1)
			spinner.setSelection(stored);
		// Spinners also report their initial selection, so opening the dialog can store the
		// preselected entry, or the first one, without a user choice.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				PreferenceHelper.getInstance(getActivity()).setHostLanguage(languages.get(pos));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		return view;
	}
}
