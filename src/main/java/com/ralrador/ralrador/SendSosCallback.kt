package com.ralrador.ralrador

import android.util.Log
import android.view.View
import android.widget.Toast
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.tools.AnimationHelper
import org.json.JSONObject

/**
 * Callback for the server response of [MainActivity.sendSOS]. The else branch handles both
 * error responses and exceptions.
 * @param progressOverlay The progress overlay
 * @param activity The [MainActivity]
 * @param success The boolean callback for sendSOS()
 */
internal class SendSosCallback(private val progressOverlay: View?, private val activity: MainActivity, private val success: (Boolean) -> Unit) : (JSONObject, Int, Exception?) -> Unit {
    /**
     * Called on both success and failure, so the progress overlay is hidden before either branch
     * runs.
     */
    override fun invoke(json: JSONObject, statusCode: Int, err: Exception?) {
        //hide the progress overlay
        progressOverlay?.let { AnimationHelper.animateView(it, View.GONE, 0f, 500) }

        // Only a 200 with no exception counts as success; any other status or an exception goes to
        // the else branch.
        if (err == null && statusCode == 200) {
            val alertCode: String = json.optString("alert_code", "")
            val doCall: Boolean = json.optBoolean("call", false)

            // An empty or missing alert_code skips saving and the alert service, but the device is
            // still told success and success(true) still fires.
            if (alertCode.isNotEmpty()) {
                Log.i("MainActivity", "New alert code: $alertCode")
                DM.saveAlertCode(activity, alertCode)
                activity.startSOSAlertService(alertCode, doCall)
            }
            //signal success on the device, then reset it after a second
            activity.device.writeSuccess(SosSuccessCallback(activity))
            activity.handler.postDelayed({ activity.device.writeReset(SosSuccessNoOp) }, 1000)

            success(true)
        } else {
            // optString gives an empty string when "message" is missing, so no toast is shown
            // then.
            val error: String = json.optString("message")
            if (error.isNotEmpty()) Toast.makeText(activity, error, Toast.LENGTH_LONG).show()

            //signal the error on the device, then reset it after a second
            activity.device.writeError(SosErrorCallback(activity))
            // The reset is posted 1000 ms later so the error signal stays on the device for about
            // a second.
            activity.handler.postDelayed({ activity.device.writeReset(SosErrorNoOp) }, 1000)

            success(false)
        }
    }
}
