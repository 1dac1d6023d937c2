/*
 * An activity where the user writes a message with a name, text, an optional photo and an optional
 * voice clip, then uploads it all as one multipart PUT request. On creation it checks and requests
 * runtime permissions, tints buttons and loads a background image using values from default shared
 * preferences, and wires the mic, camera, remove and send controls. Holding the mic button mutes
 * the music stream and records to a fixed file; releasing restores the volume and either discards
 * a clip shorter than two seconds or keeps it in audioFile. A photo arrives through
 * onActivityResult from the camera or the gallery and fills selectedImagePath. sendMessage
 * attaches the image and the audio only when each points to an existing file.
 */
package com.app.yoursingleradio.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Toast
import com.app.yoursingleradio.BuildConfig
import com.app.yoursingleradio.R
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.ProgressCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_message.*
import kotlinx.android.synthetic.main.dialog_message_sended.view.*
import kotlinx.android.synthetic.main.dialog_pick_image.view.*

class MessageActivity : AppCompatActivity() {

    private var sharedPref: SharedPreferences? = null
    // Recorder for the current press only; startRecordVoice creates it when null, and both release
    // paths release it and set it back to null, so every press builds and configures a new one.
    private var audioRecord: MediaRecorder? = null
    // The last recorded clip; while non-null, sendMessage tries to attach it, and the remove
    // handler clears it.
    private var audioFile: File? = null

    // Request codes that onActivityResult and onRequestPermissionsResult compare against to route
    // each result.
    private val PICK_IMAGE = 1
    private val CAPTURE_IMAGE = 2
    private val REQUEST_PERMISSIONS = 3
    // The camera's target uri and the matching file path, set before the camera launches and saved
    // in onSaveInstanceState, so a CAPTURE_IMAGE result can still be read if the activity is
    // recreated meanwhile.
    private var mImageUri: Uri? = null
    private var mImagePath = ""
    // Path of the image to upload; removeImage resets it to empty, and sendMessage uploads it only
    // if it names an existing file.
    private var selectedImagePath = ""


    private var permissionsAccepted = false





    override fun onStart() {
        super.onStart()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else, so that after recreation the camera result still finds
        // the uri and path it was given.
        mImageUri = savedInstanceState?.getParcelable("mImageUri")
        mImagePath = savedInstanceState?.getString("mImagePath") ?: ""
        setContentView(R.layout.activity_message)
        setSupportActionBar(toolbar)
        title = ""
        // Lets the layout extend behind the system bars.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)


        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        supportActionBar!!.setHomeButtonEnabled(true)

        permissionsAccepted = checkPermission()

        // The requested set matches what checkPermission checks: API 33 (TIRAMISU) and above asks
        // for READ_MEDIA_IMAGES, older versions ask for read and write external storage, and every
        // version asks for audio and camera.
        if (!permissionsAccepted) {
            // Request for specific permissions
            val permissions = mutableListOf<String>().apply {
                add(android.Manifest.permission.RECORD_AUDIO)
                add(android.Manifest.permission.CAMERA)

                // Handle different permissions based on Android versions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(android.Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }

            Log.e("Permissions", permissions.toString())

            // Request for only the necessary permissions
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_PERMISSIONS)
        }


        // Must be assigned before configureColors and configureBackground, which both dereference
        // sharedPref with !!.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        configureColors()

        // With no stored value the default is an empty name, which configureBackground appends to
        // its base path.
        val back: String? = sharedPref!!.getString("background", "")
        configureBackground(back!!)

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Updated on every press, so the release handler restores whatever volume was set just
        // before that recording.
        var lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)


        //MIC INIT
        mic.setOnClickListener {
            Toast.makeText(this, "Mantener apretado minimo 2 segundos", Toast.LENGTH_LONG).show()
        }
        // Press-and-hold recording: ACTION_DOWN saves the music volume, sets it to 0, swaps the
        // hint for the timer and starts recording; startRecordVoice sets cron.base, which the
        // release branch measures from.
        mic.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {

                    lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)

                    micHint.visibility = View.GONE
                    cronCont.visibility = View.VISIBLE

