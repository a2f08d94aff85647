// Stand-in for the Google Places autocomplete fragment: a search button, a text input and a clear button
// (layout places_autocomplete_fragment); selectPlace plays the user picking a suggestion.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.ralrador.ralrador.R;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private PlaceSelectionListener listener;
    private CharSequence text = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.places_autocomplete_fragment, container, false);
        EditText input = view.findViewById(R.id.places_autocomplete_search_input);
        input.setText(text);
        view.findViewById(R.id.places_autocomplete_clear_button).setOnClickListener(v -> setText(""));
        return view;
    }

    /** The stand-in hands on every place as given. */
    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> fields) {
        return this;
    }

    public AutocompleteSupportFragment setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    public AutocompleteSupportFragment setText(CharSequence text) {
        this.text = text;
        View view = getView();
        if (view != null) ((EditText) view.findViewById(R.id.places_autocomplete_search_input)).setText(text);
        return this;
    }

    /** Stand-in only: the user picks this place; its name goes into the input and the listener hears of it. */
    public void selectPlace(Place place) {
        setText(place.getName());
        if (listener != null) listener.onPlaceSelected(place);
    }
}
