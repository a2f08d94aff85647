/*
 * Extension functions used across the app for notifications, view animation and visibility, date
 * formatting, analytics and crash logging, remote config lookup, contact photos and bitmap
 * shaping. Most take a Context or a view as receiver. They reach app-wide services by casting
 * applicationContext to RalraDorApplication or by calling RalraDorApplication.getInstance, so they
 * rely on that application class. Several catch their own exceptions and log them, then return a
 * default or do nothing instead of failing. The px properties at the end turn dp values into whole
 * pixels, and applyShadow uses them for its height offset.
 */
package com.ralrador.ralrador.tools

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.ContactsContract
import android.provider.Settings
import android.text.Html
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.flaviofaria.kenburnsview.KenBurnsView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.ralrador.ralrador.R
import com.ralrador.ralrador.RalraDorApplication
import com.ralrador.ralrador.api.DM

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlin.properties.Delegates

import org.json.JSONArray
import org.json.JSONObject

/**
 * Posts a notification that opens the system location settings when tapped.
 */
fun Context.addBackgroundNotification() {
    // A fixed id means each call replaces the earlier notification instead of adding another one.
    val notificationId = 105

    val contentText = this.getString(R.string.background_location_notification)

    val notificationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_UPDATE_CURRENT
    // updates any existing intent for request code 0 rather than creating a second one.
    val notificationPendingIntent =
        PendingIntent.getActivity(
            applicationContext, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    // The channel "ralrador.sos.service" must already exist on API 26+ or the notification is
    // dropped.
    val builder = NotificationCompat.Builder(applicationContext, "ralrador.sos.service")
        .setSmallIcon(R.drawable.ic_ralrador_notification)
        .setContentTitle(this.getString(R.string.app_name))
        .setContentText(contentText)
        .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
        .setAutoCancel(true)
        .setContentIntent(notificationPendingIntent)

    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.notify(notificationId, builder.build())

}

/**
 * Fades the view between minAlpha and maxAlpha. With the defaults it flickers forever, each pass
 * lasting 50 ms, and REVERSE makes it run back instead of jumping.
 */
fun View.blink(
    times: Int = Animation.INFINITE,
    duration: Long = 50,
    offset: Long = 0,
    minAlpha: Float = 0.0f,
    maxAlpha: Float = 1.0f,
    repeatMode: Int = Animation.REVERSE
) {
    startAnimation(AlphaAnimation(minAlpha, maxAlpha).also {
        it.duration = duration
        it.startOffset = offset
        it.repeatMode = repeatMode
        // repeatCount counts the repeats after the first run, so times = 2 plays three passes.
        it.repeatCount = times
    })
}

/**
 * Makes the view visible first so the fade can be seen, and returns the animation so callers can
 * add a listener.
 */
fun View.fadeIn(millis: Int = 1000, stay: Boolean = true): Animation {
    visibility = View.VISIBLE
    val animation = AlphaAnimation(0f, 1f)
    // When stay is true, the view keeps full opacity after the animation ends instead of snapping
    // back.
    animation.fillAfter = stay
    animation.duration = millis.toLong()
    startAnimation(animation)
    return animation
}

fun TextView.html(html: String) {
    // The overload that takes a flag exists only from API 24, so older devices use the deprecated
    // one-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
    } else {
        @Suppress("DEPRECATION")
        text = Html.fromHtml(html)
    }
}

/**
 * Expects microsecond precision in UTC, e.g. "2023-01-05T14:30:00.123456Z". The fraction is cut to
 * milliseconds, as SimpleDateFormat reads it as a millisecond count. Input that fails to parse is
 * returned unchanged.
 */
fun String.formatIncidentsDate(): String {
    return try {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        // The regex keeps the first three fraction digits, so ".123456Z" becomes ".123Z". A
        // fraction of exactly three digits does not match and is left as it is.
        val date = formatter.parse(replace(Regex("(\\.\\d{3})\\d+"), "$1"))
        // Shown in the device's zone, e.g. "05/01/23 14:30" on a device at UTC.
        SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault()).format(date)
    } catch (e: Exception) {
        Log.e("Date", "Error parsing date $this", e)
        this
    }
}

/**
 * The three remote config getters pass through to the application object. The cast throws
 * ClassCastException if the application context is some other class.
 */
fun Context.getBooleanRemoteConfig(key: String, default: Boolean = false): Boolean {
    return (this.applicationContext as RalraDorApplication).getBooleanRemoteConfig(key, default)
}

