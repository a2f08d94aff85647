package com.ralrador.ralrador

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralrador.backend.Backend
import com.ralrador.ralrador.api.DM
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The start: runs the app as Android would. The backend stand-in comes up on the port of the
 * `server_url` setting, Robolectric boots the Application named in the manifest, and the manifest's
 * launcher activity opens, followed to whatever screen it hands over to. The screen's texts are
 * printed and the screen is saved as target/start.png.
 *
 * With `-Dstart.login=email:password` the account is made on the backend, the log-in screen is
 * filled in and submitted, and the app is opened again, now logged in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val serverUrl = app.getString(R.string.server_url)
        Backend.start(Uri.parse(serverUrl).port)
        var screen = launch()
        val login = System.getProperty("start.login")
        if (login != null && screen is LoginActivity) {
            // The limit of 2 keeps any colon in the password; a value with no colon throws when
            // destructured.
            val (email, password) = login.split(":", limit = 2)
            // The account is made directly on the backend so the log-in has one to find; the first
            // name is the part before '@'.
            post(serverUrl + "register", JSONObject().put("first_name", email.substringBefore('@')).put("email", email).put("password", password))
            screen.findViewById<EditText>(R.id.editTextEmail).setText(email)
            screen.findViewById<EditText>(R.id.editTextPassword).setText(password)
            screen.findViewById<View>(R.id.buttonLogin).performClick()
            // The log-in gets at most 20 s; if it never completes, the app is launched again
            // anyway, still logged out.
            val end = System.currentTimeMillis() + 20000
            while (!DM.isLoggedIn(app) && System.currentTimeMillis() < end) idle()
            // Relaunching from the launcher lets the start path see the stored log-in.
            screen = launch()
        }
        println("Screen: ${screen.javaClass.simpleName}")
        printTexts(screen.window.decorView)
        val root = screen.window.decorView.rootView
        // The size comes from the laid-out root; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
    }

    /** Opens the launcher activity and follows the screens it starts while it finishes itself. */
    internal fun launch(): Activity {
        // If the package has no launcher activity, the intent is null, the loop never runs and
        // activity!! throws.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            idle()
            // Only a finishing screen hands over; one that stays open, or that finishes without
            // starting anything, ends the chain.
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        return activity!!
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets network threads post their replies before the next idle.
        Thread.sleep(20)
    }

    internal fun printTexts(view: View) {
        // A hidden view and everything under it are skipped.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty EditText prints its hint instead.
            val text = view.text.ifEmpty { if (view is EditText) view.hint ?: "" else "" }
            if (text.isNotBlank()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun post(url: String, body: JSONObject) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading the reply completes the request; for a status of 400 or more it throws, which
        // stops the run.
        connection.inputStream.close()
    }
}
