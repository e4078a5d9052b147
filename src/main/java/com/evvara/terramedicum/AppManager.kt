/*
 * Holds app-wide state and shared helpers for the rest of the app. Most state lives in the
 * companion object: the current quiz, case and patient data, image caches, the views and context
 * of the game timer, and the last REST request together with its flags. onCreate creates the
 * lateinit services (prefs, apiController, dbmanager). Nothing that reads them may run before
 * onCreate, and that includes setLanguage's default argument. The retry path works like this: some
 * other code stores lastRequest, lastRequestFlags, currentContext and lastRequestContainerId, and
 * then repeatCallRestService calls executeFlags to show a loading overlay before it queues the
 * same request again. The game timer updates the views that were registered through the companion
 * setters, and when time runs out it opens QuizResultsActivity from gamingTimerContext.
 */
package com.evvara.terramedicum

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.LocaleList
import android.text.TextUtils
import android.util.Patterns
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.firebase.analytics.FirebaseAnalytics
import com.jaeger.ninegridimageview.NineGridImageView
import com.jaeger.ninegridimageview.NineGridImageViewAdapter
import com.evvara.terramedicum.Models.AccountAddInfoItem
import com.evvara.terramedicum.Models.DrLexGameHistoryItem
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Models.ImageLocationItem
import com.evvara.terramedicum.Models.JsonItem
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.Models.PhotoItem
import com.evvara.terramedicum.Models.Poster
import com.evvara.terramedicum.Models.PurchasesData
import com.evvara.terramedicum.Models.QuestionHighlightItem
import com.evvara.terramedicum.Models.Quiz
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Models.RiskItem
import com.evvara.terramedicum.Models.SubscribeChannelItem
import com.evvara.terramedicum.Quiz.QuizResultsActivity
import com.evvara.terramedicum.Utils.APIController
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.ServiceInterface
import com.evvara.terramedicum.Utils.ServiceVolley
import com.evvara.terramedicum.Utils.SharedPrefs
import com.evvara.terramedicum.Utils.TerraDBOpenHelper
import com.evvara.terramedicum.Utils.fragments.AdditionalTermsListFragment
import com.evvara.terramedicum.Utils.fragments.DiagnosesListFragment
import com.evvara.terramedicum.Utils.fragments.FactorsListFragment
import com.evvara.terramedicum.Utils.fragments.FullScreenLoadingFragment
import com.evvara.terramedicum.Utils.fragments.JsonListFragment
import com.evvara.terramedicum.Utils.fragments.NewVersionFragment
import com.evvara.terramedicum.Utils.fragments.NoNetworkConnectionFragment
import com.evvara.terramedicum.Utils.fragments.OpinionImageFindingsListFragment
import com.evvara.terramedicum.Utils.fragments.QuizDeletedFragment
import com.evvara.terramedicum.Utils.fragments.QuizExpiredFragment
import com.evvara.terramedicum.Utils.fragments.QuizNotFoundFragment
import com.evvara.terramedicum.Utils.fragments.RestErrorFragment
import com.evvara.terramedicum.Utils.fragments.ScoreEndedFragment
import com.evvara.terramedicum.Utils.fragments.SessionExpiredFragment

import java.io.BufferedReader
import java.io.InputStreamReader
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The companion's lateinit fields are assigned only in onCreate, so reading dbmanager, prefs or
 * apiController before the Application has been created throws
 * UninitializedPropertyAccessException.
 */
class AppManager : Application() {
    /**
     * Stays null until the first getRequestQueue call creates it. All queueing and cancelling goes
     * through that method.
     */
    private var requestQueue: RequestQueue? = null

