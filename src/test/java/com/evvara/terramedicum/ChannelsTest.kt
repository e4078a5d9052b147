/*
 * Exercises channels in four Robolectric tests against the in-process server AppRun.server. A
 * student finds, follows, mutes and plays a channel; a user files a host-a-channel request and
 * becomes a professor; a professor reopens and replays an own quiz; and a channel's history tab
 * lists the user's result there. Peers and their plays are set up through Acct.Peer or direct API
 * calls, then the UI is driven through run, and outcomes are asserted on server.state, read
 * directly or through AppRun.locked. The @Config qualifier fixes the screen the lists are laid out
 * on, and getChildAt reaches only rows a ListView has laid out.
 */
package com.evvara.terramedicum

import android.app.ActivityManager
import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelSubscribedActivity
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelsNavigatorFragment
import com.evvara.terramedicum.Main.Fragments.Channels.ChannelsSearchFragment
import com.evvara.terramedicum.Main.Fragments.HostYourChannel.HostYourChannelActivity
import com.evvara.terramedicum.Main.Fragments.MyQuizzes.MyQuizzesFragment
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.Quiz.GeneratingPatientActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Channels a student follows, and the host-a-channel request that makes a professor with quizzes of one's own (job 2.6). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
class ChannelsTest {
    private val server = AppRun.server
    /**
     * Looks the signed-in user up again on each call, so later changes made by the app are seen.
     * getValue throws if the id is not among the server's users.
     */
    private fun me() = server.state.users.getValue(AppManager.prefs.userId!!)

