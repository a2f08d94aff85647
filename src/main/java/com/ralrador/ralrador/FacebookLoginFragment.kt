/*
 * Wraps the Facebook login button and, once a session exists, fetches the user's basic profile
 * through the Graph API. A stored access token at view creation fetches the profile at once;
 * otherwise a successful button login does it. The fetched JSON is kept in userData and handed to
 * the single callback registered through onLoggedIn. Because both arrival paths go through
 * nowLoggedIn, the callback fires whether it is registered before or after the data comes in. The
 * token and profile trackers only log changes and are stopped in onDestroy.
 */
package com.ralrador.ralrador

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginResult
import com.ralrador.ralrador.databinding.FragmentFacebookLoginBinding
import org.json.JSONObject

class FacebookLoginFragment : Fragment() {
    companion object {
    }

    private var userData: JSONObject? = null
    /**
     * Holds one listener; a later onLoggedIn call replaces the earlier one.
     */
    private var onLoggedInCallback: ((JSONObject) -> Unit)? = null
    private lateinit var binding: FragmentFacebookLoginBinding
    private val callbackManager = CallbackManager.Factory.create()

    private val accessTokenTracker: AccessTokenTracker = object : AccessTokenTracker() {
        override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
            if (currentAccessToken != null) {
                Log.i("FB", "has AccessToken now")
            } else {
                Log.i("FB", "lost AccessToken now")
            }
        }
    }

    private val profileTracker: ProfileTracker = object : ProfileTracker() {
        override fun onCurrentProfileChanged(oldProfile: Profile?, currentProfile: Profile?) {
            if (currentProfile != null) {
                Log.i("FB", "has Profile now")
            } else {
                Log.i("FB", "lost Profile now")
            }
        }
    }

    /**
     * The fields string asks for id, names, a large picture and email. The email is only returned
     * if the "email" permission was granted at login.
     */
    private fun getUserData(token: AccessToken) {
        val params = Bundle()
        params.putString("fields", "id, first_name, last_name, picture.type(large), email")

        GraphRequest
            .newMeRequest(token) { data, response ->
                // A failed request (no data) is logged with its response, which carries the error.
                if (data == null) {
                    Log.e("Facebook", "profile request failed: $response")
                    // On failure userData keeps its earlier value and no callback fires.
                    return@newMeRequest
                }
                Log.i("Facebook", "got data")
                userData = data
                nowLoggedIn()
            }
            .run {
                parameters = params
                executeAsync()
            }
    }

    private fun nowLoggedIn() {
        // Needs both data and a listener; whichever arrives second triggers the call.
        val data = userData ?: return
        onLoggedInCallback?.invoke(data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The login result must be forwarded here, or the callback registered on fbButton never
        // receives it.
        callbackManager.onActivityResult(requestCode,resultCode,data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_facebook_login, container, false)
        binding = FragmentFacebookLoginBinding.bind(view)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        profileTracker.stopTracking()
        accessTokenTracker.stopTracking()
    }

    fun onLoggedIn(result : (JSONObject) -> Unit) {
        onLoggedInCallback = result
        // Fires immediately if the profile was fetched before registration.
        nowLoggedIn()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This has to run after onCreateView, which assigns the lateinit binding.
        binding.fbButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                Log.i("FB", "canceled")
            }

            override fun onError(error: FacebookException) {
                Log.e("FB", "error", error)
            }

            override fun onSuccess(result: LoginResult) {
                Log.i("FB", "logged in")
                getUserData(result.accessToken)
            }
        })

        binding.fbButton.setPermissions("email")

        // Inside with, this is the current token. If it exists, the profile is fetched again
        // without showing the login flow.
        with(AccessToken.getCurrentAccessToken()) {
            if (this != null) {
                Log.i("FB", "has AccessToken")
                getUserData(this)
            }
        }

        // The current profile is only logged and is not used for userData.
        if (Profile.getCurrentProfile() != null) {
            Log.i("FB", "has Profile")
        }
    }
}