    companion object {
        /**
         * Assigned in onCreate after the SSL default is set, with this Application as its context.
         */
        lateinit var dbmanager:TerraDBOpenHelper
        /**
         * Read with !! by setBadgeOnNavigationBar and by setLanguage's default argument, so a null
         * from either getter throws.
         */
        lateinit var prefs: SharedPrefs
        /**
         * Guards the loading overlay. showFullScreenLoadingFragment and executeFlags set it to
         * true, and removeFullScreenLoadingFragment sets it to false. executeFlags checks it so a
         * retried request does not stack a second overlay on one already shown.
         */
        var isShowenLoadingInfo: Boolean = false
        var newVersionAvailble: Int = 0
        var opponentQuizUser: AccountAddInfoItem? = null
        /**
         * Resolves to "AppManager". Requests queued without a tag, or with an empty one, get this
         * tag, so cancelPendingRequests(TAG) cancels them together.
         */
        private val TAG = AppManager::class.java.simpleName
        /**
         * Set in onCreate before any other field, and the setter is private. It stays null until
         * the Application exists, and initLocalMap reads it with a safe call.
         */
        @get:Synchronized
        var instance: AppManager? = null
            private set
        lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * Only one countdown is kept. startGamingTimer cancels any timer already stored here
         * before it replaces it.
         */
        var gamingTimer: CountDownTimer?=null
        var currSelectedSubscribeChannel:SubscribeChannelItem?=null
        /**
         * Starts as a PurchasesData built from an empty JSONObject instead of null, so readers get
         * an object before any purchase data arrives.
         */
        var userPurchasesData: PurchasesData?=PurchasesData(JSONObject())
        var cameraPhotos:ArrayList<PhotoItem> = ArrayList()
        /**
         * isRoleExist casts each element to String, so this array is expected to hold only
         * strings.
         */
        var userRoles:JSONArray=JSONArray()
        var casePhotoLocations:ArrayList<ImageLocationItem> = ArrayList()
        var casePatientSubmitData:JSONObject=JSONObject()
        var currNavigationBarContext:Context?=null
        /**
         * executeFlags passes this with !! to showLoadingInfo. It must be set, and must be a
         * FragmentActivity, before a retry that carries a loadingText flag.
         */
        var currentContext:Context?=null
        var currPatientAnamnesis:ArrayList<Factor> = ArrayList()
        var eFid =""

        /**
         * The request that repeatCallRestService sends again. Null means there is nothing to
         * repeat.
         */
        var lastRequest: Request<String>?=null
        var requestStr=""
        var responseStr=""
        /**
         * The container where executeFlags places the loading overlay during a retry. It is
         * recorded by showFullScreenLoadingFragment.
         */
        var lastRequestContainerId:Int=0
        /**
         * executeFlags reads only the "loadingText" key of this object.
         */
        var lastRequestFlags:JSONObject=JSONObject()

        var currPatientAnamnesisAnswers:ArrayList<FactorTerm> = ArrayList()
        /**
         * Filled in both directions by initLocalMap, so translateLocalLocale can convert a label
         * to text and a text back to its label.
         */
        var localesMap:HashMap<String,String> = HashMap<String,String>()
        var currPatientRisks:ArrayList<RiskItem> = ArrayList()
        var drLexGameHistory:ArrayList<DrLexGameHistoryItem> = ArrayList()
        var currCaseData:JSONObject=JSONObject()
        var earnedScore=""
        var showEmailaddHint=true
        var examinationAnwerActivePos=-1
        var sessionId=""
        var challengeOpponentId=""
        var navigationBarFirstOpenMode=""
        var challengeCompetition=""
        var linkUserFromType=""
        var linkUserFrom=""
        var professorRequest=""
        /**
         * createQuiz replaces this object. showQuizImages reads its images, and showDiagnosesList
         * reads its diagnosesCount.
         */
        var quiz:Quiz=Quiz()
        var fToken=""
        var opponentQuizResult= QuizResult()
        var quizResult=QuizResult()
        var currSelectedChannelId:String?=""
        var currSelectedChannelType:String?=""
        var currSelectedChannelTitle:String?=""
        var drLexDiagnosisProgress:HashMap<Int,ViewGroup.MarginLayoutParams> = HashMap<Int,ViewGroup.MarginLayoutParams>()
        /**
         * Keyed by the poster url string. showQuizImages shows only bitmaps already stored here
         * and never loads missing ones.
         */
        var imagesCache=HashMap<String,Bitmap>()
        var factorsPanelCache=HashMap<String,ArrayList<FactorTerm>>()
        var countryImagesCache=HashMap<String,RoundedBitmapDrawable>()
        var specialitiesImagesCache=HashMap<String,Bitmap?>()
        /**
         * Starts as a bare Fragment rather than null. showLoadingInfo replaces it with the loading
         * fragment it adds, and removeFullScreenLoadingFragment removes whatever is stored here
         * and then sets it to null.
         */
        var restFragment:Fragment?=Fragment()
        /**
         * Parsed once from assets by getJsonDataFromFile and then kept for the life of the
         * process.
         */
        var profileInfo:JSONObject?=null
        var profileNotificationBadgeTextView:TextView?=null
        lateinit var apiController:ServiceInterface

        /**
         * Read on every tick of the game timer with !!. It must be set before the timer's first
         * tick.
         */
        var  gamingTimerText:TextView?=null
        var  gamingProgeressbar:ProgressBar?=null
        var  gamingProgeressbarRed:ProgressBar?=null
        var gamingTimerContext:Context?=null
        /**
         * An Int flag, not a Boolean. The webLogedIn property below reads and writes this same
         * value.
         */
        var isWebLogedIn:Int=0
        /**
         * The companion setter sets this at once. The instance method setFrmPaused() clears it
         * after a delay.
         */
        var frmPaused:Boolean=false
        var tmpBlindOpponent:String=""
        var tmpCurrentQuizSpecialization:String=""

        // Java-style access to the state above, as its callers use it.
        @JvmName("getApiControllerAccessor")
        fun getApiController() = apiController

        @JvmName("getCountryImagesCacheAccessor")
        fun getCountryImagesCache() = countryImagesCache

        @JvmName("getCurrCaseDataAccessor")
        fun getCurrCaseData() = currCaseData

        @JvmName("getCurrSelectedSubscribeChannelAccessor")
        fun getCurrSelectedSubscribeChannel() = currSelectedSubscribeChannel

        @JvmName("getDbmanagerAccessor")
        fun getDbmanager() = dbmanager

        @JvmName("getEarnedScoreAccessor")
        fun getEarnedScore() = earnedScore

        /**
         * Returns null until onCreate has run.
         */
        @JvmName("getInstanceAccessor")
        fun getInstance() = instance

        @JvmName("getLinkUserFromAccessor")
        fun getLinkUserFrom() = linkUserFrom

        @JvmName("getLinkUserFromTypeAccessor")
        fun getLinkUserFromType() = linkUserFromType

        @JvmName("getOpponentQuizResultAccessor")
        fun getOpponentQuizResult() = opponentQuizResult

        @JvmName("getOpponentQuizUserAccessor")
        fun getOpponentQuizUser() = opponentQuizUser

        @JvmName("getPrefsAccessor")
        fun getPrefs() = prefs

        @JvmName("getQuizResultAccessor")
        fun getQuizResult() = quizResult

        @JvmName("getSpecialitiesImagesCacheAccessor")
        fun getSpecialitiesImagesCache() = specialitiesImagesCache

        @JvmName("isWebLogedInAccessor")
        fun isWebLogedIn() = isWebLogedIn

        @JvmName("setCameraPhotosAccessor")
        fun setCameraPhotos(value: ArrayList<PhotoItem>) {
            cameraPhotos = value
        }

        @JvmName("setChallengeCompetitionAccessor")
        fun setChallengeCompetition(value: String) {
            challengeCompetition = value
        }

        @JvmName("setChallengeOpponentIdAccessor")
        fun setChallengeOpponentId(value: String) {
            challengeOpponentId = value
        }

        @JvmName("setCurrCaseDataAccessor")
        fun setCurrCaseData(value: JSONObject) {
            currCaseData = value
        }

        @JvmName("setCurrPatientAnamnesisAccessor")
        fun setCurrPatientAnamnesis(value: ArrayList<Factor>) {
            currPatientAnamnesis = value
        }

        @JvmName("setCurrSelectedChannelIdAccessor")
        fun setCurrSelectedChannelId(value: String?) {
            currSelectedChannelId = value
        }

        @JvmName("setCurrSelectedChannelTitleAccessor")
        fun setCurrSelectedChannelTitle(value: String?) {
            currSelectedChannelTitle = value
        }

        @JvmName("setCurrSelectedChannelTypeAccessor")
        fun setCurrSelectedChannelType(value: String?) {
            currSelectedChannelType = value
        }

        @JvmName("setCurrSelectedSubscribeChannelAccessor")
        fun setCurrSelectedSubscribeChannel(value: SubscribeChannelItem?) {
            currSelectedSubscribeChannel = value
        }

        /**
         * Sets the flag immediately, unlike the no-argument instance setFrmPaused(), which only
         * clears it 3 seconds later.
         */
        @JvmName("setFrmPausedAccessor")
        fun setFrmPaused(value: Boolean) {
            frmPaused = value
        }

        @JvmName("setGamingProgeressbarAccessor")
        fun setGamingProgeressbar(value: ProgressBar?) {
            gamingProgeressbar = value
        }

        @JvmName("setGamingProgeressbarRedAccessor")
        fun setGamingProgeressbarRed(value: ProgressBar?) {
            gamingProgeressbarRed = value
        }

        @JvmName("setGamingTimerContextAccessor")
        fun setGamingTimerContext(value: Context?) {
            gamingTimerContext = value
        }

        @JvmName("setGamingTimerTextAccessor")
        fun setGamingTimerText(value: TextView?) {
            gamingTimerText = value
        }

        @JvmName("setProfessorRequestAccessor")
        fun setProfessorRequest(value: String) {
            professorRequest = value
        }

        @JvmName("setSessionIdAccessor")
        fun setSessionId(value: String) {
            sessionId = value
        }

        @JvmName("setTmpBlindOpponentAccessor")
        fun setTmpBlindOpponent(value: String) {
            tmpBlindOpponent = value
        }

        /**
         * Has no backing field of its own: every read and write goes to isWebLogedIn.
         */
        var webLogedIn: Int
            get() = isWebLogedIn
            @JvmName("webLogedInProperty") set(value) {
                isWebLogedIn = value
            }
    }