fun Context.getStringRemoteConfig(key: String, default: String? = null): String? {
    return (this.applicationContext as RalraDorApplication).getStringRemoteConfig(key, default)
}

fun Context.getLongRemoteConfig(key: String): Long {
    return (this.applicationContext as RalraDorApplication).getLongRemoteConfig(key)
}

fun Context.getHasLocationBgPermission(): Boolean {
    // Before Android 10 there is no separate background location permission, so the check counts
    // as granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
}

/**
 * Feature flags read from remote config, with false passed as the default.
 */
fun Context.isAudioEnabled(): Boolean {
    return this.getBooleanRemoteConfig("audio")
}

fun Context.isVideoEnabled(): Boolean {
    return this.getBooleanRemoteConfig("video")
}

fun FirebaseAnalytics.logEvent(event: String) {
    this.logEvent(event, null)
}

/**
 * Opens the page in a Custom Tab whose toolbar uses the app colour.
 */
fun Context.openUrl(url: String) {
    val builder = CustomTabsIntent.Builder()
    builder.setToolbarColor(resources.getColor(R.color.ralrador))
    val customTabsIntent = builder.build()
    customTabsIntent.launchUrl(this, Uri.parse(url))
}

fun Context.logEvent(event: String, bundle: Bundle? = null) {
    val analytics: FirebaseAnalytics = RalraDorApplication.getInstance(this).analytics
    analytics.logEvent(event, bundle)
}

/**
 * A null throwable is ignored. Otherwise it goes to logcat and is recorded in Crashlytics as a
 * non-fatal.
 */
fun Context.logException(throwable: Throwable?) {
    if (throwable != null) {
        Log.e("Crashlytics", "log exception", throwable)
        val crashlytics: FirebaseCrashlytics = RalraDorApplication.getInstance(this).crashlytics
        crashlytics.recordException(throwable)
    }
}

/**
 * Adds the message to the Crashlytics log that is attached to later reports, and also writes it to
 * logcat.
 */
fun Context.logMessage(message: String) {
    Log.i("Crashlytics", "log $message")
    val crashlytics: FirebaseCrashlytics = RalraDorApplication.getInstance(this).crashlytics
    crashlytics.log(message)
}

// Schedules the app's launch activity to start again after the given delay
fun Context.restartApp(delay: Long) {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    // Request code -1 with FLAG_CANCEL_CURRENT replaces any restart intent still pending from an
    // earlier call.
    val pendingIntent = PendingIntent.getActivity(
        applicationContext, -1, launchIntent,
        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?
    alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent)
}

fun Context.showLongToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

fun Context.showLongToast(@StringRes text: Int) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

fun View.hideView() {
    visibility = View.GONE
}

fun View.showView() {
    visibility = View.VISIBLE
}

/**
 * Downloads the image at background_url and sets it on the view when it arrives. A failure is only
 * logged and leaves the current image in place.
 */
fun KenBurnsView.updateBackground() {
    Log.i("KenBurnsView", "Updating bg image")
    val target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
            Log.i("KenBurnsView", "KenBurns image loaded")
            this@updateBackground.setImageBitmap(bitmap)
        }

        override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
            Log.w("KenBurnsView", "Error loading bg image", e)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }
    // Picasso holds Targets weakly, so the view's tag keeps this one until the image arrives.
    tag = target
    // The timestamp query makes each URL different, so a cached copy from an earlier call is not
    // reused.
    Picasso.get().load(Uri.parse(context.getString(R.string.background_url) + "?" + System.currentTimeMillis())).into(target)
}

fun Context.vibrate(duration: Long) {
    // The "vibration" preference defaults to on; when it is off, nothing happens.
    if (!DM.getBooleanPref(this, "vibration", true)) return

    try {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Only API 26 and later vibrate; older devices do nothing. The amplitude is 200 on the 1
        // to 255 scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, 200))
        }
    } catch (e: Exception) {
        Log.e("Vibration", "Vibration error", e)
    }
}

/**
 * Builds a bitmap through BlurShadow.blur from the view's current size and sets it, tinted with
 * the shadow colour, as the view's background. Width and height are read directly, so the view
 * must already be laid out.
 */
