/*
 * Robolectric tests of the Tops tab, drawn with native graphics so image pixels can be read back.
 * The helpers call the server API directly to make other accounts, set profiles and finish
 * quizzes, so server state can be built before the app starts or while it is showing. signedIn
 * runs a first launch that makes the account, hands its credentials to a setup block, then
 * launches again and waits for leaderboard rows. The rows, tab, pull and awardColour helpers read
 * views back as text or pixels, and the tests compare them with points read from the server under
 * AppRun.locked.
 */
package com.evvara.terramedicum

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.evvara.terramedicum.Main.Fragments.Achievements.AchievementsCategoriesFragment
import com.evvara.terramedicum.Main.Fragments.Leaderboard.Fragments.LeaderboardViewFragment
import com.evvara.terramedicum.Main.Fragments.Leaderboard.SubscriptionsSpecialitiesFragment
import com.evvara.terramedicum.Main.Fragments.LevelUpInfo.LevelUpInfoActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.evvara.terramedicum.Quiz.QuizActivity
import com.evvara.terramedicum.Quiz.QuizResultsActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** The Tops tab (jobs.md 2.3): leaderboards, speciality packages, the level ladder, achievements. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TopsTest {
    /**
     * A per-instance suffix so the names, countries and universities made here match no account
     * left on the shared server by another test; a nanoTime of 123456789 gives "t456789".
     */
    private val tag = "t" + System.nanoTime() % 1000000
    /**
     * A getter, so each use reads the server's state at that moment.
     */
    private val state get() = AppRun.server.state

    /**
     * Sends the credentials and then the extra pairs, and check throws with the path and the reply
     * if the server answered with an error, so setup fails where it went wrong.
     */
    private fun call(path: String, auth: Map<String, String>, vararg more: Pair<String, String>): JSONObject {
        // Turning the map into a list gives its pairs in order, ready for the vararg spread.
        val out = AppRun.api(path, *(auth.toList() + more).toTypedArray())
        check(!out.has("error")) { "$path: $out" }
        return out
    }

    /** Quizzes played on another device of this account: true for the right diagnosis, false for a wrong one. */
    private fun play(auth: Map<String, String>, vararg wins: Boolean, spec: String = "") = wins.forEach { win ->
        val q = call("create_quiz", auth, *(if (spec.isEmpty()) arrayOf() else arrayOf("specialization" to spec)))
        // A win answers with the text after the first space of quiz_internal_info; a loss answers
        // "none".
        val code = if (win) q.getString("quiz_internal_info").substringAfter(' ') else "none"
        // The answer goes as a JSON array string holding one object with the code.
        call("finish_quiz", auth, "diagnoses" to JSONArray().put(JSONObject().put("code", code)).toString())
    }

    /**
     * Empty country or university strings are sent as they are, so that field is blank on the
     * server.
     */
    private fun profile(auth: Map<String, String>, name: String, country: String = "", university: String = "") = call("update_user_data", auth,
        "data" to JSONObject().put("fullName", name).put("country", country).put("university", university).toString())

    /** Another user: a new account with a profile. */
    private fun player(name: String, country: String = "", university: String = ""): Map<String, String> {
        val me = AppRun.api("get_session_id", "create" to "1").getJSONObject("user_data")
        // The new account's profile is set before its credentials are returned.
        return mapOf("user_id" to me.getString("id"), "token" to me.getString("token")).also { profile(it, name, country, university) }
    }

    /** A returning user, whose account (made by the first start) gets [setup] before the app starts again on the Tops tab. */
    private fun signedIn(setup: (Map<String, String>) -> Unit = {}): AppRun {
        val run = AppRun().launch()
        // Marked as registered so the second launch is routed as a returning user.
        AppManager.prefs.userRegistered = true
        // setup acts on the server with the app's own credentials while the app is between
        // launches.
        setup(mapOf("user_id" to AppManager.prefs.userId!!, "token" to AppManager.prefs.token!!))
        // check throws "no leaderboard" if rows never appear, so every test starts with the list
        // already filled.
        return run.launch().also { check(it.until { rows(it).isNotEmpty() }) { "no leaderboard" } }
    }

    /**
     * The server's record of this account; !! throws if the server does not know the stored id.
     */
    private val me get() = state.users[AppManager.prefs.userId]!!
    /**
     * Takes the first user with that full name; the tag in every name keeps the match to one
     * account.
     */
    private fun points(name: String) = AppRun.locked { users.values.first { it.fullName == name }.points }

    private fun texts(v: View) = Acct.texts(v)

    private fun text(run: AppRun, id: Int) = run.view<TextView>(id).text.toString()
    /**
     * isShown is false when the view or any of its ancestors is not visible, so a hidden popup
     * counts as not shown.
     */
    private fun shown(run: AppRun, id: Int) = run.view<View>(id).isShown

    /** Each row a list shows, as its texts joined. */
    private fun listRows(list: ListView) = (0 until list.adapter.count).map { row(list, it) }
    /**
     * getView with no view to recycle builds a fresh row; blank texts are dropped, so the texts
     * "You", "" and "12" give "You 12".
     */
    private fun row(list: ListView, i: Int) = texts(list.adapter.getView(i, null, list)).filter { it.isNotBlank() }.joinToString(" ")

    /** Taps the row of a list that shows the text. */
    private fun tapRow(list: ListView, start: String) {
        // The first row that starts with the text is the one tapped.
        val i = listRows(list).indexOfFirst { it.startsWith(start) }
        check(i >= 0) { "no row '$start' in ${listRows(list)}" }
        // The row's position also serves as its id.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    /** The list of the leaderboard tab on screen (its only resumed page). */
    private fun page(run: AppRun) = (run.current as? FragmentActivity)?.supportFragmentManager?.fragments
        ?.filterIsInstance<LeaderboardViewFragment>()?.firstOrNull { it.isResumed }?.view?.findViewById<ListView>(R.id.fragment_leaderboard_list_view)

    /**
     * Gives an empty list when no page is resumed or its adapter is not set yet, so until can poll
     * without throwing.
     */
    private fun rows(run: AppRun): List<String> = page(run)?.takeIf { it.adapter != null }?.let { listRows(it) } ?: emptyList()

    /**
     * A finger pulling the list down. The layout calls its listener when the spinner's settling
     * animation ends on a drawn frame, and this host draws none: once the gesture has started the
     * spinner, the listener is called as that frame would.
     */
    private fun pull(v: SwipeRefreshLayout) {
        // All four events share this down time and an event time 10 ms after it.
        val t = SystemClock.uptimeMillis()
        // The finger moves from y 10 to 600 through 40 and 300, far enough down that the layout
        // starts refreshing, as the next line checks.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 300f,
            MotionEvent.ACTION_UP to 600f).forEach { (a, y) -> v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, a, v.width / 2f, y, 0)) }
        // Without this check, a gesture that started nothing would still reach the listener below
        // and pass.
        assertTrue("the pull started no refresh", v.isRefreshing)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Tab 0 shows the world list, tab 1 players of the same country and tab 2 players of the same
     * university, as the tests below use them.
     */
    private fun tab(run: AppRun, i: Int) = run.view<TabLayout>(R.id.leaderbord_info_layout).getTabAt(i)!!.select()

    /** The colour in the middle of the achievement image shown under a view. */
    private fun awardColour(v: View): Int {
        // The cast fails if the image holds anything but a bitmap drawable.
        val bitmap = (v.findViewById<ImageView>(R.id.achievement_image_item_holder_img).drawable as BitmapDrawable).bitmap
        // The centre pixel: a 100×100 bitmap is read at (50, 50).
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    @Test
    fun leaderboardsWorldCountryUniversityTabsAndPullToRefresh() {
        // The tag keeps this country and university to the accounts made in this test.
        val country = "Land$tag"
        val uni = "Uni$tag"
        // One win gives this account points and a row in every list.
        val run = signedIn { me -> profile(me, "Me $tag", country, uni); play(me, true) }
        // The app shows its own row as "You" followed by the server's points.
        val you = "You ${me.points}"
        // The world list is kept so the last check can compare the cached page with it.
        val world = rows(run)
        assertTrue(world.toString(), world.contains(you))
        tab(run, 1)
        // At first only this account shares the country.
        assertTrue(run.until { rows(run) == listOf(you) })
        // Others play while the list is on screen: a pull shows them.
        play(player("Carl $tag", country, "Other$tag"), true, true, true, true)
        // Another country, same university, one win and one loss.
        play(player("Una $tag", "Else$tag", uni), true, false)
        // The list's parent is the SwipeRefreshLayout that the pull acts on.
        pull(page(run)!!.parent as SwipeRefreshLayout)
        assertTrue(run.until { rows(run).size == 2 })
        // The player with four wins is listed above this account.
        assertEquals(listOf("Carl $tag ${points("Carl $tag")}", you), rows(run))
        assertEquals("100%", text(run, R.id.leaderbord_person_rank_body))
        tab(run, 2)
        assertTrue(run.until { rows(run).size == 2 })
        // Compared as a set, since the order of these two is not asserted.
        assertEquals(setOf("Una $tag ${points("Una $tag")}", you), rows(run).toSet())
        // A tab seen before shows the list it was given.
        tab(run, 0)
        // The rows equal those captured before the others played, so the world page was shown from
        // its cache, not loaded again.
        assertTrue(run.until { rows(run) == world })
    }

    @Test
    fun playersProfileCardFromALeaderboardRow() {
        val name = "Pat $tag"
        val other = "Quin $tag"
        // This account shares a country with both players but plays nothing; one player adds a
        // university, a Cardiology win and a main achievement, the other only a win.
        val run = signedIn { me ->
            profile(me, "Me $tag", "Card$tag")
            player(name, "Card$tag", "CardUni$tag").also { play(it, true, spec = "Cardiology"); call("set_main_achievement", it, "code" to "wins_1") }
            play(player(other, "Card$tag"), true)
        }
        tab(run, 1)
        // Only the two who played make up the country list; this account, with no quiz, has no
        // row.
        assertTrue(run.until { rows(run).size == 2 })
        assertEquals(setOf("$name ${points(name)}", "$other ${points(other)}"), rows(run).toSet())
        // Maps a name to the child view at its row's index, which only works once both rows are
        // laid out as children, hence the wait below.
        val row = { who: String -> page(run)!!.getChildAt(rows(run).indexOfFirst { it.startsWith(who) }) }
        assertTrue(run.until { page(run)!!.childCount == 2 })
        // The row's root takes the tap that opens the profile card.
        row(name).findViewById<View>(R.id.curr_leaderboard_item_root).performClick()

        assertTrue(shown(run, R.id.account_additional_info_popup))
        assertEquals(name, text(run, R.id.profile_info_person_name))
        assertEquals("Card$tag", text(run, R.id.profile_info_person_country))
        assertEquals("CardUni$tag", text(run, R.id.profile_info_person_university))
        assertEquals(points(name).toString(), text(run, R.id.profile_info_person_quiz_score_body))
        // The quiz count shown in the title is 1, from the single win.
        assertTrue(text(run, R.id.profile_info_person_quiz_main_title).endsWith(" 1"))
        // The main achievement's image is the one named by its code; a tap tells what it is for.
        assertEquals(Color.rgb(0xE5, 0x39, 0x35), awardColour(run.view(R.id.profile_achievement_info_img_main)))
        run.click(R.id.profile_achievement_info_img_main)
        // The info text is the achievement's title and description, joined by a newline.
        assertEquals("First diagnosis\nWin a quiz", text(run, R.id.profile_info_achievement_info))
        assertEquals("Cardiology", text(run, R.id.profile_info_top_specialties_text_1))
        run.click(R.id.profile_info_close_img)
        assertFalse(shown(run, R.id.account_additional_info_popup))
        // The card is shared: a player without a university, a specialty or an award shows none of Pat's,
        // and Pat's card shows them again after it.
        row(other).findViewById<View>(R.id.curr_leaderboard_item_root).performClick()
        assertEquals(other, text(run, R.id.profile_info_person_name))
        // These fields must hide for a player who has none of them, instead of keeping the
        // previous card's values.
        assertFalse(shown(run, R.id.profile_info_person_university))
        assertFalse(shown(run, R.id.profile_info_top_specialties_text_1))
        assertFalse(shown(run, R.id.profile_achievement_info_img_main))
        run.click(R.id.profile_info_close_img)
        row(name).findViewById<View>(R.id.curr_leaderboard_item_root).performClick()
        // Reopening the first player brings every hidden field back.
        assertTrue(shown(run, R.id.profile_info_person_university))
        assertTrue(shown(run, R.id.profile_info_top_specialties_text_1))
        assertTrue(shown(run, R.id.profile_achievement_info_img_main))
    }

    @Test
    fun levelProgressLadderThenItsAchievementsLink() {
        // Four wins: level 2, and one of the three wins the next level needs.
        val run = signedIn { me -> play(me, true, true, true, true) }
        // settle waits until the ladder activity is current.
        run.click(R.id.leaderbord_level_up_image).settle { run.current is LevelUpInfoActivity }
        assertTrue(run.current is LevelUpInfoActivity)
        val ladder = run.view<ListView>(R.id.curr_level_up_info_list)
        // One row for each of the 50 levels.
        assertEquals(50, ladder.adapter.count)
        // Level 50 at the top, level 1 at the bottom.
        assertTrue(row(ladder, 0).startsWith("Level 50 "))
        // Row i shows level 50 − i: row 47 is level 3, with 1 of its 3 wins made.
        assertEquals("Level 3 1 of 3", row(ladder, 47))
        // Level 4 shows no progress text, as nothing counts towards it yet.
        assertEquals("Level 4", row(ladder, 46))
        // The title colour of a freshly built row at position i.
        val title = { i: Int -> ladder.adapter.getView(i, null, ladder).findViewById<TextView>(R.id.curr_level_up_item_level_title).currentTextColor }
        // Row 48 is level 2, the one reached, in that colour; row 47, level 3, is not.
        assertEquals(Color.parseColor("#00b050"), title(48))
        assertFalse(title(47) == Color.parseColor("#00b050"))

        // The award text opens the achievements categories inside the navigation activity.
        run.click(R.id.leaderbord_person_award_txt).settle { run.fragment<AchievementsCategoriesFragment>() != null }
        assertTrue(run.current is NavigationBarActivity)
        // The cast takes a nullable ListView, so the poll waits rather than throws while the list
        // is missing.
        assertTrue(run.until { (run.current.findViewById<ListView>(R.id.curr_achievements_categories_list_info) as ListView?)?.adapter?.isEmpty == false })
    }

    @Test
    fun myAchievementsSetTheMainOneThenClose() {
        // Two wins: enough for the first achievement but not for the level one.
        val run = signedIn { me -> play(me, true, true) }
        run.click(R.id.leaderbord_person_award_image)
        // Looked up on every call, because the list view may be rebuilt after a change.
        val list = { (run.current.findViewById<ListView>(R.id.curr_achievements_categories_list_info) as ListView?) }
        assertTrue(run.until { list()?.adapter?.isEmpty == false })
        val shown = listRows(list()!!)
        // The reached one plainly, the others with their progress.
        assertTrue(shown.toString(), shown.any { it.endsWith("First diagnosis Win a quiz") })
        assertTrue(shown.toString(), shown.any { it.endsWith("Resident Reach level 2 1/2") })

        // Rows start with their category, "All Specialties", and then the achievement's name.
        tapRow(list()!!, "All Specialties First diagnosis")
        assertTrue(run.until { me.mainAchievement.optString("code") == "wins_1" })
        // The row of the new main achievement ends with "Default".
        assertTrue(run.until { listRows(list()!!).any { it.endsWith("First diagnosis Win a quiz Default") } })
        // The preference stores the image code, which is the code with a prefix.
        assertEquals("achievement_wins_1", AppManager.prefs.profileMainAchievementImgCode)
        // One not reached yet: the server refuses it, the main one stays.
        tapRow(list()!!, "All Specialties Resident")
        // Its condition never holds, so the call only lets the server's refusal come back before
        // the checks.
        run.until(1500) { false }
        assertEquals("wins_1", me.mainAchievement.optString("code"))
        assertEquals("wins_1", AppManager.prefs.profileMainAchievementCode)

        // The activity is kept so the wait below can tell when back has left it.
        val before = run.current
        run.click(R.id.achievements_categories_back_arrow).settle { run.current !== before && rows(run).isNotEmpty() }
        assertTrue(run.current !== before && rows(run).isNotEmpty())
        // The award image on the Tops tab now shows the colour of the new main achievement.
        assertEquals(Color.rgb(0xE5, 0x39, 0x35), awardColour(run.view(R.id.leaderbord_person_award_image)))
    }

    @Test
    fun specialityPackagesAboutBackUnlockThenFilter() {
        // One player wins once in Cardiology; the other wins four times with no speciality, so has
        // more points overall but none in Cardiology.
        val run = signedIn { me ->
            profile(me, "Me $tag", "Spec$tag")
            play(player("Cora $tag", "Spec$tag"), true, spec = "Cardiology")
            play(player("Gus $tag", "Spec$tag"), true, true, true, true)
        }
        // Locked: the button opens the packages.
        assertFalse(shown(run, R.id.curr_new_quiz_btn_cnt_img))
        // While specialities are locked, the button opens the packages fragment instead of the
        // picker.
        run.click(R.id.curr_new_quiz_btn_cnt_img_cnt).until { run.fragment<SubscriptionsSpecialitiesFragment>()?.view != null }
        val pager = run.view<ViewPager>(R.id.paid_proffs_pager)
        // Two pages of packages.
        assertEquals(2, pager.adapter!!.count)
        // Four a page: the second one, beside the first, holds the last four.
        pager.currentItem = 1
        // Polled, because the second page's views only exist once the pager has switched to it.
        assertTrue(run.until { texts(pager).containsAll(listOf("Cardiology", "Gastroenterology", "Hematology", "Pulmonology")) })
        // The description opens an info popup, whose text must not be blank.
        run.click(R.id.subscription_packages_title_desc_txt)
        assertTrue(shown(run, R.id.layout_buy_specialites_popup))
        assertTrue(text(run, R.id.curr_buy_specialites_info_popup_description).isNotBlank())
        run.click(R.id.curr_buy_specialites_info_popup_ok_cnt)
        assertFalse(shown(run, R.id.layout_buy_specialites_popup))
        // Back leaves it locked.
        val before = run.current
        // Back returns to the leaderboard without buying.
        run.click(R.id.back_arrow_subscribes_list).settle { run.current !== before && rows(run).isNotEmpty() }
        assertFalse(shown(run, R.id.curr_new_quiz_btn_cnt_img))
        // Written as != true so that both null and false count as locked.
        assertTrue(AppManager.prefs.specialitiesOpen != true)

        // Unlock: the button then opens the picker.
        run.click(R.id.curr_new_quiz_btn_cnt_img_cnt).until { run.fragment<SubscriptionsSpecialitiesFragment>()?.view != null }
        // The activity is kept so the wait can tell when continue has left it.
        val locked = run.current
        // Continue unlocks the specialities and returns to the Tops tab.
        run.click(R.id.subscription_package_main_continue).settle { run.current !== locked && rows(run).isNotEmpty() }
        assertTrue(AppManager.prefs.specialitiesOpen == true)
        assertTrue(shown(run, R.id.curr_new_quiz_btn_cnt_img))
        run.click(R.id.curr_new_quiz_btn_cnt_img_cnt)
        // Once unlocked, the button shows the speciality picker.
        assertTrue(shown(run, R.id.specialities_list_select_info_popup))
        run.click(R.id.specialities_select_info_close_img)
        assertFalse(shown(run, R.id.specialities_list_select_info_popup))
        tab(run, 1)
        assertTrue(run.until { rows(run).size == 2 })
        // Before any pick, the four-win player leads the country list.
        assertTrue(rows(run).toString(), rows(run)[0].startsWith("Gus "))
        run.click(R.id.curr_new_quiz_btn_cnt_img_cnt)
        val specs = run.view<ListView>(R.id.specialities_select_info_info_by_list)
        // The picker's first row selects every speciality; row 1 is Cardiology, as the description
        // below shows.
        assertEquals("All Specialties", row(specs, 0))
        specs.adapter.getView(1, null, specs).findViewById<View>(R.id.specialization_item_root).performClick()
        // Picking a speciality closes the picker.
        assertFalse(shown(run, R.id.specialities_list_select_info_popup))
        assertEquals("(Cardiology)", text(run, R.id.curr_new_quiz_btn_cnt_description))
        // Points in Cardiology only: Gus, with more points in all, has none there.
        assertTrue(run.until { rows(run) == listOf("Cora $tag ${points("Cora $tag")}", "Gus $tag 0") })
        // Another tab shows the speciality once opened: in the world too, Cora is above Gus.
        tab(run, 0)
        val places = { listOf("Cora $tag", "Gus $tag").map { n -> rows(run).indexOfFirst { it.startsWith(n) } } }
        // The Cardiology winner must be listed, and the other player either absent or below them.
        assertTrue(run.until { places().let { (cora, gus) -> cora >= 0 && (gus == -1 || gus > cora) } })
        // A pick reloads the tab on screen, also one shown from its cache.
        tab(run, 1)
        // Reopens the picker on a tab already loaded once, to pick again.
        run.click(R.id.curr_new_quiz_btn_cnt_img_cnt)
        // Row 0, all specialities, restores the overall ranking.
        specs.adapter.getView(0, null, specs).findViewById<View>(R.id.specialization_item_root).performClick()
        // With every speciality counted, the four-win player is listed first again.
        assertTrue(run.until { rows(run) == listOf("Gus $tag ${points("Gus $tag")}", "Cora $tag ${points("Cora $tag")}") })
    }

    @Test
    fun newQuizWonThenTopsTellsThePointsEarned() {
        val run = signedIn()
        // No quiz played yet: no percentile.
        assertEquals("N/A", text(run, R.id.leaderbord_person_rank_body))
        // The server hands out this diagnosis for the next quiz, so the answer is known ahead.
        state.nextDiagnosis = "J18.9"
        // This button starts a new quiz and opens patient generation.
        run.click(R.id.curr_suspected_diagnosis_submit_suggestions).settle { run.current is GeneratingPatientActivity }
        assertTrue(run.current is GeneratingPatientActivity)
        // The server's current play for this user carries the requested diagnosis.
        assertTrue(run.until { state.current[AppManager.prefs.userId]?.comp?.diag?.icd10 == "J18.9" })
        // The first quiz explains Dr Lex quizzes once the patient is there.
        assertTrue(run.until { shown(run, R.id.curr_genereated_patient_dr_lex_popup_root) })

        // The quiz, answered right.
        run.click(R.id.curr_genereated_patient_dr_lex_popup_ok_cnt).click(R.id.continue_patient_btn).settle { run.current is QuizActivity }
        // The three tips are closed in their order.
        run.click(R.id.next_tip_btn).click(R.id.next_tip_btn2).click(R.id.done_tip_btn3)
        run.click(R.id.gaming_patient_add_diagnos_btn)
        // The search view appears only after the add-diagnosis screen opens, so it is waited for.
        assertTrue(run.until { (run.current.findViewById<SearchView>(R.id.search_view_bar) as SearchView?) != null })
        // The query is the diagnosis's English name, set without submitting.
        run.view<SearchView>(R.id.search_view_bar).setQuery(state.dict.diag("J18.9")!!.name("en"), false)
        val list = run.view<ListView>(R.id.diagnoses_list_view)
        assertTrue(run.until { list.adapter.count > 0 })
        // The matching row is tapped by that same name.
        tapRow(list, state.dict.diag("J18.9")!!.name("en"))
        run.click(R.id.confirm_diagnose_btn)
        // The server records the play as done before the result popup is trusted.
        assertTrue(run.until { state.current[AppManager.prefs.userId]?.done == true })
        assertTrue(run.until { shown(run, R.id.quiz_popup_final_continiue_btn) })
        run.click(R.id.quiz_popup_final_continiue_btn).settle { run.current is QuizResultsActivity }
        // settle waits until the Tops tab is back with rows.
        run.click(R.id.continue_quiz).settle { run.current is NavigationBarActivity && rows(run).isNotEmpty() }

        // The points the server credited for this play, which the dialog has to state.
        val earned = state.current[AppManager.prefs.userId]!!.earned
        // The latest dialog Robolectric recorded is the points notice.
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("You have earned $earned points!", shadowOf(dialog).message.toString())
        // Told once: the tab opened again shows no dialog.
        dialog.dismiss()
        run.view<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_account
        // Switching away and back reopens the Tops tab.
        run.view<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_tops
        // Its condition never holds; it only gives any dialog time to appear.
        run.until(1000) { false }
        // The dismissed dialog is still the latest one, so no new dialog was shown.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing)
    }
}