    /**
     * Scans userRoles in a linear loop and stops at the first exact match. An empty array returns
     * false, and an element that is not a String throws ClassCastException.
     */
    fun isRoleExist(str:String):Boolean{
        for (i in 0 until userRoles.length()) {
            if (userRoles.get(i) as String==str) {
                return true
            }
        }
        return false
    }

    /**
     * rootView must contain a cart_badge TextView. A stored count of 3 shows "3" and makes the
     * badge visible, while 0 or less hides it with GONE. getBadgeCount is read with !!, so a null
     * count throws.
     */
    fun setBadgeOnNavigationBar(rootView:View){
        if(prefs.getBadgeCount()!! >0){
            rootView.findViewById<TextView>(R.id.cart_badge).text = prefs.getBadgeCount()!!.toString()
            rootView!!.findViewById<TextView>(R.id.cart_badge).visibility=View.VISIBLE
        }else{
            rootView!!.findViewById<TextView>(R.id.cart_badge).visibility=View.GONE
        }
    }

    /**
     * Clears frmPaused 3 seconds after the call, so the profile accepts taps again.
     */
    fun setFrmPaused(){
        // Handler() attaches to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread. Otherwise the constructor throws.
        Handler().postDelayed(
            {
                frmPaused=false
            },
            3000 // value in milliseconds
        )
    }


    /**
     * Truncates rather than rounds: the digits after the point are cut or zero-padded to
     * pointLength. For example, 3.14159 gives "3.14", 2.5 gives "2.50", and 7.0 with pointLength 1
     * gives "7.0".
     */
    fun roundOffDecimal(number: Number,pointLength:Int=2): String? {
        var numberStr=number.toString().split(".").toMutableList()

        if( numberStr.size < pointLength){
            numberStr[1]=""
        }

        // The fraction is cut down or padded with zeros until it has exactly pointLength digits,
        // so 2.5 becomes "50" and 3.14159 becomes "14".
        var decimal=numberStr[1]
        if(decimal.length > pointLength){
            decimal=decimal.substring(0,pointLength)
        }else{
            while(decimal.length < pointLength){
                decimal+="0"
            }
        }

        // parseInt treats the digit string as a number, so an all-zero fraction such as "00"
        // counts as zero. For example, 4.0 with the default pointLength gives "4.00".
        if(Integer.parseInt(decimal)==0){
            if(pointLength==1){
                decimal=".0"
            }else{
                decimal=".00"
            }
        }else{
            decimal="."+decimal
        }

        return numberStr[0]+decimal
    }

