/*
 * Tests the emergency contacts screen reached from its settings entry. Adding a contact shows it
 * in the list and stores it on the backend, and a long press with confirmation removes it from
 * both. Invalid input is turned away with a dialog. add() fills the name and phone fields and
 * presses submit, the same path a user takes.
 */
package com.ralrador.ralrador

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.AccountKit.dialogText
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EmergencyContactActivityTest {
    private fun open(): EmergencyContactActivity {
        AccountKit.signIn()
        val settings = Robolectric.buildActivity(RalraDorPreferencesActivity::class.java).setup().get()
        settings.settingsFragment.findPreference<Preference>("emergency_contacts")!!.performClick()
        return Robolectric.buildActivity(EmergencyContactActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun EmergencyContactActivity.add(name: String, phone: String) {
        findViewById<EditText>(R.id.editTextName).setText(name)
        findViewById<EditText>(R.id.editTextPhone).setText(phone)
        findViewById<View>(R.id.btnSubmit).performClick()
    }

    @Test
    fun addsListsAndRemovesAContact() {
        val screen = open()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewContacts)
        // Waiting for the empty-list text first makes sure the initial load has finished before a
        // contact is added.
        await { screen.findViewById<View>(R.id.textViewNoContacts).visibility == View.VISIBLE }
        screen.add("Rita", "+351 912 000 111")
        await { list.childCount == 1 }
        val stored = AccountKit.call(Service.GET_CONTACTS, HttpMethodType.GET, mapOf()).first.getJSONArray("data")
        // The number was typed with spaces, and the backend holds it with the spaces removed.
        assertEquals("+351912000111", stored.getJSONObject(0).getString("contact_number"))
        // A long press on the row opens the delete confirmation, and its positive button confirms
        // it.
        list.getChildAt(0).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { list.adapter!!.itemCount == 0 }
        // The backend list is read again to show that the removal reached the server and not only
        // the adapter.
        assertEquals(0, AccountKit.call(Service.GET_CONTACTS, HttpMethodType.GET, mapOf()).first.getJSONArray("data").length())
    }

    @Test
    fun refusesAnEmptyNameAndANumberThatIsNone() {
        val screen = open()
        screen.add("", "+351912000111")
        // The refusals are asserted without await, directly after the submit click.
        assertEquals(app.getString(R.string.please_enter_first_name), dialogText())
        screen.add("Rita", "abc")
        // number_not_valid takes the rejected input as its format argument, so "abc" appears
        // inside the expected message.
        assertEquals(app.getString(R.string.number_not_valid, "abc"), dialogText())
    }
}
