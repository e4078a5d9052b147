/*
 * Shows the current quiz's opponents as a paged, searchable list from the "get_contacts" endpoint,
 * and lets the user challenge one or several of them. Search text and the fields from, firstCall
 * and lastCall drive paging: startShowing requests the first page, and loadMore requests later
 * ones. Each response either builds the list or appends to it. Tapping a row challenges just that
 * opponent, while long-pressing rows checks them for a group challenge. Both go through one
 * confirmation popup, whose Yes button posts the challenge and leaves the screen. While the popup
 * is shown, isPopupActive blocks the other buttons and list gestures.
 */
package com.evvara.terramedicum.Quiz

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SearchView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Models.OppenentItem
import com.evvara.terramedicum.Quiz.Adapters.YourOpponentsListAdapter
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Components.StandartRegularButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView
import com.evvara.terramedicum.Utils.Constants

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

class ChallengeOpponentActivity : BaseActivity(), View.OnClickListener, AdapterView.OnItemLongClickListener {
    lateinit var foundOpponentsList: ListView
    /**
     * Created only once the first non-empty page arrives, so it stays null until then and calls on
     * it are skipped.
     */
    private var adapeter: YourOpponentsListAdapter? = null
    /**
     * Every opponent loaded for the current filter, in server order; row positions index into it.
     */
    private var currItems = ArrayList<OppenentItem>()
    private var isPopupActive: Boolean = false;
    private var firstCall = true
    private var lastCall = false
    /**
     * Offset of the next page to request, advanced by the number of contacts each response
     * returns.
     */
    private var from = 0
    /**
     * Page size sent with every request, and the threshold that detects the last page.
     */
    private var count = 20
    /**
     * Row chosen by a plain tap, or -1 when the popup is confirming the checked rows instead.
     */
    private var selectedPosition = -1
    /**
     * Current search text; each request carries a copy so late responses for an older search can
     * be recognised.
     */
    private var filter: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_opponent)
        val drawable = AppCompatResources.getDrawable(this, R.drawable.icon_square_and_arrow)!!
        val wrappedDrawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(wrappedDrawable, ResourcesCompat.getColor(resources, R.color.activeTab, null))
        findViewById<ImageView>(R.id.call_opponent_icon).background = drawable
        findViewById<ImageView>(R.id.back_arrow_choose_your_opponent).setOnClickListener(this)
        findViewById<ImageView>(R.id.call_opponent_icon).setOnClickListener(this)

        findViewById<StandartRegularButton>(R.id.choose_other_oponents_btn).setOnClickListener(this)
        findViewById<Button>(R.id.confirm_oponents_btn).setOnClickListener(this)

        findViewById<StandartRegularTextView>(R.id.challenge_confirm_no).setOnClickListener(this)
        findViewById<StandartRegularTextView>(R.id.challenge_confirm_yes).setOnClickListener(this)
        findViewById<View>(R.id.challenege_patient_backroud_disable).setOnClickListener(this)

        findViewById<SearchView>(R.id.search_oponents_view_bar).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // A new filter restarts the list from the beginning
                filter = newText!!
                from = 0
                // A fresh list is assigned rather than cleared, so the existing adapter keeps
                // showing the old rows until the new first page rebuilds the list view.
                currItems = ArrayList()
                firstCall = true
                lastCall = false
                startShowing()
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
        })
        startShowing()
    }

    public fun startShowing() {
        // firstCall is set back to true only by a new search; later pages go through loadMore.
        if (firstCall) {
            firstCall = false
            val params = JSONObject()
            params.put("from", from)
            params.put("count", count)
            params.put("filter", filter)
            params.put("competition", AppManager.prefs.currentQuiz)
            loadOpponentsList(params)
        }
    }

    /**
     * Requests the page starting at from, with the same parameters as the first page, until a
     * short page has set lastCall.
     */
    public fun loadMore() {
        if (!lastCall) {
            val params = JSONObject()
            params.put("from", from)
            params.put("count", count)
            params.put("filter", filter)
            params.put("competition", AppManager.prefs.currentQuiz)
            loadOpponentsList(params)
        }
    }

    /**
     * Posts the request and handles the reply in a callback that either builds the list or appends
     * a page to it.
     */
    fun loadOpponentsList(params: JSONObject) {
        val results = JSONObject()
        AppManager.apiController.post("get_contacts", this, R.id.opponent_items_full_list_root_view, params, results) { result: JSONObject? ->
            val response = result!!
            // Drops replies to a search the user has since changed. Otherwise typing "ab" could
            // show results for "a" after those for "ab".
            if (params.optString("filter") != filter) {
                return@post
            }
            if (response.has("count")) {
                // The hint text is rebuilt from the server's count each time a reply carries one.
                findViewById<MuliRegularTextView>(R.id.tap_and_hold_hint).text = getString(R.string.tap_and_hold_hint1) + response.getString("count") + " " + getString(R.string.tap_and_hold_hint2)
            }
            if (response.has("contacts")) {
                val contacts = response.getJSONArray("contacts")

                // An empty page returns before from or lastCall change. It shows the empty message
                // only if nothing was loaded before.
                if (contacts.length() == 0) {
                    if (currItems.size == 0) {
                        findViewById<StandartRegularTextView>(R.id.oponents_list_empty_msg)?.visibility = View.VISIBLE

                    }
                    return@post
                }
                findViewById<StandartRegularTextView>(R.id.oponents_list_empty_msg)?.visibility = View.GONE
                // Example with count 20: a first page of 20 moves from to 20 and leaves lastCall
                // false. A second page of 7 moves it to 27 and sets lastCall.
                from += contacts.length()
                // A short page means there is nothing more to load
                if (contacts.length() < count) {
                    lastCall = true
                }
                // An empty currItems means this is the first page for the filter, so a new adapter
                // is built over the list. Later pages pass only the new items to addElements.
                if (currItems.size == 0) {
                    for (i in 0 until contacts.length()) {
                        val next = contacts.getJSONObject(i)
                        val currEl = OppenentItem(next)
                        currItems.add(currEl)
                    }
                    initListView();
                } else {
                    val nAdded = ArrayList<OppenentItem>()
                    for (i in 0 until contacts.length()) {
                        val next = contacts.getJSONObject(i)
                        val currEl = OppenentItem(next)
                        currItems.add(currEl)
                        nAdded.add(currEl)
                    }
                    adapeter?.addElements(nAdded)
                }
            }
        }
    }

    /**
     * Binds a new adapter to the current item list and wires both tap handlers. It runs again for
     * each new search.
     */
    fun initListView() {
        foundOpponentsList = findViewById<ListView>(R.id.oponents_list)
        adapeter = YourOpponentsListAdapter(this, currItems)
        foundOpponentsList.adapter = adapeter
        foundOpponentsList.onItemLongClickListener = this
        foundOpponentsList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Already played opponents are never challenged, and the position check ignores
                // any row beyond the loaded items.
                if (position < currItems.size && currItems[position].played == 0 && !isPopupActive) {
                    showChallengeDialog(position)
                }
            }

        };
    }

    /**
     * Marks one adapter item and then scans every item, so the buttons follow whether any
     * selection remains.
     */
    fun setItemInfo(position: Int, selected: Boolean) {
        adapeter?.itemsList?.get(position)?.selected = selected
        var atLeastOneSelected = false
        // Assumes the adapter exists; it is only called after the first page has created it.
        for (i in 0..((adapeter?.itemsList?.size)!! - 1)) {
            if (adapeter?.itemsList?.get(i)?.selected!!) {
                atLeastOneSelected = true
                break
            }
        }
        // The confirm button replaces the share button while any opponent is selected
        if (atLeastOneSelected) {
            findViewById<Button>(R.id.confirm_oponents_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.choose_other_oponents_btn).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.confirm_oponents_btn).visibility = View.GONE
            findViewById<Button>(R.id.choose_other_oponents_btn).visibility = View.VISIBLE
        }
    }

    /**
     * Starts or extends multi-selection. Returning true consumes the press, so the plain tap
     * handler does not also open the popup.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
        if (isPopupActive) {
            return false
        }
        // Played opponents and out-of-range positions cannot be checked.
        if (position >= currItems.size || currItems[position].played > 0) {
            return false
        }
        // Turns on checkboxes for all rows; the refresh below redraws them together with the new
        // selection.
        adapeter?.showCheckBox = true
        setItemInfo(position, true)
        adapeter?.notifyDataSetChanged()
        return true
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.back_arrow_choose_your_opponent -> {
                if (!isPopupActive) {
                    // Calls the superclass directly, leaving this screen without a challenge.
                    super.onBackPressed()
                }
            }
            R.id.call_opponent_icon -> {
                if (!isPopupActive) {
                    openInvitationActivity()
                }
            }
            R.id.confirm_oponents_btn -> {
                if (!isPopupActive) {
                    showChallengeDialog()
                }
            }
            R.id.choose_other_oponents_btn -> {
                if (!isPopupActive) {
                    openShareStandartApp()
                }
            }
            // Yes, No and a tap on the dimmed backdrop all close the popup and release
            // isPopupActive; only Yes sends the challenge.
            R.id.challenge_confirm_yes -> {
                isPopupActive = false;
                findViewById<View>(R.id.layout_challenege_confirmation_popup).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable).visibility = View.GONE
                // selectedPosition was stored when the popup opened, so the same single row or
                // checked set is sent.
                challengeOpponents(selectedPosition)
            }
            R.id.challenge_confirm_no -> {
                isPopupActive = false;
                findViewById<View>(R.id.layout_challenege_confirmation_popup).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable).visibility = View.GONE
            }
            R.id.challenege_patient_backroud_disable -> {
                isPopupActive = false;
                findViewById<View>(R.id.layout_challenege_confirmation_popup).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable).visibility = View.GONE
            }
        }
    }

    /**
     * With a position, the popup names only that opponent. With the default -1 it joins every
     * checked name, for example "Anna, Ben".
     */
    fun showChallengeDialog(position: Int = -1) {
        isPopupActive = true;
        selectedPosition = position
        var selectedText = ""
        // Sets isPopupActive first, so list gestures and navigation buttons ignore input while the
        // popup is shown.
        if (position != -1) {
            selectedText = currItems[position].fullName
        } else {
            for (i in 0..(currItems.size - 1)) {
                if (currItems[i].selected) {
                    if (selectedText.length > 0) {
                        selectedText += ", "
                    }
                    selectedText += currItems[i].fullName
                }
            }
        }
        // Uses the last diagnosis of the current quiz result, so that result must hold at least
        // one diagnosis.
        val diagnoses = AppManager.quizResult.diagnoses
        val diagnoze = diagnoses.get(diagnoses.size - 1).text;

        findViewById<StandartRegularTextView>(R.id.challenge_confirm_messege).text = getString(R.string.challenge_confirmation_msg).replace("__USER_NAME__", selectedText, false)
        findViewById<StandartRegularTextView>(R.id.challenge_confirm_description).text = AppManager.quiz?.getTitleText(this) +
                "\n" +
                diagnoze +
                "\n" +
                getString(R.string.level_low) +
                " " +
                AppManager.quizResult.level


        // The backdrop is shown along with the popup and also catches taps as a way to cancel.
        findViewById<RelativeLayout>(R.id.challenege_patient_backroud_disable).visibility = View.VISIBLE
        findViewById<View>(R.id.layout_challenege_confirmation_popup).visibility = View.VISIBLE
    }

    /**
     * Collects the ids to challenge, posts them with the quiz and its level, and closes the screen
     * once the server has replied.
     */
    fun challengeOpponents(position: Int = -1) {
        val currentIds = JSONArray()
        for (i in 0..(currItems.size - 1)) {
            // A tapped row is sent alone; position -1 sends the checked items.
            if ((position == -1 && currItems[i].selected) || i == position) {
                currentIds.put(currItems[i].id)
            }
        }
        val results = JSONObject()
        val params = JSONObject()
        params.put("count", 10)
        params.put("contacts", currentIds)
        params.put("competition", AppManager.prefs.currentQuiz)
        params.put("level", AppManager.quiz?.level)
        AppManager.apiController.post("chalange_contacts", this, R.id.opponent_items_full_list_root_view, params, results) {
            // Runs only inside the reply callback, so the screen stays open until the request
            // completes.
            onBackPressed();
        }
    }

    /**
     * Builds a share link for the quiz, adds it to a ready-made message and hands both to the
     * system share sheet as plain text.
     */
    fun openShareStandartApp() {
        val message = getString(R.string.simple_challange_text)

        // The referral link is encoded whole because it travels as a single query value inside the
        // outer link.
        val refLink = URLEncoder.encode("https://links.example/?id=${AppManager.prefs.userId}&uid=${AppManager.prefs.currentQuiz}&user_from_type=user&user_from=${AppManager.prefs.userId}", "utf-8")

        var titleText = resources.getString(R.string.preview_title).toString();
        // Fills the preview title's placeholders with the user's name and the quiz level; both
        // must be non-null here.
        titleText = titleText.replace("_name_surname", AppManager.prefs.profileFullName!!, false)
        titleText = titleText.replace("_quiz_level", AppManager.quiz!!.level!!, false)
        titleText = URLEncoder.encode(titleText, "utf-8")

        // Complaint markers become spaces, and the text is cut to 50 characters before the
        // ellipsis so the preview description stays short.
        var descriptionText = AppManager.quiz!!.getTitleText(this) + ", " + AppManager.quiz!!.getComplains().replace("___ENTER___"," ",false).take(50) + "..."
        descriptionText = URLEncoder.encode(descriptionText, "utf-8")

        var imageURL = Constants.PREVIEW_IMAGE_URL
        // The title, description and image address are each encoded so their spaces, commas and
        // ampersands cannot break the outer query string.
        imageURL = URLEncoder.encode(imageURL, "utf-8")

        val tempURL = """https://links.example/?link=""" +
                refLink +
                """&ibi=com.evvara.terramedicum&isi=YOUR_APP_STORE_ID&apn=com.evvara.terramedicum&st=""" +
                titleText +
                """&sd=""" +
                descriptionText +
                """&si=""" + imageURL
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.simple_challange_subject))
        // The link is appended directly after the message text, with no separator added here.
        intent.putExtra(Intent.EXTRA_TEXT, message + tempURL)
        intent.type = "text/plain"
        startActivity(intent)
    }

    /**
     * Opens the invitation screen and passes the value from generateUrl under the "deepLink" key.
     */
    fun openInvitationActivity() {
        val intent = Intent(this, InvitationActivity::class.java)
        intent.putExtra("deepLink", generateUrl())
        startActivity(intent)
    }

    fun generateUrl(): String {
        return ""
    }
}
