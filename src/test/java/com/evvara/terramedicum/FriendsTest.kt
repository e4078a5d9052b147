/*
 * Robolectric tests of contacts, challenges, head-to-head history, favourites and notifications,
 * run against the in-process fake server, whose state each test both seeds and inspects. Peers
 * come from Acct.Peer and act by calling the server directly through play, challenge and call. The
 * signed-in user acts through the UI, driven by AppRun. A peer's action has to reach the server
 * before the notifications screen is opened, and each server-side effect is awaited with run.until
 * before the next UI step depends on it. The helpers below read notification rows by binding
 * adapter holders directly, so they do not depend on layout.
 */
package com.evvara.terramedicum

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.evvara.terramedicum.Main.Fragments.Achievements.AchievementsCategoriesFragment
import com.evvara.terramedicum.Main.Fragments.Friends.ChallengeHistoryFragment
import com.evvara.terramedicum.Main.Fragments.Friends.FriendChalengeFragment
import com.evvara.terramedicum.Main.Fragments.Friends.FriendsListFragment
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

/** Contacts, challenges, their history and the notifications they bring (job 2.6). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class FriendsTest {
    /**
     * The blocks passed to AppRun.locked below read the same notes, plays and results as
     * server.state.
     */
    private val server = AppRun.server
    /**
     * Id of the signed-in user; the !! throws until signedIn() has stored one, so call it only
     * after that.
     */
    private fun me() = AppManager.prefs.userId!!

    /**
     * Creates and binds a fresh holder for every adapter position, all with view type 0, so each
     * notification is read even when the list has not laid out or would recycle rows.
     */
    private fun notes(run: AppRun) = run.view<RecyclerView>(R.id.notification_list_view).let { list ->
        (0 until list.adapter!!.itemCount).map { i ->
            list.adapter!!.createViewHolder(list, 0).also { list.adapter!!.bindViewHolder(it, i) }.itemView
        }
    }

    /**
     * Clicks the root of the first notification whose texts include the title, and throws
     * NoSuchElementException when none matches.
     */
    private fun tapNote(run: AppRun, title: String) =
        notes(run).first { Acct.texts(it).contains(title) }.findViewById<View>(R.id.curr_notification_item_root).performClick()

    @Test
    fun aUserFoundBySearchIsChallengedToOneOfMyQuizzesAndTheirAnswerComesBack() {
        // The nanoTime remainder adds a suffix of up to five digits to the name.
        val name = "Zed Quorra${System.nanoTime() % 100000}" // found by a search: no other user carries it
        val zed = Acct.Peer(name, "university" to "Harvard University")
        val run = AppRun().signedIn()
        // One quiz of my own, won.
        server.state.nextDiagnosis = "J18.9"
        // nextDiagnosis fixes the diagnosis the server generates, so the name given to
        // Acct.diagnose is the answer this quiz is played with.
        run.click(R.id.curr_suspected_diagnosis_submit_suggestions)
        Acct.diagnose(run, "Community-acquired pneumonia")
        assertTrue(run.until { server.state.finished(me()).isNotEmpty() })
        // Competition id of the finished quiz, which the challenge made below must carry.
        val quiz = AppRun.locked { finished(me())[0].comp.id }

        Acct.menu(Acct.open(run), R.string.challanges)
        // With no contacts yet, the empty message must show, so the peer can be reached only
        // through the search.
        assertTrue(run.until { run.view<View>(R.id.friends_list_empty_msg).isShown })
        // drop(4) removes the first four characters of the name, and the query is lowercased, so
        // the search must match part way into the name and ignore case.
        run.view<SearchView>(R.id.search_oponents_view_bar).setQuery(name.drop(4).lowercase(), false)
        assertTrue(run.until { Acct.rows(run.view(R.id.friends_list_view)).any { it.contains(name) && it.contains("Harvard University") } })
        Acct.tapRow(run.view(R.id.friends_list_view), name)
        run.settle(500)
        assertEquals(name, run.view<TextView>(R.id.curr_friend_challenge_oponent_title).text.toString())
        // Starting a new challenge opens my quiz history as the list of quizzes to offer.
        run.click(R.id.curr_friend_challenge_start_new_btn).settle(800)
        // My quizzes Bo has not played yet are offered to challenge Bo with.
        assertTrue(run.fragment<ChallengeHistoryFragment>() != null)
        // Only one quiz is finished at this point, so there is a single row to tap and no text is
        // needed to pick it.
        Acct.tapRow(run.view(R.id.fragment_profile_history_list), "")
        assertTrue(run.view<TextView>(R.id.challenge_confirm_messege).text.contains(name))
        run.click(R.id.challenge_confirm_yes)
        // The server must hold a challenge from me to the peer on exactly the chosen competition.
        assertTrue(run.until { server.state.challenges.any { it.from == me() && it.to == zed.id && it.competition == quiz } })
        run.settle(800)
        // Confirming returns to the contacts list, where the challenged peer is now listed.
        assertTrue(run.fragment<FriendsListFragment>() != null)
        assertTrue(run.until { Acct.rows(run.view(R.id.friends_list_view)).any { it.contains(name) } })

        // A second quiz of mine, to which I challenge the contact too, stays unplayed by them.
        val auth = arrayOf("user_id" to me(), "token" to AppManager.prefs.token!!)
        // create_quiz returns one space-separated string; destructuring takes its first part as
        // the competition and its second as the diagnosis sent back when finishing.
        val (pending, diagnosis) = AppRun.api("create_quiz", *auth).getString("quiz_internal_info").split(" ")
        AppRun.api("finish_quiz", *auth, "competition" to pending, "diagnoses" to "[{\"code\":\"$diagnosis\"}]")
        // Challenging the peer on this pending quiz puts a row in the history that the peer never
        // plays, used at the end of the test.
        AppRun.api("chalange_contacts", *auth, "contacts" to "[\"${zed.id}\"]", "competition" to pending)

        // The contact plays it and loses: the notification leads to our head-to-head history.
        zed.play("competition" to quiz, "opponent_id" to me(), right = false)
        // Relaunched after the peer has played, so the notification already exists on the server
        // when the screens load.
        run.launch()
        Acct.menu(Acct.open(run), R.string.notifications)
        assertTrue(run.until { notes(run).any { Acct.texts(it).contains("$name played your challenge") } })
        tapNote(run, "$name played your challenge")
        run.settle(800)
        assertTrue(run.fragment<FriendChalengeFragment>() != null)
        assertTrue(run.until { run.view<TextView>(R.id.curr_friend_challenge_your_score).text == "1" })
        assertEquals("0", run.view<TextView>(R.id.curr_friend_challenge_oponent_score).text.toString())
        // The row with the localized "won" text is the quiz the peer played, so its comparison
        // must carry the opponent's diagnoses.
        Acct.tapRow(run.view(R.id.curr_friend_challenge_history_list), run.current.getString(R.string.won))
        run.settle(800)
        assertTrue(run.current is CompareQuizResultsActivity)
        assertTrue(AppManager.opponentQuizResult.diagnoses.isNotEmpty())
        // The quiz they have not played compares with no result of theirs, not the one seen before.
        run.back()
        val history = run.view<ListView>(R.id.curr_friend_challenge_history_list)
        // The unplayed quiz is the first row without the "won" text, read from adapter views so no
        // layout is needed.
        val unplayed = (0 until history.adapter.count).first { !Acct.texts(history.adapter.getView(it, null, history)).contains(run.current.getString(R.string.won)) }
        // The position also serves as the row id for performItemClick.
        history.performItemClick(history.adapter.getView(unplayed, null, history), unplayed, unplayed.toLong())
        run.settle(800)
        assertTrue(run.current is CompareQuizResultsActivity)
        // An empty opponent result shows that AppManager.opponentQuizResult was replaced, not left
        // over from the comparison before.
        assertTrue(AppManager.opponentQuizResult.diagnoses.isEmpty())
    }

    @Test
    fun aChallengeFromANotificationIsPlayedThenListedInMyHistory() {
        val bo = Acct.Peer("Bo Brant")
        val run = AppRun().signedIn()
        server.state.nextDiagnosis = "I10"
        // play() returns the competition of the peer's quiz, generated with the diagnosis set just
        // above, and the challenge refers to it.
        val quiz = bo.play()
        bo.challenge(me(), quiz)
        Acct.menu(Acct.open(run), R.string.notifications)
        assertTrue(run.until { notes(run).any { Acct.texts(it).contains("Bo Brant challenges you") } })
        tapNote(run, "Bo Brant challenges you")
        // The positive button of the challenge dialog accepts it and starts the quiz.
        Acct.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting must mark the competition notification seen on the server before the quiz is
        // played.
        assertTrue(run.until { server.state.notes.none { it.user == me() && it.type == "competition" && !it.seen } })
        Acct.diagnose(run, "Essential hypertension")
        assertTrue(run.until { server.state.resultOf(me(), quiz) != null })
        // The play is recorded against the challenger, so my last play names the peer as opponent.
        assertEquals(bo.id, AppRun.locked { plays.last { it.user == me() }.opponent })

        Acct.menu(Acct.open(run), R.string.history_title)
        val list = { run.view<ListView>(R.id.fragment_profile_history_list) }
        // One row for the quiz just played; one win out of one gives the 100% below.
        assertTrue(run.until { Acct.rows(list()).size == 1 })
        assertEquals("100%", run.view<TextView>(R.id.fragment_stat_progress_text).text.toString())
        assertTrue(Acct.rows(list())[0].contains("Bo Brant"))
        // Only starred quizzes pass the favourites filter.
        Acct.reload(run, list) { run.click(R.id.filter_img).click(R.id.filer_all_favorites) }
        assertTrue(run.view<View>(R.id.fragment_profile_history_empty_msg).isShown)
        Acct.reload(run, list) { run.click(R.id.filter_img).click(R.id.filer_all_item) }
        // Stars the only row through its own button on laid-out child 0; the server must store the
        // favourite before the filter is applied again.
        list().getChildAt(0).findViewById<View>(R.id.profile_history_item_favorites).performClick()
        assertTrue(run.until { server.state.users.getValue(me()).favourites.isNotEmpty() })
        Acct.reload(run, list) { run.click(R.id.filter_img).click(R.id.filer_all_favorites) }
        // Now the favourites filter keeps the one starred quiz.
        assertEquals(1, Acct.rows(list()).size)
        Acct.tapRow(list(), "")
        run.settle(800)
        assertTrue(run.current is CompareQuizResultsActivity)

        // My first win brought an achievement; its notification opens the achievements, then all are read.
        run.back()
        Acct.menu(Acct.open(run), R.string.notifications)
        assertTrue(run.until { notes(run).any { Acct.texts(it).contains("New achievement: First diagnosis") } })
        tapNote(run, "New achievement: First diagnosis")
        run.settle(500)
        assertTrue(run.fragment<AchievementsCategoriesFragment>() != null)
        // Leaving notifications raises a dialog whose first item marks every notification read,
        // which the server check below confirms.
        run.click(R.id.back_arrow_notifications_menu_btn)
        Acct.dialog().listView.let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        assertTrue(run.until { server.state.notes.none { it.user == me() && !it.seen } })
    }

    @Test
    fun anOpinionNotificationOpensMyCase() {
        val run = AppRun().signedIn()
        // My case, posted from my web session, gets Bo's opinion.
        val data = JSONObject().put("personal_data", JSONObject().put("age", "40").put("gender", "female").put("pregnancy", ""))
            .put("anamnesis_text", "Headache in the mornings").put("share", 1)
        // The case is created through the API as if from another session, so only the peer's
        // opinion below can bring it into the app's notifications.
        val case = AppRun.api("create_patient", "user_id" to me(), "token" to AppManager.prefs.token!!, "data" to data.toString()).getString("patient")
        Acct.Peer("Bo Brant").call("suggest_second_opinion", "patient" to case, "diagnoses" to "[{\"code\":\"I10\",\"text\":\"Essential hypertension\"}]")
        Acct.menu(Acct.open(run), R.string.notifications)
        assertTrue(run.until { notes(run).isNotEmpty() })
        tapNote(run, "New second opinion on your case")
        run.settle { run.current is PatientFullViewActivity }
        // The case screen receives the case id through the "patient_id" extra.
        assertEquals(case, run.current.intent.getStringExtra("patient_id"))
        // The case text is searched anywhere under the decor view and awaited, because the details
        // load after the activity opens.
        assertTrue(run.until { Acct.texts(run.current.window.decorView).any { it.contains("Headache in the mornings") } })
    }

    @Test
    fun aContactIsMutedAndRemoved() {
        val bo = Acct.Peer("Bo Brant")
        val run = AppRun().signedIn()
        // A challenge on an unfinished play is enough to list the peer among my contacts, as the
        // next wait checks.
        bo.challenge(me(), bo.play(finish = false))
        Acct.menu(Acct.open(run), R.string.challanges)
        val list = { run.view<ListView>(R.id.friends_list_view) }
        assertTrue(run.until { Acct.rows(list()).any { it.contains("Bo Brant") } })
        // Long-presses the first row, then fires the chosen menu item through the popup shadow's
        // captured listener instead of by a touch.
        fun options(item: Int) {
            list().onItemLongClickListener.onItemLongClick(list(), list().getChildAt(0), 0, 0)
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        }
        options(R.id.menu_option_subscribe)
        // Muted on the server, and the list reloaded with it, before the next option is taken.
        assertTrue(run.until { bo.id in server.state.users.getValue(me()).muted && run.fragment<FriendsListFragment>()!!.friendsList.any { it.id == bo.id && it.isMuted } })
        options(R.id.menu_option_remove)
        // Removal asks for confirmation; after it, both the list and the server's contacts are
        // empty.
        Acct.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(run.until { run.view<View>(R.id.friends_list_empty_msg).isShown })
        assertTrue(server.state.users.getValue(me()).contacts.isEmpty())
    }

    @Test
    fun pointsAreCollectedFromTheirNotificationAndANotificationIsSwipedAway() {
        val run = AppRun().signedIn()
        // Notifications are seeded straight into server state; the add_points one carries 20
        // points in its data.
        AppRun.locked {
            notify(me(), "add_points", "Bonus points", "Collect your points", JSONObject().put("points", 20))
            notify(me(), "patient", "A case you gave an opinion on is closed", "Closed")
        }
        Acct.menu(Acct.open(run), R.string.notifications)
        assertTrue(run.until { notes(run).size == 2 })
        // Kept as an object so its seen flag can be polled and its survival checked after the
        // swipe.
        val points = AppRun.locked { notes.first { it.user == me() && it.type == "add_points" } }
        // Row 1 is the points notification, because the later-seeded one is listed first, as the
        // swipe on position 0 below shows.
        val collect = { notes(run)[1].findViewById<TextView>(R.id.curr_notification_acton_btn) }
        val before = server.state.users.getValue(me()).points
        assertEquals(run.current.getString(R.string.retrive), collect().text.toString())
        collect().performClick()
        assertTrue(run.until { points.seen })
        // Collecting adds exactly the seeded points: 100 before gives 120 after, and the button's
        // text changes to the collected string.
        assertEquals(before + 20, server.state.users.getValue(me()).points)
        assertEquals(run.current.getString(R.string.retriveed), collect().text.toString())

        // Swiping the newest row left deletes it on the server and from the list.
        val list = run.view<RecyclerView>(R.id.notification_list_view)
        // Explicit layout creates real view holders, which findViewHolderForAdapterPosition needs;
        // 720 px at xhdpi is the 360dp width configured above.
        list.measure(0, 0); list.layout(0, 0, 720, 2000)
        // ItemTouchHelper is an item decoration holding its callback in a private field, read here
        // by reflection so that onSwiped can be called directly.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get((0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.first { it is ItemTouchHelper }) as ItemTouchHelper.Callback
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        assertTrue(run.until { server.state.notes.none { it.user == me() && it.type == "patient" } })
        assertTrue(run.until { notes(run).map { Acct.texts(it) }.let { it.size == 1 && "Bonus points" in it[0] } })
        // The points notification, already seen, stays on the server after the other one is swiped
        // away.
        assertTrue(AppRun.locked { notes.contains(points) })
    }
}
