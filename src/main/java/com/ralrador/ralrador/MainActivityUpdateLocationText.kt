package com.ralrador.ralrador

/**
 * A null or blank words value leaves just the location text, with no trailing separator line.
 */
internal fun MainActivity.updateLocationTextWithWords(words: String?, locationText: String?) {
    // Append the words address below the location when one is present
    if (words == null || words.isBlank()) {
        binding.textViewLocation.text = locationText
        return
    }

    // The words address goes on its own line with a triple slash prefix.
    binding.textViewLocation.text = "$locationText\n///$words"
}
