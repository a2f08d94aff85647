// Stand-in for the Google Places SDK's resource ids: those of the stand-in layout places_autocomplete_fragment.
package com.google.android.libraries.places;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int places_autocomplete_search_button =
                com.ralrador.ralrador.R.id.places_autocomplete_search_button;
        public static final int places_autocomplete_clear_button =
                com.ralrador.ralrador.R.id.places_autocomplete_clear_button;

        private id() {
        }
    }
}
