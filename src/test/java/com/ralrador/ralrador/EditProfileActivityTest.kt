/*
 * Covers the profile editor: saving gender, home and a camera photo, listing emergency contacts
 * with photos from the device, logging out and deleting the account across the app session,
 * Facebook and Firebase, and two guards, the one-time contacts permission request and the required
 * home. Camera replies, place picks and dialog buttons are driven through Robolectric shadows and
 * the screen's own fragments. DeviceContacts answers the contacts queries the screen makes. After
 * the screen finishes, each backend effect is checked by calling the backend again.
 */
package com.ralrador.ralrador

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.preference.Preference
import com.facebook.AccessToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.google.firebase.auth.FirebaseAuth
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.AccountKit.dialogText
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.api.HttpMethodType
import com.ralrador.ralrador.api.Service
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {
    /**
     * intent is null for a plain launch; the logout test passes the intent started by the settings
     * entry so the screen receives its extras.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup().get()

    @Test
    fun savesGenderHomeAndATakenPhoto() {
        AccountKit.signIn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = open()
        screen.findViewById<View>(R.id.imageViewProfile).performClick()
        // With the camera permission granted, clicking the picture starts an activity for a
        // result; that intent is kept so that receiveResult can match the reply to its request
        // code.
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        // The camera reply carries the photo as a 64×48 bitmap in the "data" extra, the form in
        // which a thumbnail capture is returned.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        // The togOther toggle is what later shows up as the gender "others" in the saved user
        // data.
        screen.findViewById<View>(R.id.togOther).performClick()
        (screen.supportFragmentManager.findFragmentByTag("places") as AutocompleteSupportFragment)
            .selectPlace(Place("p2", "Porto", null, null))
        screen.findViewById<View>(R.id.imageButtonSave).performClick()
        // Waiting for isFinishing lets the save complete before the next started activity and the
        // saved fields are checked.
        await { screen.isFinishing }
        assertEquals(MainActivity::class.java.name, AccountKit.nextStarted())
        val user = DM.getUserData(app)
        assertEquals(listOf("others", "Porto"), listOf(user.getString("gender"), user.getString("location")))
        assertTrue(user.getString("3x_profile_pic").isNotEmpty())
    }

    @Test
    fun listsTheContactsWithTheirDevicePhotos() {
        AccountKit.signIn()
        // The contact is added on the backend first, so the list the screen loads holds exactly
        // one row.
        AccountKit.call(Service.ADD_CONTACT, HttpMethodType.POST, mapOf("contact_name" to "Rita", "contact_number" to "+351912000111"))
        // DeviceContacts is registered under the contacts authority, so every lookup the screen
        // makes for the contact's number is answered from it.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val list = open().findViewById<LinearLayout>(R.id.emergencyContactsList)
        await { list.childCount == 1 }
        val photo = list.getChildAt(0).findViewById<ImageView>(R.id.emergencyContactImage).drawable as BitmapDrawable
        // A width of 7 shows that the image came from the 7×7 photo of DeviceContacts and not from
        // a default picture.
        assertEquals(7, photo.bitmap.width)
        list.getChildAt(0).performClick()
        assertEquals(EmergencyContactActivity::class.java.name, AccountKit.nextStarted())
    }

    @Test
    fun logsOutEverywhereFromTheSettingsEntry() {
        // The signed-in user data is kept so it can be written back after the logout.
        val user = AccountKit.signIn()
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "42"))
        FirebaseAuth.getInstance().signInAnonymously()
        val settings = Robolectric.buildActivity(RalraDorPreferencesActivity::class.java).setup().get()
        settings.settingsFragment.findPreference<Preference>("logout")!!.performClick()
        // Building EditProfileActivity from the intent started by the logout entry is what runs
        // the logout here; nothing else is clicked.
        val screen = open(shadowOf(app).nextStartedActivity)
        await { screen.isFinishing }
        assertEquals(LoginActivity::class.java.name, AccountKit.nextStarted())
        assertFalse(DM.isLoggedIn(app))
        assertNull(AccessToken.getCurrentAccessToken())
        assertNull(FirebaseAuth.getInstance().currentUser)
        DM.saveUserData(user, app) // the old session no longer opens anything on the backend
        assertEquals(401, AccountKit.call(Service.PROFILE, HttpMethodType.GET, mapOf()).second)
    }

    @Test
    fun asksForTheContactsOnceWhenRefused() {
        AccountKit.signIn()
        val screen = Robolectric.buildActivity(EditProfileActivity::class.java).setup()
        // The permission the screen requests during setup is captured, and is then refused.
        val asked = shadowOf(screen.get()).lastRequestedPermission
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Pausing and resuming would bring any request made on resume again; assertSame shows the
        // last request is still the refused one, so it was not repeated.
        screen.pause().resume()
        assertSame(asked, shadowOf(screen.get()).lastRequestedPermission)
    }

    @Test
    fun deletesTheAccount() {
        val email = AccountKit.signIn().getString("email")
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", "42"))
        FirebaseAuth.getInstance().signInAnonymously()
        val screen = open()
        screen.findViewById<View>(R.id.buttonDeleteAccount).performClick()
        // The delete button asks for confirmation, and the positive button of the latest alert
        // dialog gives it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { screen.isFinishing }
        // Started intents that have no component are skipped. If none has one, the sequence ends
        // at null and first throws.
        val next = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component != null }
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) // Back leads to no screen of the account
        assertFalse(DM.isLoggedIn(app))
        assertNull(AccessToken.getCurrentAccessToken())
        assertNull(FirebaseAuth.getInstance().currentUser)
        val login = AccountKit.call(Service.LOGIN, HttpMethodType.POST, mapOf("email" to email, "password" to "secret1"))
        // A 422 answer to this login, rather than 200, is what shows the account was removed on
        // the backend.
        assertEquals(422, login.second)
    }

    @Test
    fun savesNothingWithoutAHome() {
        AccountKit.signIn()
        // No place has been picked, so the save stops at the select-address dialog.
        open().findViewById<View>(R.id.imageButtonSave).performClick()
        assertEquals(app.getString(R.string.select_address), dialogText())
    }

    /** The device's contacts: whatever number is looked up, one person with a 7×7 photo. */
    class DeviceContacts : ContentProvider() {
        /**
         * Only the last path segment is checked: a photo directory URI gets one row holding a 7×7
         * PNG, and any other query gets one row whose _ID is "7", whatever projection, selection
         * or number is asked for.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            if (uri.lastPathSegment == ContactsContract.Contacts.Photo.CONTENT_DIRECTORY) {
                // The bitmap is PNG-encoded because the photo column holds image bytes; a quality
                // of 100 has no effect on PNG.
                val png = ByteArrayOutputStream().also { Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                MatrixCursor(arrayOf(ContactsContract.Contacts.Photo.PHOTO)).apply { addRow(arrayOf(png.toByteArray())) }
            } else {
                MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID)).apply { addRow(arrayOf("7")) }
            }

        /**
         * onCreate returns true so the provider counts as loaded, while the write methods change
         * nothing and report zero rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