    /**
     * Caps the longer side at maxLength and keeps the aspect ratio. For example, 4000x3000 with
     * maxLength 1000 takes the wider branch: the ratio is 0.75, so the result is 1000x750. A
     * bitmap that already fits is returned as it is, and any exception while scaling also returns
     * the source. With filter false, no bilinear filtering is applied.
     */
    fun resizeBitmap(source: Bitmap, maxLength: Int): Bitmap {
        try{
            if (source.height >= source.width) {
                if (source.height <= maxLength) {
                    return source
                }
                val aspectRatio = source.width.toDouble() / source.height.toDouble()
                val targetWidth = (maxLength * aspectRatio).toInt()
                return Bitmap.createScaledBitmap(source, targetWidth, maxLength, false)
            } else {
                if (source.width <= maxLength) {
                    return source
                }

                val aspectRatio = source.height.toDouble() / source.width.toDouble()
                val targetHeight = (maxLength * aspectRatio).toInt()
                return Bitmap.createScaledBitmap(source, maxLength, targetHeight, false)
            }
        }catch (error:Exception){}

        return source
    }

    /**
     * Uses the smaller of the two ratios, so both sides end up at most maxImageSize. This also
     * enlarges small images: 800x400 with a maximum of 200 gives a ratio of 0.25 and a 200x100
     * result, and 100x50 with a maximum of 200 gives a ratio of 2 and also 200x100.
     */
    fun scaleDown(realImage: Bitmap, maxImageSize: Float, filter: Boolean): Bitmap? {
        val ratio = Math.min(
            maxImageSize / realImage.width,
            maxImageSize / realImage.height
        )
        val width = Math.round(ratio * realImage.width)
        val height = Math.round(ratio * realImage.height)

        return Bitmap.createScaledBitmap(
            realImage, width,
            height, filter
        )
    }

    /**
     * Runs a 900000 ms (15 minute) countdown that ticks once a second. remaining is computed from
     * the number of ticks received, not from millisUntilFinished. The bar is green while remaining
     * is above 600000, orange above 300000, and red after that. Each tick writes a text such as
     * "12:34:00" for a remaining value of 754000.
     */
    fun startGamingTimer(currContex:Context){
        var progCounter=900000
        var elapsedTime=0

        // Cancelling first means the ticks of an earlier game cannot keep updating the shared
        // views.
        if(gamingTimer!=null){
            gamingTimer!!.cancel()
        }

        gamingTimer=object: CountDownTimer(progCounter.toLong(),1000){
            override fun onTick(millisUntilFinished: Long) {
                // Each tick adds exactly one second regardless of timing. If CountDownTimer skips
                // a tick, remaining may never reach zero, which is why onFinish also checks.
                elapsedTime+=1000
                val remaining=progCounter-elapsedTime
                val timerText = (remaining / 1000 / 60).toString() + ":" + (remaining / 1000 % 60).toString() + ":00"

                if(remaining >progCounter/3*2){

                    // The bars are QuizActivity's: the first ticks run on GeneratingPatientActivity,
                    // before they are set. gamingTimerText must be set before the first tick.
                    gamingProgeressbar?.progressDrawable = ResourcesCompat.getDrawable(currContex.resources, R.drawable.circular_progressbar_green, null)
                }
                else if(remaining >progCounter/3){

                    gamingProgeressbar?.progressDrawable = ResourcesCompat.getDrawable(currContex.resources, R.drawable.circular_progressbar_orange, null)

                }else{
                    gamingProgeressbar?.progressDrawable = ResourcesCompat.getDrawable(currContex.resources, R.drawable.circular_progressbar_red, null)
                    gamingProgeressbarRed?.progressDrawable = ResourcesCompat.getDrawable(currContex.resources, R.drawable.circular_progressbar_red, null)

                }

                gamingTimerText!!.text=timerText
                gamingProgeressbar?.progress=remaining
                gamingProgeressbarRed?.progress=remaining
                // Moving to the results screen happens here, or in onFinish below when the
                // ticks never brought remaining down to zero.
                if(remaining<=0){
                    try{
                        (gamingTimerContext as Activity).intent= Intent(this@AppManager, QuizResultsActivity::class.java)

                        val diagnosesJsonArray=JSONArray()
                        (gamingTimerContext as Activity).intent.putExtra("diagnoses",diagnosesJsonArray.toString())
                        (gamingTimerContext as Activity).intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity((gamingTimerContext as Activity).intent)
                        (gamingTimerContext as Activity).finish()
                    }catch (error:Exception){
                    }
                }

            }
            override fun onFinish() {
                // Calls closeGame only if the ticks left time on the clock. If onTick already
                // reached zero, it has already opened the results screen, so it is not opened
                // twice.
                if(progCounter-elapsedTime>0){
                    closeGame()
                }
            }

        }.start()
    }

    /**
     * Does the same navigation as the zero-time branch of onTick. Cast or start failures are
     * swallowed.
     */
    fun closeGame(){
        try{
            (gamingTimerContext as Activity).intent= Intent(this@AppManager, QuizResultsActivity::class.java)

            val diagnosesJsonArray=JSONArray()
            (gamingTimerContext as Activity).intent.putExtra("diagnoses",diagnosesJsonArray.toString())
            (gamingTimerContext as Activity).intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity((gamingTimerContext as Activity).intent)
            (gamingTimerContext as Activity).finish()
        }catch (error:Exception){
        }
    }


