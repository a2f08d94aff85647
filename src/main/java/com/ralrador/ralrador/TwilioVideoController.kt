/*
 * Runs a single video call on an Activity's screen with the Twilio Video SDK. It creates the local
 * microphone and camera tracks, connects to a room with them, and shows video in one full-size
 * main VideoView plus a row of small VideoViews inside remote_views. connectToRoom prepares local
 * media and starts the connect; the SDK then calls the Room.Listener methods here, and onConnected
 * and onParticipantConnected register this object on each remote participant so their track
 * callbacks reach onVideoTrackSubscribed and onVideoTrackUnsubscribed. Each view is tagged "local"
 * or with a participant sid, and remoteVideoTracks maps sids back to tracks so views can swap
 * tracks. onDisconnected clears the views, the map and the room, while destroy releases what
 * remains and unregisters the preference listener added in init.
 */
package com.ralrador.ralrador

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaPlayer
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.children

import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalParticipant
import com.twilio.video.LocalTrackPublicationOptions
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteDataTrack
import com.twilio.video.RemoteDataTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TrackPriority
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoScaleType
import com.twilio.video.VideoTrack
import com.twilio.video.VideoView
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.tools.fadeIn
import com.ralrador.ralrador.tools.px
import com.ralrador.ralrador.tools.logEvent
import com.ralrador.ralrador.tools.logException
import com.ralrador.ralrador.tools.logMessage
import com.ralrador.ralrador.tools.showLongToast

import tvi.webrtc.Camera1Enumerator
import tvi.webrtc.voiceengine.WebRtcAudioUtils

/**
 * Acts as listener for the room, for every remote participant, for the camera capturer and for
 * shared preference changes, so all SDK callbacks arrive in this one object; the Activity must
 * already contain every view looked up in the property initializers below.
 */
