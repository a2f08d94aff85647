/*
 * Tests the profile screen that an account fills in on first run. It takes a camera photo, a
 * gender toggle and a home picked from the places autocomplete fragment found by its "places" tag.
 * A full submission closes the screen, opens the intro and stores gender, location and a picture
 * address ending in the user's id. Missing fields are asked for, gender first and then home.
 */
package com.ralrador.ralrador

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteSupportFragment
import com.ralrador.ralrador.AccountKit.app
import com.ralrador.ralrador.AccountKit.await
import com.ralrador.ralrador.AccountKit.dialogText
import com.ralrador.ralrador.api.DM
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    private fun open(): ProfileActivity {
        AccountKit.signIn()
        return Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
    }

    @Test
    fun savesGenderHomeAndPhotoThenShowsTheIntro() {
        val screen = open()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.findViewById<View>(R.id.imageViewProfile).performClick()
        // The camera is answered through the activity's result path, with a 64 by 48 bitmap under
        // the data extra.
        val camera = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)))
        screen.findViewById<View>(R.id.togMale).performClick()
        (screen.supportFragmentManager.findFragmentByTag("places") as AutocompleteSupportFragment)
            .selectPlace(Place("p1", "Lisbon", "Lisbon, Portugal", null))
        screen.findViewById<View>(R.id.btnSubmit).performClick()
        await { screen.isFinishing }
        assertEquals(IntroActivity::class.java.name, AccountKit.nextStarted())
        val user = DM.getUserData(app)
        assertEquals(listOf("male", "Lisbon"), listOf(user.getString("gender"), user.getString("location")))
        // The picture address must end in user/picture/ followed by the user id, e.g.
        // user/picture/42 for id 42.
        assertTrue(user.getString("3x_profile_pic").endsWith("user/picture/" + user.getInt("user_id")))
    }

    @Test
    fun asksForTheGenderThenForAHome() {
        // A new account as a server may answer it: no gender or home yet, as JSON nulls
        DM.saveUserData(AccountKit.signIn().put("gender", JSONObject.NULL).put("location", JSONObject.NULL), app)
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val submit = screen.findViewById<View>(R.id.btnSubmit)
        // A first submit with nothing chosen asks for the gender. Once a gender is set, the next
        // submit asks for the home instead.
        submit.performClick()
        assertEquals(app.getString(R.string.select_gender), dialogText())
        screen.findViewById<View>(R.id.togFemale).performClick()
        submit.performClick()
        assertEquals(app.getString(R.string.select_address), dialogText())
    }
}