fun ImageView.applyShadow(radiusInDp: Float) {
    var radiusOffset by Delegates.vetoable(0.5f) { _, _, newValue ->
        newValue > 0 || newValue <= 1
    }
    // radiusOffset is never reassigned and stays at 0.5, so the radius equals radiusInDp: an input
    // of 8 gives 8.
    val radius = radiusInDp * 2 * radiusOffset

    val bitmap = BlurShadow.blur(
        this,
        this.width,
        this.height - VERTICAL_OFFSET.px,
        radius
    )
    val filter = ColorMatrix(
        floatArrayOf(
            1f, 0f, 0f, 0f, -25f,
            0f, 1f, 0f, 0f, -25f,
            0f, 0f, 1f, 0f, -25f,
            0f, 0f, 0f, 1f, 0f
        )
    )
    filter.setSaturation(1.3f)
    val drawable = BitmapDrawable(this.resources, bitmap)
    // SRC_IN keeps the bitmap's alpha and replaces every colour with the shadow colour, so only
    // the bitmap's shape shows.
    drawable.colorFilter =
        PorterDuffColorFilter(
            this.context.resources.getColor(R.color.shadow),
            PorterDuff.Mode.SRC_IN
        )
    this.background = drawable
}


/**
 * Starts a shell "pm clear" command for this package without waiting for it to finish. If the
 * command cannot be started, the exception is only printed.
 */
fun Context.deleteAppData() {
    try {
        val packageName: String = this.applicationContext.packageName
        val runtime = Runtime.getRuntime()
        runtime.exec("pm clear $packageName")
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Shows the dialog unless its activity is finishing or its window token is already gone. In either
 * case it silently does nothing.
 */
fun Dialog.showAlive() {
    val context = context

    if (context is Activity && context.isFinishing) {
        return
    }

    try {
        show()
    } catch (e: WindowManager.BadTokenException) {
        // The owning activity is gone; nothing to show
    }
}

/**
 * Collects the array entries that are JSONObjects and skips nulls and other types. opt returns
 * null for any index out of range.
 */
fun JSONArray.toObjectList(): ArrayList<JSONObject> {
    val list = arrayListOf<JSONObject>()
    for (i in 0..this.length()) {
        val item = this.opt(i) as? JSONObject
        item?.let { list.add(it) }
    }
    return list
}

/**
 * A missing key or one holding JSON null gives null; a non-primitive makes asString throw.
 */
fun JsonObject.getStringOrNull(key: String): String? {
    return if (this.has(key) && !this[key].isJsonNull) {
        this[key].asString
    } else {
        null
    }
}

/**
 * Looks up a contact by phone number and returns that contact's photo. It returns the bundled
 * unknown image when there is no match, no photo or any error.
 */
fun Context.retrieveContactPhoto(number: String): Bitmap {
    var photo = BitmapFactory.decodeResource(this.resources, R.drawable.unknown)
    try {
        val contactUri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        val projection = arrayOf(
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup._ID
        )

        var contactId: String? = null
        // If several contacts match, the id from the last row wins.
        this.contentResolver.query(contactUri, projection, null, null, null)?.let { cursor ->
            while (cursor.moveToNext()) {
                contactId =
                    cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID))
            }
            cursor.close()
        }
        val inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
            this.contentResolver, ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId!!.toLong()
            )
        )

        if (inputStream != null) {
            photo = BitmapFactory.decodeStream(inputStream)
        }

        inputStream.close()
    } catch (e: Exception) {
        Log.w("Contacts", "Error retrieving user bitmap", e)
    }
    return photo
}

/**
 * Crops the bitmap to a circle on a new transparent ARGB_8888 bitmap of the same size.
 */
fun Context.getRoundedShape(bitmap: Bitmap): Bitmap {
    val targetBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(targetBitmap)
    val paint = Paint()
    val rect = Rect(0, 0, bitmap.width, bitmap.height)

    paint.isAntiAlias = true
    // Clears the canvas to fully transparent so pixels outside the circle stay see-through.
    canvas.drawARGB(0, 0, 0, 0)
    // Under SRC_IN only the circle's alpha matters, so this grey is fully replaced by the bitmap.
    paint.color = 0xff424242.toInt()
    canvas.drawCircle(
        (bitmap.width / 2).toFloat(),
        (bitmap.height / 2).toFloat(),
        (bitmap.width / 2 - bitmap.height / 20).toFloat(),
        paint
    )
    // Keep only the part of the bitmap that falls inside the circle
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, rect, rect, paint)
    return targetBitmap
}

/**
 * Vertical offset in dp, subtracted from the shadow height in applyShadow.
 */
private const val VERTICAL_OFFSET = 1.2f
/**
 * Multiplies by the system display density and truncates toward zero: 10 at density 2.75 gives
 * 27.5, so 27.
 */
val Int.px get() = (Resources.getSystem().displayMetrics.density * this).toInt()
val Float.px get() = (Resources.getSystem().displayMetrics.density * this).toInt()