                    startRecordVoice()


                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0)

                    // Recording length in milliseconds since cron.base; for example, a release
                    // after 1500 ms takes the discard branch and one after 2500 ms keeps the clip.
                    val elapsedMillis = (SystemClock.elapsedRealtime()-cron.base)
                    micHint.visibility = View.VISIBLE
                    cronCont.visibility = View.GONE

                    // The short path releases the recorder without calling stop(), then runs the
                    // remove handler to null audioFile and reset the hint, so the clip is never
                    // attached.
                    if(elapsedMillis < 2000){
                        cron.stop()
                        audioRecord?.release()
                        audioRecord = null
                        remove.callOnClick()
                        Toast.makeText(this, "Mantener apretado minimo 2 segundos", Toast.LENGTH_LONG).show()
                    }
                    else{
                        stopRecordAudio()
                    }

                }
            }
            // Returning true consumes every touch event on the mic.
            return@setOnTouchListener true
        }

        // Clearing audioFile is enough for sendMessage to skip the audio; the file stays on disk
        // until the next recording overwrites it.
        remove.setOnClickListener{
            audioFile = null
            micHint.text = "Queremos escuchar tu voz!"
            remove.visibility = View.INVISIBLE
        }

        // Emptying the path means sendMessage finds no file and sends no image.
        removeImage.setOnClickListener{
            selectedImagePath = ""
            imageContainer.visibility = View.GONE
        }



        //MIC END
        camera.setOnClickListener{
            showPickImageDialog()
        }



        send.setOnClickListener {
            sendMessage()
        }

        //start Light animation
        val blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.defaultanimspeed)
        // Starts the blinking animation defined in R.anim.defaultanimspeed on the red light view.
        findViewById<View>(R.id.redLight).startAnimation(blinkAnimation)
    }

    // Gathers one checkSelfPermission result per permission (three on API 33 and above, four
    // below) and returns true only if every one is PERMISSION_GRANTED.
    private fun checkPermission(): Boolean {
        val grantResults = mutableListOf<Int>()

        // Check specific permissions based on Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            grantResults.add(
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_MEDIA_IMAGES
                )
            )
        } else {
            grantResults.add(
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
            grantResults.add(
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }

        // Check other common permissions
        grantResults.add(
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            )
        )
        grantResults.add(
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            )
        )

        // Logging for debugging purposes
        Log.e("Permissions", "checkPermission")
        Log.e("Permissions", "grantResults: $grantResults")

        // Check if all permissions are granted
        val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        Log.e("Permissions", "granted: $granted")

        return granted
    }

    // For the request made in onCreate, a single denial ends the activity with finish().
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Handle the permissions result
        if (requestCode == REQUEST_PERMISSIONS) {
            permissionsAccepted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            Log.e("Permissions", "permissionsAccepted: $permissionsAccepted")

            if (!permissionsAccepted) {
                // Handle the case where permissions are not granted
                Log.e("Permissions", "Some permissions are not granted")
                finish()

            }
        }
    }

    // Pairs with the restore at the top of onCreate; without it a recreated activity would lose
    // the camera target.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("mImageUri", mImageUri)
        outState.putString("mImagePath", mImagePath)
    }

    // The toolbar's up arrow acts as the back button.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // Tints the send button with the stored primary_color, white by default; Color.parseColor
    // throws IllegalArgumentException on a string that is not a valid colour.
    private fun configureColors(){

        // button
        val color: String? = sharedPref!!.getString("primary_color", "#FFFFFF")
        send.background.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
    }

    // Applies the same primary colour to the take and gallery buttons of the pick-image dialog.
    private fun configureDialogColors(view: View) {
        val dialogColor: String? = sharedPref!!.getString("primary_color", "#FFFFFF")
        view.take.background.setColorFilter(Color.parseColor(dialogColor), PorterDuff.Mode.SRC_ATOP)
        view.gallery.background.setColorFilter(Color.parseColor(dialogColor), PorterDuff.Mode.SRC_ATOP)
    }

    private fun configureDialogDoneColors(view: View) {
        val dialogColor: String? = sharedPref!!.getString("primary_color", "#FFFFFF")
        view.ok.background.setColorFilter(Color.parseColor(dialogColor), PorterDuff.Mode.SRC_ATOP)
    }

    // The URL is BuildConfig.HOST_IMAGES, a fixed storage path and the stored name, e.g. name
    // x.jpg gives HOST_IMAGES + "/api/storage/images/x.jpg".
    private fun configureBackground(back: String) {
        Glide.with(this).load(BuildConfig.HOST_IMAGES + "/api/storage/images/" + back).into(background)
    }

    //MICROPHONE
    private fun startRecordVoice() {

        var directory: File


        // Clears and hides the audio label before a new recording starts.
        audioFileName.text = ""
        contTextAudio.visibility = View.GONE


        // MediaRecorder needs this order: audio source, output format, output file, encoder, then
        // prepare and start; a call out of order throws IllegalStateException.
        if (audioRecord == null) audioRecord = MediaRecorder()
        audioRecord!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        audioRecord!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        //create folder if not exists
        directory = File(
            getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS
            ).toString() + File.separator + "radio_voice_record")

        directory.mkdirs()

        // The file name is fixed, so each recording overwrites the one before.
        audioFile = File(directory, "audio.3gp")

        //set file path
        audioRecord!!.setOutputFile(audioFile!!.absolutePath)

        audioRecord!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)

        // Failures in prepare or start are only logged; the chronometer starts in any case.
        try {
            audioRecord!!.prepare()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            audioRecord!!.start()
        } catch (e: IllegalStateException) {

            e.printStackTrace()
        }

        // This base is what the ACTION_UP branch subtracts from to enforce the two-second minimum.
        cron.base = SystemClock.elapsedRealtime()
        cron.start()
    }

    // stop() throws if no valid audio was captured, so it is caught; the hint then shows the file
    // name and the timer, e.g. audio.3gp - 00:05, and the recorder is released and nulled so the
    // next press gets a new one.
    @SuppressLint("SetTextI18n")
    private fun stopRecordAudio(){

        cron.stop()
        try {
            audioRecord!!.stop()
        } catch (stopException: Exception) {
            stopException.printStackTrace()
        }

        micHint.text = "${audioFile?.getName()} - ${cron.text}"
        remove.visibility = View.VISIBLE

        audioRecord?.release()
        audioRecord = null


    }

    @SuppressLint("InflateParams")
    private fun showPickImageDialog() {
        // Builds a dialog with camera and gallery buttons; each button starts its picker and
        // closes the dialog.
        val builder = android.support.v7.app.AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_pick_image, null)

        builder.setView(view)
        val dialog = builder.create()

        view.take.setOnClickListener {
            pickFromCamera()
            dialog.dismiss()
        }

        view.gallery.setOnClickListener {
            pickFromGallery()
            dialog.dismiss()
        }

        configureDialogColors(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()
    }

    // The temp file is created first; if that fails the user sees a toast and the camera never
    // opens. The camera gets the FileProvider uri as EXTRA_OUTPUT and writes the full image there,
    // while mImagePath keeps the absolute path for the upload.
    private fun pickFromCamera(){

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val photoFile = try {
            createImageFile()
        } catch (ex: Exception) {
            Log.v("dispatchTakePicture", "Can't create file to take picture!")
            Toast.makeText(this, "Por favor mire su tarjeta SD! Imposible tomar una imagen!", Toast.LENGTH_SHORT).show()
            return
        }
        mImageUri = FileProvider.getUriForFile(this, "com.radiofantastica1029", photoFile)
        mImagePath = photoFile.absolutePath
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri)
        startActivityForResult(cameraIntent, CAPTURE_IMAGE)
    }

    // Launches a chooser for image pickers, and the result returns under PICK_IMAGE.
    private fun pickFromGallery() {

        //Create an Intent with action as ACTION_PICK
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.type = "image/*"
        // Launching the Intent
        startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE)
    }

    // createTempFile puts random digits between prefix and suffix, giving names such as
    // JPEG_yyyyMMdd_HHmmss_<digits>.jpg in the app's external pictures folder.
    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir              /* directory */
        )
    }

    private fun getImageUri(inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }


    // Asks for the MediaStore DATA column of the uri; returns an empty string when the cursor is
    // null or has no row.
    private fun getRealPathFromURI(contentURI: Uri): String {
        val result: String
        val cursor = managedQuery(contentURI, arrayOf(MediaStore.Images.Media.DATA), null, null, null)
        if (cursor == null) {
            result = ""
        } else {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            result = if (cursor.moveToFirst()) cursor.getString(column_index) else ""
        }
        return result
    }

    // Decodes the whole image at the uri into a Bitmap for the preview; returns null if decoding
    // throws, and the !! throws when the uri itself is null.
    private fun grabImage(imageUri: Uri?): Bitmap? {
        var bitmap: Bitmap? = null
        Log.d("grabImage", imageUri!!.toString() + "")
        contentResolver.notifyChange(imageUri, null)
        try {
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bitmap
    }

    // Cancelled results are ignored. A gallery pick takes the upload path from the DATA column and
    // the preview bitmap from the uri; a camera capture previews the file behind mImageUri and
    // uploads mImagePath.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == PICK_IMAGE ) {
                val selectedImageUri = data?.data

                selectedImagePath = getRealPathFromURI(selectedImageUri!!)


                val bitmap = grabImage(data?.data)
                imageView.setImageBitmap(bitmap)


                imageContainer.visibility = View.VISIBLE


            } else if (requestCode == CAPTURE_IMAGE) {
                val photo = grabImage(mImageUri)
                imageView.setImageBitmap(photo)
                selectedImagePath = mImagePath
                imageContainer.visibility = View.VISIBLE
            }
            else if (requestCode == REQUEST_PERMISSIONS) {
                // Handle the permissions result for Android 11 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On API 30 (R) and above, sets permissionsAccepted when the app holds
                    // all-files storage access.
                    if (Environment.isExternalStorageManager()) {
                        // Manage external storage permission granted
                        permissionsAccepted = true
                    } else {
                        Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else {
                super.onActivityResult(requestCode, resultCode, data)
            }



        }
    }

    // The name is required and its absence stops the send with a toast; the message text may be
    // empty.
    private fun sendMessage(){

        val context = this
        val message: String = message.text.toString().trim()
        val name: String = name.text.toString().trim()
        if(name == ""){
            Toast.makeText(this, "No olvides tu nombre", Toast.LENGTH_SHORT).show()
            return
        }

        //progress dialog
        val pd = ProgressDialog(context)
        pd.setMessage("Enviando mensaje..")
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        pd.setCancelable(false)
        pd.show()

        // isFile is false when no image was chosen or it was removed, so the image part is then
        // left out.
        val file = File(selectedImagePath)

        // shows the upload progress in the dialog
        val sender = object : ProgressCallback {
            // Byte counts are cast to Int to drive the progress bar's max and position.
            override fun onProgress(downloaded: Long, total: Long) {
                pd.max = total.toInt()
                pd.progress = downloaded.toInt()
            }
        }

        // Sends a multipart PUT; allow_share is the checkbox state as "true" or "false", and
        // radio_id comes from BuildConfig.
        Ion.with(context).load("PUT", "https://app.example:3000/api/message")
            .uploadProgressHandler(sender)
            .setMultipartParameter("name", name)
            .setMultipartParameter("message", message)
            .setMultipartParameter("radio_id", BuildConfig.RADIO_ID.toString())
            .setMultipartParameter("allow_share", allowShare.isChecked.toString())
            .apply {

                if(file.isFile){
                    setMultipartFile("image", "image/*", file)
                }
                if (audioFile != null) {
                    if(audioFile!!.isFile){
                        setMultipartFile("audio", "audio/*", audioFile!!)
                    }
                }
            }
            .asJsonObject()
            .setCallback(object : FutureCallback<JsonObject> {
                // e is non-null when the request fails or the reply cannot be read as a JSON
                // object; otherwise the result is not inspected and the success dialog opens.
                override fun onCompleted(e: Exception?, result: JsonObject?) {

                    if (e != null) {
                        e.printStackTrace()
                        pd.dismiss()
                        Toast.makeText(context, "Falló, renitente...", Toast.LENGTH_SHORT).show()
                    } else {
                        pd.dismiss()
                        dialogMessageSent()

                    }
                }




            })
    }

    // The confirmation dialog's OK button closes it and calls onBackPressed, which leaves this
    // screen.
    private fun dialogMessageSent() {
        val builder = android.support.v7.app.AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_message_sended, null)
        builder.setView(view)
        val dialog = builder.create()

        view.ok.setOnClickListener {
            dialog.dismiss()
            onBackPressed()
        }

        configureDialogDoneColors(view)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()


    }

}