    /**
     * Order matters: instance is set first. prefs and apiController are then created before
     * dbmanager, and the SSL default is replaced before any HTTPS connections are made.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this

        prefs= SharedPrefs(applicationContext)
        apiController= APIController(ServiceVolley())

        // init with null key and trust managers uses the platform's default managers.
        // setDefaultSSLSocketFactory affects every HttpsURLConnection that this process creates
        // afterwards.
        val sslcontext: SSLContext = SSLContext.getInstance("SSL")
        sslcontext.init(null, null, SecureRandom())
        HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory())

        dbmanager = TerraDBOpenHelper(this)

    }

    /**
     * Kotlin's matches needs the whole string to fit the platform email pattern. An empty string
     * returns false.
     */
    fun isEmailValid(email: String): Boolean {
        return email.matches(Patterns.EMAIL_ADDRESS.toRegex())
    }

    /**
     * thisCls must be an Activity whose layout contains generating_patient_images_list. The grid
     * shows at most 9 posters, taken from quiz.images. Any failure, such as a failed cast or a
     * missing view, is ignored.
     */
    fun showQuizImages(thisCls:Context){
        try{
            val nineGridImageViewAdapter = object : NineGridImageViewAdapter<Poster>() {
                override fun onDisplayImage(context: Context, imageView: ImageView, t: Poster) {
                    // Images come only from imagesCache, keyed by the poster's url. A
                    // missing key shows no image.
                    imageView.setImageBitmap(imagesCache[t.url.toString()])
                }

                override fun onItemImageClick(
                    context: Context?,
                    index: Int,
                    list: MutableList<Poster>?
                ) {
                }

                // Shows the count it receives with a plus sign, for example "+3".
                override fun onMoreViewInfo(
                    textView: TextView,
                    items: MutableList<Poster>?,
                    count: Int
                ) {
                textView.text="+$count"
            }

            }

            val imgList=(thisCls as Activity).findViewById<NineGridImageView<Poster>>(R.id.generating_patient_images_list)

            imgList.visibility=View.VISIBLE
            imgList.setAdapter(nineGridImageViewAdapter)
            imgList.setSingleImgSize(120)
            imgList.setMaxSize(9)
            imgList.setImagesData(quiz.images)
        }catch (error:Exception){}
    }

    /**
     * Maps levels in buckets of five to title strings, so level 17 gives title_level_15. Levels of
     * 50 or more, and any negative level, fall through to title_level_50.
     */
    fun getLevelDescription(level:Int,currContext: Context):String{
        var levelDesc=""

        if(level>=0 && level<5){
            levelDesc=currContext.getString(R.string.title_level_1)
        }else if(level>=5 && level<10){
            levelDesc=currContext.getString(R.string.title_level_5)
        }else if(level>=10 && level<15){
            levelDesc=currContext.getString(R.string.title_level_10)
        }else if(level>=15 && level<20){
            levelDesc=currContext.getString(R.string.title_level_15)
        }else if(level>=20 && level<25){
            levelDesc=currContext.getString(R.string.title_level_20)
        }else if(level>=25 && level<30){
            levelDesc=currContext.getString(R.string.title_level_25)
        }else if(level>=30 && level<35){
            levelDesc=currContext.getString(R.string.title_level_30)
        }else if(level>=35 && level<40){
            levelDesc=currContext.getString(R.string.title_level_35)
        }else if(level>=40 && level<45){
            levelDesc=currContext.getString(R.string.title_level_40)
        }else if(level>=45 && level<50){
            levelDesc=currContext.getString(R.string.title_level_45)
        }else{
            levelDesc=currContext.getString(R.string.title_level_50)
        }

        return levelDesc
    }

    /**
     * currContex must be an Activity that holds the view with this id. The tint colour comes from
     * the Application's resources (activeTab), not from the caller's context.
     */
    fun colorIconById(currContex:Context,icon:Int,id:Int){
        val drawable:Drawable =
            AppCompatResources.getDrawable(currContex, icon)!!

        val wrapped = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(
            wrapped,
            ResourcesCompat.getColor(resources, R.color.activeTab,null)
        )


        (currContex as Activity).findViewById<ImageView>(id).background=drawable
    }

    /**
     * Uses px = dp × densityDpi / 160, so 16 dp at 480 dpi gives 48 px. A null context falls back
     * to the system display metrics.
     */
    fun convertDpToPixel(dp: Number, currContext: Context?): Float {
        val densityDpi = if (currContext != null) {
            currContext.resources.displayMetrics.densityDpi
        } else {
            Resources.getSystem().displayMetrics.densityDpi
        }
        return dp.toFloat() * (densityDpi.toFloat() / 160)
    }

    /**
     * Changes the passed list in place and returns that same list. When the item is of type
     * "order", the following items share its flag as long as their orderId is non-empty and equal
     * to the first following orderId. For example, with an order at index 2, orderId "7" at
     * indexes 3 and 4, and "8" at index 5, indexes 3 and 4 are marked and the loop stops at 5. A
     * position of -1 changes nothing.
     */
    fun changeFactorItemDeleted(position: Int,currVal: Int,currArr:ArrayList<Factor>): ArrayList<Factor>{
        var currArray=currArr

        if(position!=-1){
            currArray[position].deleted=currVal

            if(currArray[position].type=="order"){
                var orderDeleteId="-1"
                for(i in position+1..currArray.size-1){
                    if(currArray[i].orderId.length>0){
                        if(orderDeleteId=="-1"){
                            orderDeleteId=currArray[i].orderId
                        }

                        if(orderDeleteId==currArray[i].orderId){
                            currArray[i].deleted=currVal
                        }else{
                            break
                        }
                    }else{
                        break
                    }
                }
            }
        }

        return currArray
    }

