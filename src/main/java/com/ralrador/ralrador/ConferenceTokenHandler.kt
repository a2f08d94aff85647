/*
 * Routes a conference token: the "video" type joins the room through the video controller, and any
 * other type connects to a conference.
 */
package com.ralrador.ralrador

class ConferenceTokenHandler(val type: String, private val activity : MainActivity, private val room : String) : (String) -> Unit{
    override fun invoke(jwt: String) {
        if (type == "video") {
            activity.videoController.connectToRoom(room, jwt)
        } else {
            activity.connectToConference(jwt)
        }
    }
}
