package com.ralrador.ralrador

// Handle the data representation of a health item card
class HealthItem {
    /**
     * Every field defaults to an empty string, so the views never receive null.
     */
    var source = ""
    var url = ""
    var title = ""
    var description = ""
    var disease = ""
    var country = ""
    var date = ""
}