    /**
     * Created lazily with the application context, so the queue is not tied to any Activity.
     */
    fun getRequestQueue(): RequestQueue? {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(applicationContext)
        return requestQueue
    }

    /**
     * An empty tag is replaced with TAG, so every queued request has a tag that
     * cancelPendingRequests can match.
     */
    fun <T> addToRequestQueue(request: Request<T>, tag: String) {
        request.tag = if (TextUtils.isEmpty(tag)) TAG else tag
        getRequestQueue()?.add(request)
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        request.tag = TAG
        getRequestQueue()?.add(request)
    }

    /**
     * Calling getRequestQueue here creates the queue if it does not exist yet, before cancelling
     * by tag.
     */
    fun cancelPendingRequests(tag: Any) {
        if (getRequestQueue() != null) {
            getRequestQueue()!!.cancelAll(tag)
        }
    }

    /**
     * context must be a FragmentActivity. The fragment is added on top of the container, and
     * commit is asynchronous, so the returned fragment is not attached yet when this returns.
     * Unlike the error helpers below, this method has no try, so a failed cast or commit reaches
     * the caller.
     */
    fun showJsonList(context:Context,containerId:Int,openMode: String="",selectMode:String="single",defVal:String):JsonListFragment{
        val transaction =
            (context as FragmentActivity).supportFragmentManager.beginTransaction()

        val dlF= JsonListFragment()
        val args = Bundle().apply {
            putString("open_mode", openMode)
            putString("select_mode", selectMode)
            putString("def_val", defVal)
        }

        dlF.arguments=args

        transaction.add(containerId, dlF)
        transaction.commit()

        return dlF
    }

