/*
 * Shows the user's contacts in a paged, searchable list and lets the user open, mute or remove a
 * contact. All loading goes through loadFriedsList, which posts "get_contacts" with an offset, a
 * page size and a filter. The reply handler appends the page to friendsList and builds or
 * refreshes the adapter. The fields from, filter, firstCall and lastCall hold the paging state.
 * Search, reload and the mute and remove actions all reset that state and then call startShowing,
 * which allows exactly one fresh first-page request per reset.
 */
package com.evvara.terramedicum.Main.Fragments.Friends

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.SearchView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Main.Fragments.Friends.Adapters.FriendsListAdapter
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.AccountAddInfoItem
import com.evvara.terramedicum.Models.FriendItem
import com.evvara.terramedicum.Utils.Components.StandartRegularButton
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import org.json.JSONObject

class FriendsListFragment : Fragment(), View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Offset sent as "from" for the next page; it grows by the size of each accepted page and goes
     * back to 0 on every reset.
     */
    private var from = 0
    /**
     * Replaced by a new list on every reset rather than cleared, so the adapter built for the
     * first page is handed the new list again.
     */
    var friendsList = ArrayList<FriendItem>()
    /**
     * Filled only while the first page is being built.
     */
    var profileList = ArrayList<AccountAddInfoItem>()
    /**
     * Set once a page comes back shorter than count; it stops loadMoreFriends from requesting
     * further pages.
     */
    private var lastCall = false
    private lateinit var currContex: Context
    lateinit var friendsListView: ListView
    lateinit var friendListAdapter: FriendsListAdapter

    /**
     * Page size sent as "count"; a reply with fewer items marks the end of the list.
     */
    private var count = 50
    /**
     * True from the moment a search is scheduled until any get_contacts reply arrives; while it is
     * set, new text changes schedule nothing.
     */
    private var searchPending = false
    /**
     * Query the current list was requested with; replies carrying a different filter are dropped.
     */
    private var filter = ""
    /**
     * Lets startShowing send one request, then blocks it until a reset sets this back to true.
     */
    private var firstCall = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friends_list, container, false)
    }

    /**
     * Keeps the context for the casts to Activity and NavigationBarActivity used across this
     * class.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
        (context as Activity).window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        friendsListView = view.findViewById<ListView>(R.id.friends_list_view)!!

        // The boolean from hideSoftInputFromWindow becomes the touch result, and a true result
        // from onTouch consumes that touch event.
        friendsListView.setOnTouchListener(object:View.OnTouchListener{
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                val imm: InputMethodManager =
                    currContex.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                return imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
            }

        })

        val backArrow = view.findViewById<ImageView>(R.id.back_arrow_friends_list)
        backArrow.setOnClickListener(this)

        val btnInvitation = view.findViewById<StandartRegularButton>(R.id.friends_list_invite_frends)
        btnInvitation.setOnClickListener(this)

        val search = view.findViewById<SearchView>(R.id.search_oponents_view_bar)
        searchPending = false

        // Keeps the search field expanded so it can take focus and show its query straight away.
        search.setIconifiedByDefault(false)
        search.requestFocus()

        search.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            override fun onQueryTextChange(newText: String?): Boolean {
                // Only the first change in a burst schedules a search; the delayed task reads the
                // query text as it is when the delay ends.
                if (!searchPending){
                    searchFriends()
                }
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

        })

        // firstCall is still true at this point, so this sends the first page request with an
        // empty filter.
        startShowing()
    }

    /**
     * Debounces typing: it waits 750 ms on the main looper, then resets paging and requests page
     * one with the current query.
     */
    fun searchFriends(){

        val searchInput = getView()?.findViewById<SearchView>(R.id.search_oponents_view_bar) as SearchView

        searchPending = true
        // Wait before querying so that fast typing triggers a single request
        Handler().postDelayed(
            {
                // The worker thread does nothing itself but post back to the UI thread, so every
                // state change below happens on the main thread.
                Thread(Runnable {
                    (currContex as Activity).runOnUiThread{
                        // If the user types "a", "ab" and "abc" within 750 ms, only "a" schedules
                        // a search, and the query read here is "abc".
                        val filterStr = searchInput.query.toString()
                        filter = filterStr
                        // Resets paging just as reload does, but also replaces the filter.
                        from = 0
                        firstCall = true
                        lastCall = false
                        friendsList = ArrayList()
                        startShowing()
                    }
                }).start()
            }, 750)
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        (currContex as Activity).window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    /**
     * Guarded by firstCall, so repeated calls after a reset send only one first-page request.
     */
    fun startShowing(){
        if (firstCall) {
            firstCall = false
            val params = JSONObject()
            params.put("from", from)
            params.put("count", count)
            params.put("filter", filter)

            loadFriedsList(params)
        }
    }

    /**
     * Requests the next page at the current offset, unless the last page has already been seen.
     */
    fun loadMoreFriends(){
        if (!lastCall){
            val params = JSONObject()
            params.put("from", from)
            params.put("count", count)
            params.put("filter", filter)
            loadFriedsList(params)
        }
    }

    override fun onClick(view: View?) {
        when(view?.id){

            R.id.back_arrow_friends_list->{
                closeFragment()
            }

            // Needs the host activity to be a NavigationBarActivity; any other host makes this
            // cast throw.
            R.id.friends_list_invite_frends->{
                (currContex as NavigationBarActivity).startSimpleInvitationActivity()
            }
        }
    }

    /**
     * Hides the keyboard before the view goes away, then removes this fragment in its own
     * transaction.
     */
    fun closeFragment(){
        val running = (context?.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager

        running.hideSoftInputFromWindow(view!!.windowToken, 0)

        val fragmentTransaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()

        fragmentTransaction.remove(this)
        fragmentTransaction.commit()

        val appMgr = AppManager.getInstance()
        appMgr?.setFrmPaused()
    }

    /**
     * Called only after the first non-empty page has built the adapter, so both listeners are
     * attached once per adapter.
     */
    fun setOnListItemClick(){

        friendsListView.setOnItemClickListener(object :AdapterView.OnItemClickListener{
            override fun onItemClick(p0: AdapterView<*>?, p1: View?, i: Int, p3: Long) {
                // Ignores taps on positions beyond the loaded items.
                if (i >= friendsList.size) return
                (currContex as NavigationBarActivity).openFriendChallengeHistory(friendsList[i].id, friendsList[i].fullName, friendsList[i].selfPoints, friendsList[i].opponentPoints)
            }

        })
        friendsListView.onItemLongClickListener = this
    }

    /**
     * Shows a popup with a mute toggle and a remove action for the contact that was pressed.
     */
    override fun onItemLongClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long): Boolean {

        val popup = PopupMenu(currContex, p1)
        // The try also catches an out-of-range position and any failure in the reflection; the
        // failure is printed and no popup is shown.
        try{
            popup.inflate(R.menu.list_item_options)
            val fieldPopup = popup.javaClass.declaredFields

            // Force the popup to show the item icons through its private helper
            for(elem in fieldPopup){
                // Looks up setForceShowIcon on the runtime class of the helper object and calls it
                // with true.
                if ("mPopup" == elem.name){
                    elem.isAccessible = true
                    val menuPopupHelper = elem.get(popup)
                    val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                    val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.java)
                    setForceIcons.invoke(menuPopupHelper, true)
                    break
                }
            }
            // Item 0 is the mute toggle; its icon and title follow the contact's current isMuted
            // flag.
            if (friendsList[position].isMuted){
                popup.menu.getItem(0).setIcon(R.drawable.bell_notification_mute)
                popup.menu.getItem(0).setTitle(R.string.mute)
            }else{
                popup.menu.getItem(0).setIcon(R.drawable.bell_notification)
                popup.menu.getItem(0).setTitle(R.string.unmute)
            }

            // Kept so that a menu choice made after the list was replaced can be detected.
            val contact = friendsList[position]
            popup.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener{
                override fun onMenuItemClick(view: MenuItem?): Boolean {
                    // The check compares object identity. Any reset builds new FriendItem objects,
                    // so after a search or reload even the same contact fails it, and the choice
                    // is ignored.
                    if (friendsList.getOrNull(position) !== contact) return true
                    if (view?.itemId == R.id.menu_option_subscribe){
                        muteContact(position)
                    }else if (view?.itemId == R.id.menu_option_remove){
                        removeContact(position)
                    }

                    return true
                }
            })

            popup.show()

        }catch (e:Exception){
            e.printStackTrace()
        }
        // Always consumes the long press, so no normal item click follows it, even when the popup
        // failed.
        return true
    }

    /**
     * Asks for confirmation first; only the Yes button sends the request.
     */
    fun removeContact(position: Int){
        val dialog = AlertDialog.Builder(currContex)
            .setTitle(R.string.are_you_sure_you_whant_to_remove_contact)
            .setNeutralButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) { di, i ->
                if (i == DialogInterface.BUTTON_POSITIVE){
                    val callbackObject = JSONObject()
                    val params = JSONObject()
                    // The id is read when Yes is pressed, using the position passed in when the
                    // menu item was chosen.
                    params.put("contact_id", friendsList[position].id)

                    AppManager.apiController.post(
                        "remove_contact",
                        currContex,
                        R.id.navigation_bar_activity,
                        params,
                        callbackObject)
                    {
                        // Reloads the whole list from offset 0 so the removed contact disappears.
                        reload()
                    }
                }
            }
            .setNegativeButton(R.string.no, null)
            .create()
        dialog.show()
    }

    fun muteContact(position: Int){
        val callbackObject = JSONObject()
        val params = JSONObject()
        params.put("contact_id", friendsList[position].id)
        // Sends the opposite of the current state: a muted contact gets mute 0, an unmuted one
        // gets mute 1.
        if (friendsList[position].isMuted){
            params.put("mute", 0)
        }else{
            params.put("mute", 1)
        }

        AppManager.apiController.post(
            "mute_contact",
            currContex,
            R.id.navigation_bar_activity,
            params,
            callbackObject)
        {
            reload()
        }
    }

    /**
     * Keeps the current filter, so a reload after mute or remove shows the same search results
     * from the start.
     */
    fun reload(){
        firstCall = true
        lastCall = false
        from = 0
        friendsList = ArrayList()
        startShowing()
    }

    /**
     * Posts the request and merges the reply into the list; the reply handler also keeps the
     * paging fields up to date.
     */
    fun loadFriedsList(params: JSONObject){

        val callbackObject = JSONObject()


        AppManager.apiController.post("get_contacts",
        currContex,
        R.id.navigation_bar_activity,
            params,
            callbackObject)
        {
            // Cleared on every reply, including stale ones, so the next text change can schedule a
            // search again.
            result ->
            searchPending = false
            // The reply is assumed non-null. A reply without "contacts", or one requested for an
            // offset or filter that is no longer current, changes nothing.
            if (result!!.has("contacts") && params.optInt("from") == from && params.optString("filter") == filter){

                // Example: "ab" is requested at from 0, and the user then searches "abc". The "ab"
                // reply no longer matches the filter and is dropped.
                val list = result.getJSONArray("contacts")
                if (list.length() > 0){

                    val view = getView()
                    if (view != null){
                        val empty = view.findViewById<StandartRegularTextView>(R.id.friends_list_empty_msg)
                        empty?.visibility = View.GONE
                    }

                    from +=  list.length()
                    // Example with count 50: a 50-item page moves from from 0 to 50 and leaves
                    // lastCall false; a 30-item page after that moves it to 80 and sets lastCall.
                    if (list.length() < count){
                        lastCall = true
                    }

                    // An empty friendsList means this is the first page after a reset, so a new
                    // adapter and new listeners are set up.
                    if (friendsList.size == 0){

                        val itemsNum = list.length()
                        for (i in 0 until itemsNum) {

                            friendsList.add(FriendItem(list.getJSONObject(i)))
                            profileList.add(AccountAddInfoItem(list.getJSONObject(i), currContex))
                        }

                        // The adapter receives this fragment along with the list.
                        friendListAdapter = FriendsListAdapter((currContex as Activity), this, friendsList)
                        friendsListView.adapter = friendListAdapter

                        setOnListItemClick()
                    }else{
                        // Later pages are appended and pushed to the existing adapter.
                        var itemsNum = list.length()
                        for (i in 0 until itemsNum) {
                            friendsList.add(FriendItem(list.getJSONObject(i)))
                        }
                        friendListAdapter.setElements(friendsList)
                    }

                }else{//make interface empty

                    // An empty reply shows the empty message only when nothing is loaded; an empty
                    // page after earlier items changes nothing.
                    if (friendsList.size == 0){

                        val view = getView()
                        if (view != null){
                            val empty = view.findViewById<StandartRegularTextView>(R.id.friends_list_empty_msg)
                            empty?.visibility = View.VISIBLE
                        }

                        friendListAdapter = FriendsListAdapter((currContex as Activity), this, friendsList)
                        friendsListView.adapter = friendListAdapter
                    }

                }
            }
        }
    }
}
