/*
 * Shows the radio player: a play button that toggles a MediaPlayer on the configured stream, a
 * volume slider bound to the music stream, a button that opens the video screen, and the station's
 * titles and background. onViewCreated wires the views and then applies the fragment's arguments
 * through updateConfig, which the host can call again with new arguments. The player field is the
 * only playing flag: non-null means started or still preparing. A local broadcast
 * "activity-says-hi" makes the slider reread the system volume.
 */
package com.app.yoursingleradio.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.app.yoursingleradio.BuildConfig
import com.app.yoursingleradio.R
import com.app.yoursingleradio.activities.VideoPlayer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.fragment_radio.*

class FragmentRadio : Fragment() {

    // Null while stopped. startStopPlaying sets and clears it, and isPlaying reads it.
    private var player: MediaPlayer? = null
    // Stream address from the latest updateConfig. It is read only when the next playback starts,
    // so a change does not affect a stream already playing.
    private var url = ""
    private lateinit var audioManager: AudioManager

    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Rereads the system music volume so that changes made elsewhere, such as with the
            // volume keys, show on the slider.
            volume.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_radio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        audioManager = context!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The slider spans the music stream's own volume steps, so progress maps one to one to a
        // volume index. For example, dragging to 6 sets index 6.
        volume.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volume.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user write the volume. The receiver's programmatic updates
                // arrive with fromUser false, so they do not write the volume back.
                if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Registered here and unregistered in onDestroyView, matching the view's lifetime, because
        // the receiver writes to the slider.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(volumeReceiver, IntentFilter("activity-says-hi"))

        play.setOnClickListener { startStopPlaying() }
        goVideo.setOnClickListener {
            // Stops the audio before the video screen opens, so the two never play together.
            if (isPlaying()) startStopPlaying()
            startActivity(Intent(context, VideoPlayer::class.java))
        }
        // The creator of the fragment must set its arguments; `!!` throws otherwise.
        updateConfig(arguments!!)
    }

    fun updateConfig(args: Bundle) {
        url = args.getString("url", "")
        // colorPrimary must be a string Color.parseColor accepts, such as "#3F51B5". A missing or
        // malformed value throws here.
        play.background.setColorFilter(Color.parseColor(args.getString("colorPrimary")), PorterDuff.Mode.SRC_ATOP)
        metaTitle.text = args.getString("meta_title", "")
        metaSubtitle.text = args.getString("meta_subtitle", "")
        // back_default is shown until the image built from HOST_IMAGES and backImage has loaded.
        Glide.with(this)
            .load(BuildConfig.HOST_IMAGES + "/api/storage/images/" + args.getString("backImage"))
            .apply(RequestOptions().placeholder(R.drawable.back_default))
            .into(background)
    }

    fun isPlaying(): Boolean = player != null

    fun startStopPlaying() {
        if (player == null) {
            player = MediaPlayer().apply {
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                // prepareAsync returns at once and playback starts in the prepared listener.
                // isPlaying is therefore already true while the stream is still buffering.
                setDataSource(url)
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        } else {
            // release also stops a player that is still preparing. Clearing the field makes the
            // next tap build a fresh player.
            player!!.release()
            player = null
        }
        // The label reflects the new state: "Detener" while a player exists, "Reproducir"
        // otherwise.
        play.text = if (isPlaying()) "Detener" else "Reproducir"
    }

    fun hideButtonGoVideo() {
        goVideo.visibility = View.GONE
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(volumeReceiver)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Releases a player still running when the fragment goes away. This is needed because
        // removing only the view keeps playback going.
        player?.release()
        super.onDestroy()
    }
}