    /**
     * Only "_RU" selects Russian, and every other value gives English. This differs from
     * setAppLocation, which uses other values as a language tag. The default argument reads prefs
     * with !! each time the method is called. On N and later, LocaleList.setDefault changes the
     * process-wide default list.
     */
    fun setLanguage(context: Context, currLang: String=prefs.getSelectedLanguages()!!): ContextWrapper {
        var locale:Locale?=null
        if(currLang=="_RU"){
            locale=Locale("ru")
        }else{
            locale=Locale("en")
        }

        var ncontext = context
        val res = ncontext.resources
        val config = res.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val localeList = LocaleList(locale)
            LocaleList.setDefault(localeList)
            config.setLocales(localeList)
            ncontext = ncontext.createConfigurationContext(config)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale)
            ncontext = ncontext.createConfigurationContext(config)
        } else {
            // Before API 17 there is no createConfigurationContext, so the existing Resources are
            // updated in place instead.
            config.locale = locale
            res.updateConfiguration(config, res.displayMetrics)
        }
        return ContextWrapper(ncontext)
    }

    /**
     * A stored "_RU" selects Russian and any other stored value is used directly as a language
     * tag. Locale.setDefault affects the whole process. applyOverrideConfiguration only works
     * before the wrapper's resources are first used.
     */
    fun setAppLocation(context:ContextThemeWrapper){
        val currLang=prefs.getSelectedLanguages()
        val locale = if(currLang=="_RU") Locale("ru") else Locale(currLang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        context.applyOverrideConfiguration(config)
    }



    /**
     * Shows a centred dialog without a title that closes itself after 1000 ms. The message view
     * exists only after show(), so it is looked up afterwards. Any failure, including a null
     * message view, is ignored.
     */
    fun showMessege(currContex:Context,message:String){
        try{
            val alertDialog: AlertDialog = AlertDialog.Builder(currContex)
                .setTitle("")
                .setMessage(message)
                .create()
            alertDialog.window?.setBackgroundDrawableResource(R.drawable.rounded_corners_white)
            alertDialog.window?.setGravity(Gravity.CENTER_HORIZONTAL)
            alertDialog.show()

            val messageText = alertDialog.findViewById<View>(android.R.id.message) as TextView?
            messageText!!.gravity = Gravity.CENTER

            Handler().postDelayed(
                {
                    alertDialog.dismiss()
                },
                1000 // value in milliseconds
            )
        }catch (error:Exception){}
    }

    /**
     * timestamp is in seconds. With diff set, anything younger than 60 s (including future times)
     * shows just_now, and 60 to 3600 s shows whole minutes, so 150 s gives "2 min ago". Older
     * timestamps fall through to the date format.
     */
    fun timestampToString(timestamp: Long,currTmlContext:Context,diff:Boolean=false):String{
        val date = Calendar.getInstance()
        date.timeInMillis = timestamp*1000

        if(diff){
            val diffDate=Calendar.getInstance(Locale.ENGLISH)
            val liveSec=(diffDate.timeInMillis - date.timeInMillis)/1000

            if(liveSec<60){
                return currTmlContext.getString( R.string.just_now)
            }else if(liveSec>=60 && liveSec<=3600){
                val minutes =liveSec/60
                return "${minutes.toInt()} ${currTmlContext.getString( R.string.min_ago)}"
            }
        }

        // Formats in the default locale and lowercases the result. The month token is then
        // capitalised and dots are removed, so in English "5 Mar, 03:07PM" becomes "5 mar,
        // 03:07pm" and then "5 Mar, 03:07pm".
        var datex = SimpleDateFormat("d MMM, hh:mmaa")
            .format(date.time).toLowerCase()
        var datexSplit=datex.split(" ").toMutableList()
        datexSplit[1]=datexSplit[1].capitalize()
        datex = datexSplit.joinToString(" ")
        return datex.replace(".","")
    }


    /**
     * mode is a top-level key in profile_info.json, and its value must be an array of objects. A
     * missing key or an empty array returns an empty list. A non-object element throws
     * ClassCastException, and a malformed file throws JSONException to the caller.
     */
    fun getJsonDataFromFile(mode: String):ArrayList<JsonItem> {
        if(profileInfo==null){
            val jsonFileString =
                BufferedReader(
                    InputStreamReader(
                        assets.open("profile_info.json")
                    )
                ).use { reader ->
                    reader.readText()
                }

            profileInfo= JSONObject(jsonFileString)
        }

        val arr:ArrayList<JsonItem> = ArrayList()


        if(profileInfo!=null && profileInfo!!.has(mode)){
            val data=profileInfo?.getJSONArray(mode)
            if(data!=null && data.length()>0){
                for (i in 0 until data.length()) {
                    val dt= data.get(i) as JSONObject
                    arr.add(JsonItem(dt,mode))
                }

                return arr
            }
        }

        return arr
    }

    /**
     * Both lists are stored in both directions, label to text and text to label. When keys
     * collide, later entries overwrite earlier ones. Missing keys in the file give empty lists, so
     * those loops add nothing. specialties?.size!! throws only when instance is null.
     */
    fun initLocalMap(currContex:Context) {
        val specialties=instance?.getJsonDataFromFile("key_specialties")

        localesMap[currContex.getString(R.string.all_specialities)]="All Specialties"
        localesMap["All Specialties"]=currContex.getString(R.string.all_specialities)

        for (i in 0 until (specialties?.size!!)) {
            localesMap[specialties!![i].label]=specialties[i].text
            localesMap[specialties[i].text]=specialties[i].label
        }

        val specialities=instance?.getJsonDataFromFile("specialities")

        for (i in 0 until (specialities?.size!!)) {
            localesMap[specialities!![i].label]=specialities[i].text
            localesMap[specialities[i].text]=specialities[i].label
        }
    }

    /**
     * An unmapped string comes back unchanged, so it is safe to pass in values that were never
     * registered.
     */
    fun translateLocalLocale(str:String):String{
        if(localesMap.containsKey(str)){
            return localesMap[str].toString()
        }

        return str
    }

    /**
     * The bundle set below carries quiz.diagnosesCount as diagnose_count, along with the open
     * mode, the check flag and the patient id. The fragment is returned so that callers can remove
     * it later.
     */
    fun showDiagnosesList(context:Context,containerId:Int,diagnoseOpenMode:Int=0,checkDiagnosesFirst:Boolean=false,patientID:String=""):Fragment{
        val transaction =
            (context as FragmentActivity).supportFragmentManager.beginTransaction()

        var dlF=DiagnosesListFragment()
        if(quiz.diagnosesCount>0){
            dlF=DiagnosesListFragment.newInstance(quiz.diagnosesCount);
        }

        val args = Bundle().apply {
            putInt("diagnose_open_mode", diagnoseOpenMode)
            putInt("diagnose_count", quiz.diagnosesCount)
            putBoolean("check_diagnoses_first", checkDiagnosesFirst)
            putString("patient_id", patientID)
        }

        dlF.arguments=args

        transaction.add(containerId, dlF)
        transaction.commit()

        return dlF
    }

    /**
     * selctedItems is passed to the fragment as one string, and gender defaults to "male".
     */
    fun showImageOpinionSelectList(context:Context,containerId:Int,selctedItems:String="",gender:String="male"){
        val transaction =
            (context as FragmentActivity).supportFragmentManager.beginTransaction()

        val dlF=OpinionImageFindingsListFragment()

        val args = Bundle().apply {
            putString("gender", gender)
            putString("selected_items", selctedItems)
        }

        dlF.arguments=args

        transaction.add(containerId, dlF)
        transaction.commit()
    }

    /**
     * Compares the status exactly against "closed", "private" and "public". Any other value,
     * including an empty one, shows the pending text on the green background.
     */
    fun caseStatusBarChange(patientInfo: PatientItem, statusText:MuliRegularTextView, currContext:Context){
        var title=patientInfo.status.capitalize()

        statusText.setText(title)

        if(patientInfo.status=="closed"){
            statusText.setText(currContext.getString(R.string.closed))
            statusText.setBackground(ContextCompat.getDrawable(currContext,R.drawable.rounded_corners_gray))
            statusText.setTextColor(Color.parseColor("#000000"))
        }else if(patientInfo.status=="private"){
            statusText.setText(currContext.getString(R.string._private))
            statusText.setBackground(ContextCompat.getDrawable(currContext,R.drawable.rounded_corners_red))
            statusText.setTextColor(Color.parseColor("#FF0051"))
        } else if(patientInfo.status=="public") {
            statusText.setText( currContext.getString(R.string._public))
            statusText.setBackground(ContextCompat.getDrawable(currContext,R.drawable.rounded_corners_green))

            statusText.setTextColor(Color.parseColor("#608073"))
        }else{
            statusText.setText( currContext.getString(R.string.pending))
            statusText.setBackground(ContextCompat.getDrawable(currContext,R.drawable.rounded_corners_green))

            statusText.setTextColor(Color.parseColor("#608073"))
        }

    }

    /**
     * Adds the fragment with no arguments and returns it so the caller can keep a reference to it.
     */
    fun showFactorsList(context:Context,containerId:Int): Fragment {

        val transaction =
            (context as FragmentActivity).supportFragmentManager.beginTransaction()

        val dlF=FactorsListFragment()
        transaction.add(containerId, dlF)
        transaction.commit()

        return dlF
    }

    fun showNewTermsAddList(context:Context,containerId:Int){
        val transaction =
            (context as FragmentActivity).supportFragmentManager.beginTransaction()

        val dlF=AdditionalTermsListFragment()
        transaction.add(containerId, dlF)
        transaction.commit()
    }

    /**
     * Like the other error helpers below, this adds its fragment on top of whatever the container
     * already holds and ignores any failure, such as a context that is not a FragmentActivity.
     */
    fun showConnectionError(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=NoNetworkConnectionFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    fun showRestError(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=RestErrorFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    fun showQuizExpired(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=QuizExpiredFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    fun showQuizDeleted(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=QuizDeletedFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    fun showQuizNotFound(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=QuizNotFoundFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    fun showSessionExpired(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=SessionExpiredFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    /**
     * Same pattern as the other error helpers: a plain add into containerId, with exceptions
     * swallowed.
     */
    fun showScoreEndedFragment(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=ScoreEndedFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    fun showNewVersionFragment(context:Context,containerId:Int){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=NewVersionFragment()
            transaction.add(containerId, dlF)
            transaction.commit()
        }catch (error:Exception){}
    }

    /**
     * Stores the new fragment in restFragment so removeFullScreenLoadingFragment can remove it.
     * Only the most recent one is tracked.
     */
    fun showLoadingInfo(context: Context,containerId: Int,text:String){
        try{
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()

            val dlF=FullScreenLoadingFragment.newInstance(text)
            restFragment=dlF
            transaction.add(containerId,dlF!!)
            transaction.commit()
        }catch (error:Exception){}
    }

    /**
     * Clears isShowenLoadingInfo before anything else, so the flag resets even when there is
     * nothing to remove or the remove fails.
     */
    fun removeFullScreenLoadingFragment(context:Context){
        try{
            isShowenLoadingInfo=false
            if(restFragment==null){
                return
            }
            val transaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()
            transaction.remove(restFragment!!)
            transaction.commit()
            restFragment=null
        }catch (error:Exception){}
    }

    /**
     * executeFlags runs first so the loading overlay is queued before the same Request object is
     * queued again, tagged with TAG.
     */
    fun repeatCallRestService(){
        if(lastRequest==null){
            return
        }

        executeFlags()
        addToRequestQueue(lastRequest!!, TAG)
    }

    /**
     * Records cntID so that a later retry through executeFlags places its overlay in the same
     * container. The overlay text is empty.
     */
    fun showFullScreenLoadingFragment(context:Context,cntID:Int){
        try{
            isShowenLoadingInfo=true
            lastRequestContainerId=cntID
            showLoadingInfo(context,cntID,"")
        }catch(error:Exception){}
    }

    /**
     * Acts only when the stored flags contain "loadingText" and no overlay is already showing. It
     * marks the overlay as shown before adding it in currentContext at lastRequestContainerId.
     */
    fun executeFlags(){
        if(lastRequestFlags.has("loadingText") && !AppManager.isShowenLoadingInfo){
            AppManager.isShowenLoadingInfo=true
            val txt=lastRequestFlags.getString("loadingText")
            showLoadingInfo(AppManager.currentContext!!,AppManager.lastRequestContainerId,txt)
        }
    }

    /**
     * Replaces the shared quiz. A JSONException from the Quiz constructor reaches the caller.
     */
    @Throws(JSONException::class)
    fun createQuiz(patient:JSONObject,currContex:Context){
        quiz=Quiz(currContex,patient)
     }

    /**
     * NEW_TASK is required because this starts an activity from the Application context. If no app
     * can handle the URI, ActivityNotFoundException reaches the caller.
     */
    fun goToLink(url:String){
        var i = Intent(Intent.ACTION_VIEW)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Adds up the prices as Floats. An empty list returns 0.
     */
    fun getTotalPrice(arr:ArrayList<FactorTerm>):Float{
        var totalPrice:Float=0F

        for(i in 0 until arr.size){
            totalPrice+=arr[i].price
        }

        return totalPrice
    }

    /**
     * Each highlight inserts positionFromHtml at positionFrom and positionToHtml at positionTo,
     * counted as offsets in factorsStr. When two highlights share an offset, the closing markup is
     * put before the opening markup, in either order of input, so one range closes before the next
     * opens. For example, "abcdef" with from 1 and to 3 using "<b>" and "</b>" gives
     * "a<b>bc</b>def". An offset beyond the string length makes subSequence throw.
     */
    @Throws(JSONException::class)
    fun generateFactorHtml(positionsList:JSONArray,factorsStr:String):String{
        var currPositions=HashMap<Int,String>()

        for (i in 0 until positionsList.length()) {
            val item= positionsList.get(i) as JSONObject
            val positionItem=QuestionHighlightItem(item)

            if(currPositions.containsKey(positionItem.positionTo)){
                currPositions[positionItem.positionTo]=positionItem.positionToHtml + currPositions[positionItem.positionTo]
            }else{
                currPositions[positionItem.positionTo]=positionItem.positionToHtml
            }

            if(currPositions.containsKey(positionItem.positionFrom)){
                currPositions[positionItem.positionFrom]=currPositions[positionItem.positionFrom]+positionItem.positionFromHtml
            }else{
                currPositions[positionItem.positionFrom]=positionItem.positionFromHtml
            }
        }

        // Insert from the highest position down so earlier insertions don't shift later offsets
        var sortedPositions=currPositions.toSortedMap(compareBy<Int> { -it })
        var htmlReplaceStr=factorsStr
        for ((key, value) in sortedPositions) {
            htmlReplaceStr=htmlReplaceStr.subSequence(0,key).toString()+value+htmlReplaceStr.subSequence(key,htmlReplaceStr.length).toString()
        }

        return htmlReplaceStr
    }
}