class TwilioVideoController(private val activity: Activity): RemoteParticipant.Listener, CameraCapturer.Listener,
    Room.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lets the owner react to the call state; each method is called last in the matching Room
     * callback, after the controller has updated its own fields and views.
     */
    interface TwilioVideoListener {
        fun onConnected()
        fun onDisconnected()
    }

    companion object

    /**
     * Set from the return value of Video.connect, so it is non-null while connecting as well as
     * while connected; onConnectFailure and onDisconnected set it back to null, which
     * toggleLocalVideo reads as the cue to reconnect.
     */
    var room: Room? = null
        private set
    /**
     * Null before the first setup, after toggleLocalVideo turns video off, after removeCameraTrack
     * runs on disconnect, and after destroy.
     */
    var cameraVideoTrack: LocalVideoTrack? = null
        private set
    /**
     * Set to true by toggleLocalVideo when video is turned off and to false when it is turned back
     * on.
     */
    private var isVideoMuted: Boolean = false

    /**
     * Together with twilioToken, kept from the last connectToRoom call so that toggleLocalVideo
     * can rejoin with the same name and token once room is null.
     */
    private var roomName: String? = null
    private var twilioToken: String? = null

    private var cameraManager: CameraManager
    /**
     * Created once, in setupLocalVideoTrack, for the camera chosen by frontCamera, and reused by
     * every later camera track; toggleCamera switches its camera instead of replacing it.
     */
    private var cameraCapturer: CameraCapturer? = null
    private var localParticipant: LocalParticipant? = null
    private var localAudioTrack: LocalAudioTrack? = null
    private var localParticipantSid: String? = null

    private var listener: TwilioVideoListener? = null

    /**
     * Chooses whether the front-facing or the back-facing camera id is looked up; only
     * toggleCamera flips it.
     */
    private var frontCamera: Boolean = true

    /**
     * The one MediaPlayer used for the connect and disconnect sounds; each play releases the
     * previous player before creating the next.
     */
    private var ringTone: MediaPlayer? = null

    /**
     * Maps a remote participant's sid to its subscribed video track. The swap click handler and
     * onVideoTrackUnsubscribed look up a view's tag here, and a tag that is not a key, such as
     * "local", falls back to cameraVideoTrack.
     */
    private val remoteVideoTracks = HashMap<String, RemoteVideoTrack>()

    /**
     * These initializers call findViewById while the object is constructed, so the Activity's
     * content view must be set first; the main view's tag names the owner of the track it
     * currently shows.
     */
    private val mainCameraView = activity.findViewById<VideoView>(R.id.texture_view)
    private val sideButtons = activity.findViewById<View>(R.id.sideButtons)
    private val videoStatus = activity.findViewById<TextView>(R.id.videoStatus)
    private val videoToggleAudio = activity.findViewById<ImageView>(R.id.imageButtonSpeaker)
    private val videoToggleMap = activity.findViewById<ImageView>(R.id.imageButtonMap)
    private val videoToggleCamera = activity.findViewById<ImageView>(R.id.imageButtonCameraSide)
    private val videoToggleVideo = activity.findViewById<ImageView>(R.id.imageButtonVideoSide)
    /**
     * Holds the small VideoViews, each tagged "local" or with a sid; createSmallCameraView reuses
     * an existing view with the same tag, so each tag occurs at most once.
     */
    private val remoteViews = activity.findViewById<ViewGroup>(R.id.remote_views)

    /**
     * Set by removeCameraTrack when the camera track is dropped on disconnect and cleared again by
     * setupLocalVideoTrack.
     */
    private var restoreLocalVideoCameraTrack = false

    init {
        cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // Enables the WebRTC software echo canceler, noise suppressor and gain control here in
        // init, before setupLocalMedia can create any audio track.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true)
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true)
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true)

        // This registration is paired with the unregister call in destroy.
        val sharedPreferences = DM.getSharedPreferences(activity)
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Builds an untagged small view with a fixed size and the tap-to-swap behavior; callers must
     * set its tag and add it to remoteViews.
     */
    private fun createNewSmallCameraView(): VideoView {
        val smallCameraView = VideoView(activity)
        // Tapping a small view swaps its track with the one shown in the main view
        smallCameraView.setOnClickListener {
            // The swap only happens while a room exists and its remote participant list is not
            // empty, so tapping while alone in the room does nothing.
            if (room != null && room?.remoteParticipants?.isEmpty() != true) {
                // Both tags are read before either view is retagged, so the second step below
                // still finds the small view's original track.
                val smallViewTag = smallCameraView.tag
                val mainViewTag =  mainCameraView.tag
                // Example: main tagged "sidA", tapped small view tagged "local": the sidA track
                // moves into the small view, which becomes "sidA"; then "local" is not a map key,
                // so the camera track is used and moves into the main view, which becomes "local".
                if (mainViewTag != null) {
                    var videoTrack: VideoTrack? = remoteVideoTracks[mainViewTag]
                    if (videoTrack == null) {
                        videoTrack = cameraVideoTrack
                    }
                    if (videoTrack != null) {
                        videoTrack.removeSink(mainCameraView)
                        videoTrack.addSink(smallCameraView)
                        smallCameraView.tag = mainViewTag
                    }
                }
                // Second step: the small view's original track moves into the main view, and the
                // main view takes the small view's old tag.
                var videoTrack: VideoTrack? = remoteVideoTracks[smallViewTag]
                if (videoTrack == null) {
                    videoTrack = cameraVideoTrack
                }
                if (videoTrack != null) {
                    videoTrack.removeSink(smallCameraView)
                    videoTrack.addSink(mainCameraView)
                    mainCameraView.tag = smallViewTag
                }
            }
        }
        // Places this view's surface on top, so the small views stay visible where they overlap
        // the main view's video.
        smallCameraView.applyZOrder(true)
        smallCameraView.videoScaleType = VideoScaleType.ASPECT_BALANCED
        // Fixed size of 100 by 160 dp, converted with px.
        smallCameraView.layoutParams = LinearLayout.LayoutParams(100.px, 160.px)
        return smallCameraView
    }

    /**
     * Get-or-create by tag: returns the view in remoteViews with this tag, otherwise makes a new
     * one, tags it and appends it, so two calls with the same key give one view.
     */
    private fun createSmallCameraView(key: String): VideoView {
        var smallCameraView = remoteViews.findViewWithTag<VideoView>(key)
        if (smallCameraView == null) {
            smallCameraView = createNewSmallCameraView()
            smallCameraView.tag = key
            remoteViews.addView(smallCameraView)
        }
        return smallCameraView
    }

    /**
     * Returns the first back-facing id from the Camera1 enumerator; only when there is none does
     * it scan the Camera2 ids by LENS_FACING. A null result makes connectToRoom return without
     * connecting and leaves setupLocalVideoTrack without a capturer.
     */
    private fun getBackCameraId(): String? {
        for(id in Camera1Enumerator().deviceNames) {
            if (Camera1Enumerator().isBackFacing(id)) {
                return id
            }
        }
        for (cameraId in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (facing != null && facing == CameraMetadata.LENS_FACING_BACK) {
                return cameraId
            }
        }
        return null
    }

    /**
     * Returns the first small view in layout order whose tag is not "local", or null; the cast
     * holds because children are only added through createSmallCameraView.
     */
    private fun getFirstRemoteSmallCameraView(): VideoView? {
        for (child in remoteViews.children) {
            if (child.tag != "local") {
                return child as VideoView
            }
        }
        return null
    }

    /**
     * Same two-stage search as getBackCameraId, but for a front-facing lens; used while
     * frontCamera is true.
     */
    private fun getFrontFacingCameraId(): String? {
        for(id in Camera1Enumerator().deviceNames) {
            if (Camera1Enumerator().isFrontFacing(id)) {
                return id
            }
        }
        for (cameraId in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (facing != null && facing == CameraMetadata.LENS_FACING_FRONT) {
                return cameraId
            }
        }
        return null
    }


    /**
     * Returns null when no small view carries this tag; unlike createSmallCameraView it never
     * creates one.
     */
    private fun getSmallCameraView(key: String): VideoView? {
        return remoteViews.findViewWithTag(key)
    }

    /**
     * Called from onConnected after room has been set; it only records the local participant.
     */
    private fun initializeRoom() {
        if (room != null) {
            // The local tracks were published with the connect options, so they are not published again.
            setupLocalParticipant(room!!)
        }
    }

    private fun playConnected() {
        // The previous sound is stopped and its player released before the player is replaced.
        ringTone?.release()
        // MediaPlayer.create returns null when the resource cannot be prepared, which is why start
        // is called through a safe call.
        ringTone = MediaPlayer.create(activity, R.raw.video_connected)
        ringTone?.start()
    }

    private fun playDisconnected() {
        ringTone?.release()
        ringTone = MediaPlayer.create(activity, R.raw.video_disconnected)
        ringTone?.start()
    }

    /**
     * Publishes the camera track with LOW priority and the microphone track, each only when both
     * it and localParticipant exist.
     */
    private fun publishLocalTracks() {
        // Publish local camera track
        if (localParticipant != null && cameraVideoTrack != null) {
            Log.d("TwilioVideoController", "Camera track: $cameraVideoTrack")
            publishVideoTrack(cameraVideoTrack!!, TrackPriority.LOW)
        }

        // Publish local microphone track
        if (localParticipant != null && localAudioTrack != null) {
            localParticipant?.publishTrack(localAudioTrack!!)
        }
    }

    /**
     * Wraps the priority in publication options; does nothing while localParticipant is null.
     */
    private fun publishVideoTrack(track: LocalVideoTrack, priority: TrackPriority) {
        val options = LocalTrackPublicationOptions(priority)
        localParticipant?.publishTrack(track, options)
    }

    /**
     * Used on disconnect: unpublishes and releases the camera track and leaves the views alone,
     * because onDisconnected releases and removes all small views right afterwards.
     */
    private fun removeCameraTrack() {
        if (cameraVideoTrack != null) {
            localParticipant?.unpublishTrack(cameraVideoTrack!!)
            cameraVideoTrack!!.release()
            restoreLocalVideoCameraTrack = true
            cameraVideoTrack = null
        }
    }

    /**
     * Turns local video off. The camera is detached from every view that shows it before that view
     * is hidden or released, and the track is unpublished before it is released. If the camera was
     * in the main view, that view is hidden.
     */
    private fun removeLocalVideoTrack() {
        if (cameraVideoTrack?.sinks?.contains(mainCameraView) == true) {
            cameraVideoTrack?.removeSink(mainCameraView)
            mainCameraView.visibility = View.GONE
        }

        // Remove the local video view from the UI
        val localVideoView = remoteViews.findViewWithTag<VideoView>("local")
        if (localVideoView != null) {
            cameraVideoTrack?.removeSink(localVideoView)
            remoteViews.removeView(localVideoView)
            localVideoView.release()
        }

        // Unpublish the local video track
        if (localParticipant != null && cameraVideoTrack != null && localParticipant != null) {
            localParticipant?.unpublishTrack(cameraVideoTrack!!)
        }

        // Release the local video track
        cameraVideoTrack?.release()
        cameraVideoTrack = null
    }

    /**
     * Creates each local track only when it is missing, so a later connectToRoom reuses the
     * microphone track kept across rooms. A new track is published at once only when a room and a
     * local participant already exist; otherwise connectToRoom passes it in the connect options.
     */
    private fun setupLocalMedia() {
        // Share your microphone
        if (localAudioTrack == null) {
            localAudioTrack = LocalAudioTrack.create(activity, true, "microphone")
            if (room != null && localParticipant != null && localAudioTrack != null) {
                localParticipant?.publishTrack(localAudioTrack!!)
            }
        }

        // Share your camera
        if (cameraVideoTrack == null) {
            setupLocalVideoTrack()
            if (room != null && localParticipant != null && cameraVideoTrack != null) {
                publishVideoTrack(cameraVideoTrack!!, TrackPriority.LOW)
            }
        }
    }

    private fun setupLocalParticipant(room: Room) {
        localParticipant = room.localParticipant
        localParticipantSid = localParticipant?.sid
    }

    /**
     * Creates the capturer on first use, then creates the camera track, releasing any earlier one.
     * On success it replaces the "local" small view with a fresh one that shows the new track: the
     * old view is detached, removed and released first, so only one "local" view exists. On
     * failure it shows a toast. It always clears restoreLocalVideoCameraTrack.
     */
    private fun setupLocalVideoTrack() {
        // Share your camera
        if (cameraCapturer == null) {
            val cameraId = if (frontCamera) getFrontFacingCameraId() else getBackCameraId()
            cameraCapturer = if (cameraId !== null) CameraCapturer(activity, cameraId, this) else null
        }
        if (cameraCapturer != null) {
            if (cameraVideoTrack != null) {
                cameraVideoTrack?.release()
            }
            cameraVideoTrack = LocalVideoTrack.create(activity, true, cameraCapturer!!, "camera")
        }
        if (cameraVideoTrack == null) {
            Toast.makeText(activity, "Error setting camera video track", Toast.LENGTH_SHORT).show()
        } else {
            var smallCameraView = getSmallCameraView("local")
            if (smallCameraView != null) {
                cameraVideoTrack?.removeSink(smallCameraView)
                remoteViews.removeView(smallCameraView)
                smallCameraView.release()
            }
            smallCameraView = createSmallCameraView("local")
            cameraVideoTrack?.addSink(smallCameraView)
        }
        restoreLocalVideoCameraTrack = false
    }

    /**
     * Stores the name and token for later reconnects. Then, only when a camera of the chosen
     * facing exists, it prepares local media and connects with those tracks in the options, so
     * they are published as part of joining. Without such a camera it returns silently and room
     * stays unchanged.
     */
    fun connectToRoom(roomName: String, accessToken: String) {
        this.twilioToken = accessToken
        this.roomName = roomName

        val cameraId = if (frontCamera) getFrontFacingCameraId() else getBackCameraId()
        if (cameraId === null) {
            return
        } else {
            setupLocalMedia()

            val connectOptionsBuilder = ConnectOptions.Builder(accessToken)
                .roomName(roomName)
                .audioTracks(listOfNotNull(localAudioTrack))
                .videoTracks(listOfNotNull(cameraVideoTrack))
            room = Video.connect(activity, connectOptionsBuilder.build(), this)
        }
    }

    /**
     * Final teardown. It also releases mainCameraView, which no other method sets up again, and
     * unregisters the listener added in init.
     */
    fun destroy() {
        room?.disconnect()
        // The local tracks are released here, since without a room no disconnect releases them and
        // the microphone track is kept across rooms.
        cameraVideoTrack?.release()
        cameraVideoTrack = null
        localAudioTrack?.release()
        localAudioTrack = null
        mainCameraView.release()
        DM.getSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Only asks the SDK to disconnect; the views and fields are cleaned up in onDisconnected once
     * the SDK reports it.
     */
    fun disconnect() {
        room?.disconnect()
    }

    /**
     * Alone in a connected room, only the row of small views is toggled, because the main view is
     * hidden then. Otherwise the main view and the row follow the main view's state: VISIBLE turns
     * both GONE, and GONE turns both VISIBLE.
     */
    fun hideShowCameras() {
        val isAlone = room != null && room?.remoteParticipants != null && room?.remoteParticipants?.isEmpty() == true
        if (!isAlone) {
            val isFullScreen = mainCameraView.visibility == View.VISIBLE
            mainCameraView.visibility = if (isFullScreen) View.GONE else View.VISIBLE
            remoteViews.visibility = if (isFullScreen) View.GONE else View.VISIBLE
        } else {
            remoteViews.visibility = if (remoteViews.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    fun isConnected(): Boolean {
        return room?.state == Room.State.CONNECTED
    }

    /**
     * Simply the negation of isConnected, so it is also true while connecting, while reconnecting
     * and when there is no room.
     */
    fun isDisconnected(): Boolean {
        return !(room?.state == Room.State.CONNECTED)
    }



    /**
     * This callback, onError and onFirstFrameAvailable are the CameraCapturer.Listener callbacks,
     * and all three only log.
     */
    override fun onCameraSwitched(newCameraId: String) {
        Log.i("TwilioVideoController", "onCameraSwitched")
    }
    /**
     * The local tracks are kept, so a later connectToRoom reuses them through setupLocalMedia.
     */
    override fun onConnectFailure(room: Room, twilioException: TwilioException) {
        Log.e("TwilioVideoController", "onConnectFailure ${room.name}", twilioException)
        activity.logException(twilioException)
        activity.showLongToast(activity.getString(R.string.connection_failed))
        videoStatus.text = activity.getString(R.string.connection_failed)
        // Clearing room makes toggleLocalVideo connect again instead of acting on the failed room.
        this.room = null
        playDisconnected()
    }

    /**
     * room is assigned again with the connected instance before initializeRoom reads it. Listeners
     * are attached to the participants already present; later arrivals get theirs in
     * onParticipantConnected.
     */
    override fun onConnected(room: Room) {
        Log.i("TwilioVideoController", "onConnected to room " + room.name)
        activity.logMessage("Connected to room ${room.name}")
        activity.logEvent("room_connected")
        this.room = room
        remoteViews.visibility = View.VISIBLE
        initializeRoom()
        playConnected()
        if (localParticipant != null) {
            val participants: MutableList<RemoteParticipant> = room.remoteParticipants
            for (participant in participants) {
                participant.setListener(this)
            }
        }
        listener?.onConnected()
    }

    /**
     * The camera track is unpublished and released before the views it drew into are released and
     * removed. The map is cleared so stale sids cannot resolve, and room and localParticipant are
     * nulled so toggleLocalVideo reconnects. The microphone track and the capturer are kept for
     * the next connect.
     */
    override fun onDisconnected(room: Room, e: TwilioException?) {
        activity.logMessage("Disconnected from room ${room.name}")
        activity.logEvent("room_disconnected")
        Log.i("TwilioVideoController", "onDisconnected " + room.name)
        playDisconnected()
        removeCameraTrack()
        mainCameraView.visibility = View.GONE
        for (view in remoteViews.children) (view as VideoView).release()
        remoteViews.removeAllViews()
        remoteVideoTracks.clear()
        this@TwilioVideoController.room = null
        localParticipant = null
        videoStatus.text = activity.getString(R.string.disconnected)
        activity.showLongToast(activity.getString(R.string.disconnected))
        listener?.onDisconnected()
    }

    override fun onDominantSpeakerChanged(room: Room, participant: RemoteParticipant?) {
        Log.d("TwilioVideoController", "onDominantSpeakerChanged")
    }

    override fun onError(errorCode: Int) {
        Log.i("TwilioVideoController", "onError $errorCode")
    }

    override fun onFirstFrameAvailable() {
        Log.i("TwilioVideoController", "onFirstFrameAvailable")
    }

    override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
        Log.i("TwilioVideoController", "onParticipantConnected ${room.name}, ${remoteParticipant.identity}")
        // Without this listener the new participant's track callbacks would not reach this
        // controller, and its video would never be placed in a view.
        remoteParticipant.setListener(this)
        videoStatus.text = activity.getString(R.string.connected)
    }

    /**
     * Changes no views; it only notifies the user and plays the disconnect sound.
     */
    override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
        Log.i("TwilioVideoController", "onParticipantDisconnected ${room.name} ${remoteParticipant.identity}")
        activity.showLongToast("Participant Disconnected")
        playDisconnected()
    }

    override fun onReconnected(room: Room) {
        Log.i("TwilioVideoController", "onReconnected ${room.name}")
        videoStatus.text = activity.getString(R.string.video_call_connected)
        playConnected()
    }

    /**
     * Only the status text and the sound change here; room and the local tracks are kept while
     * reconnecting.
     */
    override fun onReconnecting(room: Room, twilioException: TwilioException) {
        Log.i("TwilioVideoController", "onReconnecting ${room.name}")
        playDisconnected()
        videoStatus.text = activity.getString(R.string.reconnecting_call)
        activity.showLongToast(R.string.reconnecting_call)
    }

    override fun onRecordingStarted(room: Room) {
        Log.i("TwilioVideoController", "onRecordingStarted ${room.name}")
    }

    override fun onRecordingStopped(room: Room) {
        Log.i("TwilioVideoController", "onRecordingStopped ${room.name}")
    }

    /**
     * The audio and data track callbacks of RemoteParticipant.Listener only log.
     */
    override fun onAudioTrackDisabled(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Log.i("TwilioVideoController", "onAudioTrackDisabled")
    }

    override fun onAudioTrackEnabled(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Log.i("TwilioVideoController", "onAudioTrackEnabled")
    }

    override fun onAudioTrackPublished(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Log.i("TwilioVideoController", "onAudioTrackPublished")
    }

    override fun onAudioTrackSubscribed(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication,
        remoteAudioTrack: RemoteAudioTrack
    ) {
        Log.i("TwilioVideoController", "onAudioTrackSubscribed")
    }

    override fun onAudioTrackSubscriptionFailed(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication,
        twilioException: TwilioException
    ) {
        Log.i("TwilioVideoController", "onAudioTrackSubscriptionFailed")
    }

    override fun onAudioTrackUnpublished(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication
    ) {
        Log.i("TwilioVideoController", "onAudioTrackUnpublished")
    }

    override fun onAudioTrackUnsubscribed(
        remoteParticipant: RemoteParticipant,
        remoteAudioTrackPublication: RemoteAudioTrackPublication,
        remoteAudioTrack: RemoteAudioTrack
    ) {
        Log.i("TwilioVideoController", "onAudioTrackUnsubscribed")
    }

    override fun onDataTrackPublished(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication
    ) {
        Log.i("TwilioVideoController", "onDataTrackPublished")
    }

    override fun onDataTrackSubscribed(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication,
        remoteDataTrack: RemoteDataTrack
    ) {
        Log.i("TwilioVideoController", "onDataTrackSubscribed")
    }

    override fun onDataTrackSubscriptionFailed(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication,
        twilioException: TwilioException
    ) {
        Log.i("TwilioVideoController", "onDataTrackSubscriptionFailed")
    }

    override fun onDataTrackUnpublished(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication
    ) {
        Log.i("TwilioVideoController", "onDataTrackUnpublished")
    }

    override fun onDataTrackUnsubscribed(
        remoteParticipant: RemoteParticipant,
        remoteDataTrackPublication: RemoteDataTrackPublication,
        remoteDataTrack: RemoteDataTrack
    ) {
        Log.i("TwilioVideoController", "onDataTrackUnsubscribed")
    }

    override fun onVideoTrackDisabled(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
        Log.i("TwilioVideoController", "onVideoTrackDisabled")
    }

    override fun onVideoTrackPublished(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
        Log.i("TwilioVideoController", "onVideoTrackPublished")
    }

    /**
     * Places a newly subscribed remote video track. If the own camera fills the main view, the
     * camera first moves to the "local" small view. The track then takes the main view if the main
     * view is free, or gets its own small view otherwise.
     */
    override fun onVideoTrackSubscribed(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication,
        remoteVideoTrack: RemoteVideoTrack
    ) {
        // Keyed by participant sid, so a second video track from the same participant replaces the
        // first in the map.
        remoteVideoTracks[remoteParticipant.sid] = remoteVideoTrack

        // Example: the first remote joins while the camera fills the main view: the camera moves
        // to "local", fullScreenMode is false and the remote takes the main view. A second remote
        // then finds the main view visible without the camera, so it gets a small view tagged with
        // its sid.
        val localInMainView = cameraVideoTrack?.sinks?.contains(mainCameraView) == true
        if (localInMainView) {
            var smallCameraReference =  getSmallCameraView("local")
            if (smallCameraReference == null) {
                smallCameraReference = createSmallCameraView("local")
            }
            cameraVideoTrack?.removeSink(mainCameraView)
            cameraVideoTrack?.addSink(smallCameraReference)
        }

        videoStatus.visibility = View.VISIBLE
        videoStatus.text = activity.getString(R.string.video_call_connected)

        // If the main view is hidden, this is the first remote track, and if the own camera just left
        // it, the main view is free: the track then takes the main view; otherwise it goes into its
        // own small view keyed by the sid.
        val fullScreenMode = mainCameraView.visibility == View.VISIBLE && !localInMainView
        if (!fullScreenMode) {
            mainCameraView.visibility = View.VISIBLE
            mainCameraView.tag = remoteParticipant.sid
            remoteVideoTrack.addSink(mainCameraView)
        } else {
            val smallCameraView = createSmallCameraView(remoteParticipant.sid)
            remoteVideoTrack.addSink(smallCameraView)
        }
    }

    override fun onVideoTrackSubscriptionFailed(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication,
        twilioException: TwilioException
    ) {
        Log.i("TwilioVideoController", "onVideoTrackSubscriptionFailed")
    }

    override fun onVideoTrackUnpublished(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
        Log.i("TwilioVideoController", "onVideoTrackUnpublished")
    }

    /**
     * Two cases depend on how many remote participants the room lists. With exactly one, the track
     * leaving is treated as the last remote video: the camera leaves the main view for a faded-in
     * "local" view, the departing small view is dropped and the main view is hidden. Otherwise,
     * see below.
     */
    override fun onVideoTrackUnsubscribed(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication,
        remoteVideoTrack: RemoteVideoTrack
    ) {
        Log.i("TwilioVideoController", "onVideoTrackUnsubscribed")
        try {
            remoteVideoTracks.remove(remoteParticipant.sid)

            val isAlone: Boolean = room != null && room?.remoteParticipants != null && room?.remoteParticipants?.size == 1
            if (isAlone == true) {
                val localInMainView = cameraVideoTrack?.sinks?.contains(mainCameraView) == true
                if (localInMainView) {
                    cameraVideoTrack?.removeSink(mainCameraView)
                    val smallCameraReference = createSmallCameraView("local")
                    cameraVideoTrack?.addSink(smallCameraReference)
                    smallCameraReference.fadeIn()
                }
                val smallCameraView =  getSmallCameraView(remoteParticipant.sid)
                if (smallCameraView != null) {
                    remoteViews.removeView(smallCameraView)
                    smallCameraView.release()
                }
                mainCameraView.visibility = View.GONE
            } else {
                // If the departing track had its own small view, that view is simply removed. If
                // it had none, it was in the main view, so the first remote small view's track is
                // promoted into the main view and that small view is removed.
                val smallCameraView =  getSmallCameraView(remoteParticipant.sid)
                if (smallCameraView != null) {
                    remoteViews.removeView(smallCameraView)
                    smallCameraView.release()
                } else {
                    // Example: main "sidA", small views "local" and "sidB"; sidA leaves with two
                    // participants listed: no view is tagged "sidA", so "sidB" is found, its track
                    // moves to the main view, which becomes "sidB", and its small view is removed.
                    var firstForcedCameraView = getFirstRemoteSmallCameraView()
                    if (firstForcedCameraView != null) {
                        val mainTag = firstForcedCameraView.tag
                        val lastRemoteTrack = remoteVideoTracks[mainTag]
                        lastRemoteTrack?.removeSink(firstForcedCameraView)
                        remoteViews.removeView(firstForcedCameraView)
                        firstForcedCameraView.release()
                        lastRemoteTrack?.addSink(mainCameraView)
                        // The tag is read from the removed view object, which still holds it after
                        // removal and release.
                        mainCameraView.tag = firstForcedCameraView.tag
                    }
                }
            }
        } catch (e: Exception) {
            activity.logException(e)
            Log.e("TwilioVideoController", "Video track unsubscribe", e)
        }
    }

    override fun onVideoTrackEnabled(
        remoteParticipant: RemoteParticipant,
        remoteVideoTrackPublication: RemoteVideoTrackPublication
    ) {
    }

    /**
     * Passing null stops the owner from receiving connect and disconnect calls.
     */
    fun setListener(listener: TwilioVideoListener?) {
        this.listener = listener
    }

    /**
     * frontCamera flips even while no capturer exists, so the next setupLocalVideoTrack picks the
     * new side; an existing capturer is switched only when a camera of the new facing is found.
     */
    fun toggleCamera() {
        frontCamera = !frontCamera
        val cameraId = if (frontCamera) getFrontFacingCameraId() else getBackCameraId()
        if (cameraId != null) {
            cameraCapturer?.switchCamera(cameraId)
        }
    }

    /**
     * With no room, rejoins using the stored name and token, and does nothing if either is null or
     * empty. In a room, it turns the camera on when no camera track exists, or off through
     * removeLocalVideoTrack, and updates the video button icon to match.
     */
    fun toggleLocalVideo() {
        if (room == null) {
            if (!roomName.isNullOrEmpty() && !twilioToken.isNullOrEmpty()) {
                connectToRoom(roomName!!, twilioToken!!)
            }
        } else {
            // Check if we need to share video or not and toggle from there
            if (cameraVideoTrack == null) {
                // Turning on publishes a new camera track with LOW priority and shows it in a
                // faded-in "local" small view; the small view is only created when a local
                // participant exists.
                isVideoMuted = false
                if (cameraCapturer == null) {
                    setupLocalVideoTrack()
                }
                cameraVideoTrack = LocalVideoTrack.create(activity, true, cameraCapturer!!, "camera")
                if (localParticipant != null && cameraVideoTrack != null) {
                    publishVideoTrack(cameraVideoTrack!!, TrackPriority.LOW)
                    val smallCameraView = createSmallCameraView("local")
                    cameraVideoTrack?.addSink(smallCameraView)
                    smallCameraView.fadeIn()
                }
                videoToggleVideo.setImageResource(R.drawable.ic_outline_videocam_24)
            } else {
                isVideoMuted = true
                // Remove the local video track
                removeLocalVideoTrack()
                videoToggleVideo.setImageResource(R.drawable.ic_outline_videocam_off_24)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
