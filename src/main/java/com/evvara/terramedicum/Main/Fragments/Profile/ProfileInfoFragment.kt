/*
 * Shows the user's profile screen: it fills in the name, percentile, avatar and achievement image,
 * and builds a list of navigation options. All taps go through one onClick and one list item
 * listener, which call methods on the host NavigationBarActivity. Two flags gate most actions:
 * AppManager.frmPaused marks a navigation already under way, and showEmailHint marks the add-email
 * tip as visible. While either is set, guarded taps are ignored; onViewCreated resets the pause
 * flag and onResume calls AppManager's setFrmPaused. An avatar tap opens an image picker, and
 * onActivityResult passes the chosen bitmap to saveProfilePic, which uploads it, caches it and
 * redraws the avatar.
 */
package com.evvara.terramedicum.Main.Fragments.Profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Main.Fragments.Achievements.Components.AchievementImageView
import com.evvara.terramedicum.Main.Fragments.Profile.Adapters.ProfileOptionsListAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.MainActivity
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularRoundedButton
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.ProfileImageView
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.Constants

import org.json.JSONObject

/**
 * Registers itself as the click listener on each tappable view, so onClick tells them apart only
 * by view id.
 */
class ProfileInfoFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach and cast to NavigationBarActivity or Activity by the handlers, so the host
     * activity must be a NavigationBarActivity for those casts to succeed.
     */
    private lateinit var currContex: Context
    /**
     * Filled from the ARG_PARAM argument in onAttach.
     */
    private var currInitInfo: profileinfodata? = null
    /**
     * True only while the add-email tip is visible; until OK is pressed it blocks the edit, scan,
     * channel, avatar and list taps.
     */
    private var showEmailHint = false
    lateinit var optionsListView : ListView
    lateinit var optionsListAdapter : ProfileOptionsListAdapter
    /**
     * initData appends entries here, and the item click handler switches on position, so the order
     * of entries decides which screen each row opens.
     */
    var optionsList = arrayListOf<String>()
    /**
     * Assigned in onViewCreated and hidden together with tipView when the OK button of the tip is
     * pressed.
     */
    lateinit var tipArrowImage: ImageView
    lateinit var  tipView : View



    /**
     * Calls AppManager's setFrmPaused each time the fragment returns to the foreground, such as
     * after a screen opened by one of the handlers closes.
     */
    override fun onResume() {
        super.onResume()
        AppManager.getInstance()?.setFrmPaused()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.visit_site_info -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.VISIT_URL)))

            }
            R.id.profileinfo_person_award_image -> {
                (currContex as NavigationBarActivity).openAchievementsCategories()
            }
            R.id.profileinfo_edit_btn -> {
                // Ignores the tap while the tip is showing or another navigation is pending;
                // setting frmPaused before opening makes a quick double tap open the screen only
                // once.
                if(showEmailHint || AppManager.frmPaused) return
                    AppManager.frmPaused = true
                    (currContex as NavigationBarActivity).openAccountEdit()
                }
            R.id.profile_scan_qr_box -> {
                if(showEmailHint || AppManager.frmPaused) return
                    AppManager.frmPaused = true
                    openScanner()
                }
                R.id.profile_host_your_channel -> {
                    if(showEmailHint || AppManager.frmPaused) return
                        AppManager.frmPaused = true
                        openHostYourChannel()
                    }
                    R.id.profileinfo_person_avatar -> {
                        if(showEmailHint || AppManager.frmPaused) return
                            // Unlike the other guarded branches, this one leaves frmPaused
                            // unchanged before launching the picker.
                            getImageFromStorage()
                    }
                    // Clearing AppManager.showEmailaddHint as well keeps onViewCreated from
                    // showing the tip again when the view is rebuilt.
                    R.id.ok_emial_tip_btn -> {
                        tipView.visibility = View.GONE
                        tipArrowImage.visibility = View.GONE
                        showEmailHint = false
                        AppManager.showEmailaddHint = false
                    }

            // This view gets a listener only when enableSwitchServer is 1, so this branch is
            // reached only in that mode.
            R.id.change_testing_main_url_text -> {
                showTestingUrlChangeAlert()
            }

        }

    }

    /**
     * The index of the chosen row picks an entry from items, for example which = 2 gives
     * "Testing". "Sign Out" matches no branch, so testingUrl keeps its old value, but the
     * preferences clear, the session reset and the restart below still run.
     */
    fun showTestingUrlChangeAlert() {
        val items = arrayListOf<String>()
        items.add("Sign Out")
        items.add("Development")
        items.add("Testing")
        items.add("Production")
        items.add("~dev1")
        items.add("~dev2")
       val alertDialogBuilder = AlertDialog.Builder(currContex)
           .setTitle(R.string.set_opinion_title)
           .setSingleChoiceItems(items.toTypedArray(), -1, DialogInterface.OnClickListener { dialog, which ->
               val item = items.get(which)
               // Wipes every stored preference in this file before the new URL is written,
               // whichever row was chosen.
               currContex.getSharedPreferences("com.evvara.terramedicum" + ".prefs",
                   Activity.MODE_PRIVATE)
               .edit().clear().commit()
                when (item) {
                    "Development" -> {
                        AppManager.getPrefs().testingUrl = "https://dev.medquiz.example"
                    }
                    "Testing" -> {
                        AppManager.getPrefs().testingUrl = "https://test.medquiz.example"
                    }
                    "Production" -> {
                        AppManager.getPrefs().testingUrl = "https://www.medquiz.example"
                    }
                    "~dev1" -> {
                        AppManager.getPrefs().testingUrl = "https://quiz7.staging.example/~dev1"
                    }
                    "~dev2" -> {
                        AppManager.getPrefs().testingUrl = "https://quiz7.staging.example/~dev2"

                    }
                }
               // The session id is emptied and enableSwitchServer set back to 1 after the clear,
               // so the server switch stays visible after the restart.
               AppManager.setSessionId("")
               AppManager.getPrefs().enableSwitchServer = 1
                // Every derived URL is rebuilt from the new MAIN_URL, for example REST_SERVICE_URL
                // becomes MAIN_URL + "/srs/cpgquiz/".
                Constants.MAIN_URL =  AppManager.getPrefs().testingUrl
                Constants.PREVIEW_IMAGE_URL = Constants.MAIN_URL + "/assets/images/drlex/terramedicumpreview.png"
                Constants.REST_SERVICE_URL= Constants.MAIN_URL + "/srs/cpgquiz/"
                Constants.PRIVACY_POLICY_URL= Constants.MAIN_URL + "/drlex/policy"
                Constants.SUPPORT_URL= Constants.MAIN_URL + "/drlex/support/"
                Constants.VISIT_URL= Constants.MAIN_URL + "/drlex/visitdrlex"
                Constants.TERMS_CONDITIONS_URL= Constants.MAIN_URL + "/drlex/terms"
                Constants.IMAGE_URL= Constants.MAIN_URL + "/srs/imagestorage/load_image?id="
                Constants.PROFILE_IMAGE_URL= Constants.MAIN_URL + "/srs/imagestorage/profile_picture?id="
                dialog.dismiss()
               // Restarting MainActivity with NEW_TASK and CLEAR_TOP, then finishing the host,
               // makes the screens load again with the rewritten constants.
               val intent = Intent(context, MainActivity::class.java)
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
               currContex.startActivity(intent)
               (currContex as Activity).finish()
           })
           .setNegativeButton(R.string.dismiss, null)
            .create()
        // The list starts with no row selected (-1), and the dismiss button closes the dialog
        // without changing anything.
        alertDialogBuilder.show()


    }

    /**
     * If the camera permission is missing, this requests it with code 1 and returns without
     * opening the scanner, so the scanner opens only on a later tap once the permission is
     * granted.
     */
    fun openScanner() {
        if (ActivityCompat.checkSelfPermission(
                currContex,
                android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(currContex as Activity, arrayOf(android.Manifest.permission.CAMERA), 1)
            return
        }

        (currContex as NavigationBarActivity).openQRScaner()
    }

    fun openHostYourChannel() {
            (currContex as NavigationBarActivity).openHostYourChannelActivity()
    }

    /**
     * Reacts only to a successful result for request code 1000, which getImageFromStorage uses.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        //look if image picker result
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
                var bitmap: Bitmap? =null
                    val selectedImageUri = intent?.data!!
                    // If getBitmap throws, the exception is swallowed and bitmap stays null, so
                    // nothing is uploaded.
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(activity?.contentResolver, selectedImageUri)
                    } catch (e: Exception) {
                    }
                if (bitmap != null) {
                    saveProfilePic(bitmap)
                }
        }
    }

    /**
     * Wraps the bitmap in a single PhotoItem. The item goes both into params and into
     * AppManager.setCameraPhotos before the post, and the query flags ask the server to return
     * errors and use an empty loading text.
     */
    fun saveProfilePic(img: Bitmap) {
        val params = JSONObject()
        val _photos_upload = ArrayList<PhotoItem>()
        _photos_upload.add(PhotoItem(img, false))
        params.put("_photos_upload", _photos_upload)

        AppManager.setCameraPhotos(_photos_upload)

        val qs = JSONObject()
        qs.put("profile_picture", "1")
        qs.put("return_error", "1")
        qs.put("loadingText", "")
        AppManager.apiController.post("upload_profile_picture", currContex,
            R.id.navigation_bar_activity, params, qs,  { r ->
                val imageCacheUrl = Constants.PROFILE_IMAGE_URL + AppManager.getPrefs().userId
                val imagesCache = AppManager.imagesCache

                imagesCache?.put(imageCacheUrl, img)
                    // view is null if the fragment's view has been destroyed, in which case the
                    // cache is still updated but the avatar is not redrawn.
                    val ph = view?.findViewById<ProfileImageView>(R.id.profileinfo_person_avatar)
                    ph?.setDataByBtm((img))
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_info, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The argument must be present under ARG_PARAM, as newInstance puts it; otherwise the
        // non-null cast throws.
        currInitInfo = (arguments?.get(ARG_PARAM) as profileinfodata)
        currContex = context
    }

    /**
     * Binds views and listeners, picks the server label, shows the email tip if needed and finally
     * fills the options list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        optionsListView = view.findViewById(R.id.profile_list)

        view.findViewById<MuliRegularTextView>(R.id.profileinfo_edit_btn).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.profile_scan_qr_box).setOnClickListener(this)
        view.findViewById<ConstraintLayout>(R.id.profile_host_your_channel).setOnClickListener(this)


        view.findViewById<AchievementImageView>(R.id.profileinfo_person_award_image).setOnClickListener(this)
        // The server switch label and its listener appear only when the stored flag is exactly 1.
        if(AppManager.getPrefs().enableSwitchServer != null && AppManager.getPrefs().enableSwitchServer == 1){
            view.findViewById<MuliRegularTextView>(R.id.change_testing_main_url_text).visibility = View.VISIBLE
            // An empty stored URL falls back to Constants.MAIN_URL, while a null one stays null
            // and matches no label below.
            val testingUrl = if(( AppManager.getPrefs().testingUrl !=null &&  AppManager.getPrefs().testingUrl!!.isEmpty())) Constants.MAIN_URL else  AppManager.getPrefs().testingUrl

            // The label is chosen by exact string match; a URL that matches none leaves the
            // layout's default text.
            if(testingUrl.equals("https://test.medquiz.example")){
                view.findViewById<MuliRegularTextView>(R.id.change_testing_main_url_text).text = "Testing"
            }else if(testingUrl.equals("https://dev.medquiz.example")){
                view.findViewById<MuliRegularTextView>(R.id.change_testing_main_url_text).text = "Development"
            }else if(testingUrl.equals("https://www.medquiz.example")){
                view.findViewById<MuliRegularTextView>(R.id.change_testing_main_url_text).text = "Production"
            }else if(testingUrl.equals("https://quiz7.staging.example/~dev1")){
                view.findViewById<MuliRegularTextView>(R.id.change_testing_main_url_text).text = "~dev1"
            }else if(testingUrl.equals("https://quiz7.staging.example/~dev2")){
                view.findViewById<MuliRegularTextView>(R.id.change_testing_main_url_text).text = "~dev2"
            }
            view.findViewById<MuliRegularTextView>(R.id.change_testing_main_url_text).setOnClickListener(this)

        }

        view.findViewById<AchievementImageView>(R.id.profileinfo_person_award_image).setImg(AppManager.getPrefs().profileMainAchievementImgCode)

        view.findViewById<ProfileImageView>(R.id.profileinfo_person_avatar).setImg(AppManager.getPrefs().userId, null,45, true)
        // Resets the pause flag so guarded taps work on the freshly built view.
        AppManager.frmPaused = false
        // The avatar listener is attached 500 ms later on the current thread's looper, so avatar
        // taps in the first half second do nothing.
        Handler().postDelayed({
            view.findViewById<ProfileImageView>(R.id.profileinfo_person_avatar).setOnClickListener(this)
        }, 500)
        view.findViewById<MuliRegularRoundedButton>(R.id.ok_emial_tip_btn).setOnClickListener(this)


            view.findViewById<MuliRegularTextView>(R.id.profileinfo_person_name).text = AppManager.getPrefs().profileFullName

            view.findViewById<StandartRegularTextView>(R.id.profileinfo_person_rank_body).text = AppManager.getPrefs().profilePercentile + "%"

            // Wraps the link in <u> tags before HTML parsing so it shows underlined; this works
            // only if the string resource contains that exact URL.
            view.findViewById<MuliRegularTextView>(R.id.visit_site_info).text = HtmlCompat.fromHtml(currContex.getString(R.string.visit_profile_info).replace("https://www.medquiz.example/drlex/visitdrlex", "<u>https://www.medquiz.example/drlex/visitdrlex</u>"), HtmlCompat.FROM_HTML_MODE_LEGACY)
            view.findViewById<MuliRegularTextView>(R.id.visit_site_info).setOnClickListener(this)


        tipView = view.findViewById(R.id.tip_email_box)
        tipArrowImage = view.findViewById(R.id.tip_email_arrow)
        // The tip shows only when the stored e-mail is non-null and empty and the app-wide hint
        // flag is still set.
        if(AppManager.getPrefs().profileMail != null && AppManager.getPrefs().profileMail!!.isEmpty()){
            if(AppManager.showEmailaddHint){
                tipView.visibility = View.VISIBLE
                tipArrowImage.visibility = View.VISIBLE
                showEmailHint = true
            }
        }
            // Runs last because it needs optionsListView and the showEmailHint value set above.
            initData()
    }
    fun getImageFromStorage() {
        val pictureIntent = Intent(Intent.ACTION_PICK)
        pictureIntent.type = "image/*"
        // Request code 1000 must match the check in onActivityResult.
        startActivityForResult(pictureIntent, 1000)
    }

    /**
     * Adds seven fixed entries at positions 0–6, then channels for a student and my quizzes for a
     * professor. With both roles, 7 is channels and 8 is my quizzes; with only professor, my
     * quizzes lands at 7.
     */
    fun initData(){
        optionsList.add(currContex.getString(R.string.challanges))
        optionsList.add(currContex.getString(R.string.notifications))
        optionsList.add(currContex.getString(R.string.top_country_university))
        optionsList.add(currContex.getString(R.string.history_title))
        optionsList.add(currContex.getString(R.string.settings))
        optionsList.add(currContex.getString(R.string.help_support))
        optionsList.add(currContex.getString(R.string.invite_friends))
        // Each entry appends to optionsList without clearing it first, so the list keeps earlier
        // entries if this runs again.
        if (AppManager.getInstance() != null && AppManager.getInstance()!!.isRoleExist("student")) {
            optionsList.add(currContex.getString(R.string.channels))
        }
        if (AppManager.getInstance() != null && AppManager.getInstance()!!.isRoleExist("professor")) {
            optionsList.add(currContex.getString(R.string.my_quizes))
        }
        optionsListAdapter = ProfileOptionsListAdapter(requireActivity(), optionsList)
        optionsListView.adapter = optionsListAdapter
        optionsListView.setOnItemClickListener { parent, view, position, id ->
            if(showEmailHint || AppManager.frmPaused) return@setOnItemClickListener
            AppManager.frmPaused = true
            when(position){
                0 -> {
                    (currContex as NavigationBarActivity).openFriendsList()
                }
                1 -> {
                    // Sets the badge count to zero, refreshes the navigation bar badge and hides
                    // the badge inside the tapped row, where view is that row.
                    AppManager.getPrefs().setBadgeCount(0)
                    AppManager.getInstance()?.setBadgeOnNavigationBar((currContex as Activity).findViewById(R.id.navigation_bar_activity))
                    view.findViewById<TextView>(R.id.notification_cart_badge12).visibility = View.GONE
                    (currContex as NavigationBarActivity).openNotificationsList()
                }
                2 -> {
                    (currContex as NavigationBarActivity).openCountryUniversityList()
                }
                3 -> {
                    (currContex as NavigationBarActivity).openStatsHistory()
                }
                4 -> {
                    (currContex as NavigationBarActivity).openSettings()
                }                5 -> {
                    (currContex as NavigationBarActivity).openHelpAndSupport()
                }
                6 -> {
                    (currContex as NavigationBarActivity).startSimpleInvitationActivity()
                }
                7 -> {
                    // The role is checked again here because position 7 holds channels for a
                    // student and my quizzes otherwise.
                    if (AppManager.getInstance() != null && AppManager.getInstance()!!.isRoleExist("student")) {
                        (currContex as NavigationBarActivity).openChannelsList()
                    }
                    else {
                        (currContex as NavigationBarActivity).openMyQuizzesList()
                    }
                }
                8 -> {
                        (currContex as NavigationBarActivity).openMyQuizzesList()
                }

            }
        }
    }
    companion object {
        private var ARG_PARAM = "currInfo"

        /**
         * Stores the object as a Parcelable under ARG_PARAM, where onAttach reads it back.
         */
        fun newInstance(myObject: profileinfodata): ProfileInfoFragment {
            val fragment = ProfileInfoFragment()
            val args = Bundle()
            args.putParcelable(ARG_PARAM, myObject)
            fragment.arguments = args
            return fragment
        }
    }
}