    @Test
    fun aStudentFindsAChannelFollowsItAndPlaysItsQuiz() {
        val ada = Acct.Peer("Prof Ada Quist", "university" to "Harvard University", "academic_rank" to "Professor")
        // The author leaves this quiz unfinished; it is the one the student is served at the end.
        val quiz = ada.play(finish = false)
        val bea = Acct.Peer("Prof Bea Quist", "academic_rank" to "Lecturer")
        // The second peer plays in the first peer's channel, which puts her on that channel's
        // leaderboard.
        bea.play("channel_id" to ada.id)
        val run = AppRun().signedIn()
        Acct.menu(Acct.open(run), R.string.channels)
        assertTrue(run.fragment<ChannelsNavigatorFragment>() != null)
        // Before the student follows any channel, the channel list shows its empty message.
        assertTrue(run.until { run.view<View>(R.id.fragment_channel_empty_msg).isShown })

        run.click(R.id.channels_navigator_search_icon).settle(500)
        assertTrue(run.fragment<ChannelsSearchFragment>() != null)
        run.view<SearchView>(R.id.search_view_bar).setQuery("quist", false)
        val found = { run.view<ListView>(R.id.sbs_search_list_view) }
        // Searching "quist" must list both peers, and the first peer's row must also show the text
        // 0/1.
        assertTrue(run.until { Acct.rows(found()).let { r -> r.any { it.contains("Prof Ada Quist") && it.contains("0/1") } && r.any { it.contains("Prof Bea Quist") } } })
        // The star follows a channel, the bell then mutes it.
        val row = found().getChildAt(Acct.rows(found()).indexOfFirst { it.contains("Ada") })
        row.findViewById<View>(R.id.curr_subscription_channel_item_your_score).performClick()
        // Following stores the channel with false; tapping the bell flips the stored value to
        // true.
        assertTrue(run.until { me().subscriptions[ada.id] == false })
        row.findViewById<View>(R.id.bell_notification_img_cnt).performClick()
        assertTrue(run.until { me().subscriptions[ada.id] == true })
        found().getChildAt(Acct.rows(found()).indexOfFirst { it.contains("Bea") }).findViewById<View>(R.id.curr_subscription_channel_item_your_score).performClick()
        // Only the presence of the key is checked for the second channel.
        assertTrue(run.until { bea.id in me().subscriptions })

        // Back to my channels, filtered to the followed ones.
        run.click(R.id.back_arrow_sbs_search_list).settle(800)
        val mine = { run.view<ListView>(R.id.fragment_channel_list) }
        assertTrue(run.until { Acct.rows(mine()).size == 2 })
        // After the favourites filter is chosen, both followed channels remain listed.
        Acct.reload(run, mine) { run.click(R.id.filter_img).click(R.id.filer_all_favorites) }
        assertEquals(2, Acct.rows(mine()).size)

        // A channel whose quizzes are all played has none to give.
        Acct.tapRow(mine(), "Prof Bea Quist")
        run.settle(800)
        assertTrue(run.current is ChannelSubscribedActivity)
        assertEquals("Prof Bea Quist", run.view<TextView>(R.id.curr_subscription_channel_item_title).text.toString())
        run.click(R.id.curr_new_quiz_start_submit_suggestions)
        // The dialog's message view is joined into one string and compared with the resource text.
        assertEquals(run.current.getString(R.string.you_completed_all_quizzes), Acct.texts(Acct.dialog().findViewById(android.R.id.message)).joinToString())
        Acct.dialog().dismiss()
        // The platform tells the screen whether it is the task's last one: it is not.
        val task = ActivityManager.RunningTaskInfo().apply { numActivities = run.activities.count { !it.isFinishing }; topActivity = run.current.componentName }
        shadowOf(run.current.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
        run.back()
        assertTrue(run.current is NavigationBarActivity)

        Acct.tapRow(mine(), "Prof Ada Quist")
        run.settle(800)
        assertTrue(run.current is ChannelSubscribedActivity)
        // Its leaderboard ranks who played its quizzes.
        assertTrue(run.until { Acct.rows(run.view(R.id.fragment_subscription_leaderboard_list_view)).any { it.contains("Prof Bea Quist") } })
        run.click(R.id.curr_new_quiz_start_submit_suggestions).settle { run.current is GeneratingPatientActivity }
        // The student's current play must be the first peer's unfinished quiz, recorded under her
        // channel id.
        assertTrue(run.until { server.state.current[me().id]?.comp?.id == quiz })
        assertEquals(ada.id, server.state.current[me().id]!!.channelId)
    }

    @Test
    fun hostingAChannelMakesAProfessorWhoPlaysTheirOwnQuizzes() {
        val run = AppRun().signedIn()
        // A patient generated from the Tops tab is one of my quizzes once I host a channel.
        run.click(R.id.curr_suspected_diagnosis_submit_suggestions).settle { run.current is GeneratingPatientActivity }
        assertTrue(run.until { server.state.comps.values.any { it.creator == me().id } })
        // AppRun.locked reads the server's competitions; the first one created by this user is the
        // quiz expected in My quizzes.
        val quiz = AppRun.locked { comps.values.first { it.creator == me().id }.id }
        run.launch()
        Acct.open(run).click(R.id.profile_host_your_channel).settle(500)
        assertTrue(run.current is HostYourChannelActivity)
        // Every field is required but the description.
        run.type(R.id.host_your_channel_teaching_positions, "Associate professor").click(R.id.curr_new_quiz_start_submit_suggestions).settle(500)
        assertFalse(me().professor)
        run.click(R.id.host_your_channel_key_specialities).pick("Cardiology").pick("Hematology").click(R.id.json_item_list_done)
        // The two picked specialities appear in the field joined by a comma and a space.
        assertEquals("Cardiology, Hematology", run.view<TextView>(R.id.host_your_channel_key_specialities).text.toString())
        run.type(R.id.host_your_channel_phone_number, "+1 555 0100").type(R.id.host_your_channel_when_call, "Mornings")
            .type(R.id.host_your_channel_email_body, "ada@uni.example").click(R.id.curr_new_quiz_start_submit_suggestions)
        // With every field but the description filled, submitting makes the user a professor and
        // stores the teaching position as academic_rank.
        assertTrue(run.until { me().professor })
        assertEquals("Associate professor", me().academic.getString("academic_rank"))
        assertTrue(run.until { run.current.isFinishing })

        // The next start brings the professor role: "My quizzes" joins the menu.
        run.launch()
        Acct.open(run)
        // The menu row at index 8 must now be My quizzes.
        assertEquals(run.current.getString(R.string.my_quizes), Acct.rows(run.view(R.id.profile_list))[8])
        Acct.menu(run, R.string.my_quizes)
        assertTrue(run.fragment<MyQuizzesFragment>() != null)
        assertTrue(run.view<View>(R.id.my_quizzes_popup_root).isShown)
        // The explanatory popup is dismissed before the list is used.
        run.click(R.id.my_quizzes_popup_ok_cnt)
        val list = { run.view<ListView>(R.id.fragment_my_quizzes_list) }
        assertTrue(run.until { Acct.rows(list()).size == 1 })
        list().getChildAt(0).findViewById<View>(R.id.my_quizzes_item_root).performClick()
        Acct.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.settle { run.current is GeneratingPatientActivity }
        // Two plays of the quiz: the one that generated it and this replay, which is recorded
        // under the user's own channel.
        assertTrue(run.until { server.state.plays.count { it.user == me().id && it.comp.id == quiz } == 2 })
        assertEquals(me().id, server.state.current[me().id]!!.channelId)
    }

    @Test
    fun aProfessorViewsTheLatestResultOfAnOwnQuizThenReplaysIt() {
        val run = AppRun().signedIn()
        // The next generated patient gets I10, so the diagnosis typed next is the right one and
        // the play is finished.
        server.state.nextDiagnosis = "I10"
        run.click(R.id.curr_suspected_diagnosis_submit_suggestions)
        Acct.diagnose(run, "Essential hypertension")
        assertTrue(run.until { server.state.finished(me().id).isNotEmpty() })
        val quiz = AppRun.locked { finished(me().id)[0].comp.id }
        me().roles.add("professor") // hosting a channel is covered above
        run.launch()
        Acct.menu(Acct.open(run), R.string.my_quizes)
        // Dismisses the popup only if it is shown.
        if (run.view<View>(R.id.my_quizzes_popup_root).isShown) run.click(R.id.my_quizzes_popup_ok_cnt)
        val list = { run.view<ListView>(R.id.fragment_my_quizzes_list) }
        assertTrue(run.until { Acct.rows(list()).size == 1 })
        // A lambda, so the row is looked up again after returning from the comparison screen.
        val row = { list().getChildAt(0).findViewById<View>(R.id.my_quizzes_item_root) }
        row().performClick()
        // The negative button opens the latest result: CompareQuizResultsActivity for this quiz,
        // showing the diagnosis.
        Acct.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        run.settle { run.current is CompareQuizResultsActivity }
        assertTrue(run.current is CompareQuizResultsActivity)
        assertEquals(quiz, run.current.intent.getStringExtra("competition"))
        assertTrue(run.until { Acct.texts(run.current.window.decorView).any { it.contains("Essential hypertension") } })
        run.back()
        row().performClick()
        // The positive button replays, which leads to a second play of the same quiz.
        Acct.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.settle { run.current is GeneratingPatientActivity }
        assertTrue(run.until { server.state.plays.count { it.user == me().id && it.comp.id == quiz } == 2 })
    }

    @Test
    fun aChannelsHistoryTabListsMyResultThere() {
        val ada = Acct.Peer("Prof Cy Lorne", "academic_rank" to "Professor")
        ada.play(finish = false)
        val run = AppRun().signedIn()
        // Ada's quiz, played from my web session in her channel; a quiz outside it stays out.
        fun mine(path: String, vararg p: Pair<String, String>) = AppRun.api(path, "user_id" to me().id, "token" to AppManager.prefs.token!!, *p)
        fun play(vararg p: Pair<String, String>): String {
            // quiz_internal_info is split on a space into the competition id and the diagnosis
            // code; fewer than two parts would throw.
            val (comp, diag) = mine("create_quiz", *p).getString("quiz_internal_info").split(" ")
            // Repeats finish_quiz while the reply has hint 1. optInt gives 0 when the key is
            // absent, so the first reply without hint 1 ends the loop.
            while (mine("finish_quiz", "competition" to comp, "diagnoses" to "[{\"code\":\"$diag\"}]").optInt("hint") == 1) continue
            return comp
        }
        // One play in the peer's channel and one with no channel; the history tab must list only
        // the first.
        val quiz = play("channel_id" to ada.id)
        play()
        // Follows the channel directly in the server's map, using the same value the star stores.
        me().subscriptions[ada.id] = false
        Acct.menu(Acct.open(run), R.string.channels)
        val channels = { run.view<ListView>(R.id.fragment_channel_list) }
        assertTrue(run.until { Acct.rows(channels()).any { it.contains("Prof Cy Lorne") } })
        Acct.tapRow(channels(), "Prof Cy Lorne")
        run.settle(800)
        assertTrue(run.current is ChannelSubscribedActivity)
        // The tab at index 1 holds the channel's history list.
        run.view<TabLayout>(R.id.subscription_leaderbord_info_layout).getTabAt(1)!!.select()
        val list = { run.view<ListView>(R.id.fragment_subscription_history_list) }
        // Exactly one history row, so the play outside the channel is not listed.
        assertTrue(run.until { list().isShown && Acct.rows(list()).size == 1 })
        Acct.tapRow(list(), "")
        run.settle { run.current is CompareQuizResultsActivity }
        // The comparison opened from the history row is for the quiz played in the channel.
        assertEquals(quiz, run.current.intent.getStringExtra("competition"))
    }
}
