/*
 * Drives the app's challenge flows under Robolectric in three tests. Each test signs in through
 * AppRun and prepares peer accounts and server state through Acct.Peer calls and Quiz.state. It
 * then clicks through the screens and checks either the challenges recorded on the server or the
 * text the app shares. Shared text is read through shared(), and link() takes the nested deep link
 * out of it. The order of steps matters: a quiz must be played and its results opened before the
 * comparison screen, and only then can the opponent list be reached.
 */
package com.evvara.terramedicum

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.SearchView
import com.evvara.terramedicum.Main.Fragments.Friends.ChallengeHistoryFragment
import com.evvara.terramedicum.Main.Fragments.Friends.FriendChalengeFragment
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Quiz.ChallengeOpponentActivity
import com.evvara.terramedicum.Quiz.CompareQuizResultsActivity
import com.evvara.terramedicum.Quiz.InvitationActivity
import com.evvara.terramedicum.Quiz.QuizActivity
import com.evvara.terramedicum.Quiz.QuizResultsActivity
import com.evvara.terramedicum.Quiz.SimpleInvitationActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Challenges: ChallengeOpponentActivity, InvitationActivity, SimpleInvitationActivity, a challenge patient and its outcome. */
@RunWith(RobolectricTestRunner::class)
class ChallengeTest {
    /**
     * The shared quiz state: the second test sets the diagnosis the server hands out next and
     * reads its diagnosis dictionary.
     */
    private val state = Quiz.state

    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call reads the next
     * started activity. The assertion fails unless that activity is a send intent, and !! fails if
     * it has no text extra.
     */
    private fun shared(): String = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        .also { assertEquals(Intent.ACTION_SEND, it.action) }.getStringExtra(Intent.EXTRA_TEXT)!!

    /** The deep link of a shared text (the "link" parameter of its dynamic link). */
    private fun link(text: String) = Uri.parse(Uri.parse(text.substring(text.indexOf("https://"))).getQueryParameter("link"))

    @Test
    fun challengeContactsAndInvite() {
        // signedIn() must leave a user id in prefs, because the next line reads it with !!.
        val run = AppRun().signedIn()
        val me = AppManager.prefs.userId!!
        // Two colleagues who once challenged me are my contacts.
        val ben = Acct.Peer("Ben Ray").also { it.call("create_quiz", "opponent_id" to me) }
        val cleo = Acct.Peer("Cleo Park").also { it.call("create_quiz", "opponent_id" to me) }
        // The opponent list opens only from the comparison screen, which follows the results of a
        // finished quiz, so a whole quiz is played first.
        Quiz.start("I21.9", run)
        Quiz.diagnose(run, "infarction", "Acute myocardial infarction")
        run.click(R.id.quiz_popup_final_continiue_btn).settle { run.current is QuizResultsActivity }
        // The competition id of this play; every recorded challenge and every shared link below
        // must carry it.
        val comp = Quiz.play().comp.id
        run.click(R.id.see_top_results).settle { run.current is CompareQuizResultsActivity }
        check(run.until { Quiz.visible(run, R.id.continue_patient_btn) })
        // Challenge colleagues: the contacts are listed, a search narrows them.
        run.click(R.id.continue_patient_btn).settle { run.current is ChallengeOpponentActivity }
        // Waits until the list shows more than one text before the names are checked.
        check(run.until { Quiz.texts(run.view(R.id.oponents_list)).size > 1 })
        assertTrue(Quiz.shown(run, R.id.oponents_list).let { it.contains("Ben Ray") && it.contains("Cleo Park") })
        // setQuery with submit false only filters the list, and the query "" brings both contacts
        // back.
        run.view<SearchView>(R.id.search_oponents_view_bar).setQuery("Cleo", false)
        check(run.until { !Quiz.shown(run, R.id.oponents_list).contains("Ben Ray") })
        assertTrue(Quiz.shown(run, R.id.oponents_list).contains("Cleo Park"))
        run.view<SearchView>(R.id.search_oponents_view_bar).setQuery("", false)
        check(run.until { Quiz.shown(run, R.id.oponents_list).contains("Ben Ray") })
        // Invite someone outside the app: the shared link carries this quiz.
        run.click(R.id.choose_other_oponents_btn)
        assertEquals(comp, link(shared()).getQueryParameter("uid"))
        // Challenge one: tap, confirm. A row held before stays out of it.
        val opponents = run.view<ListView>(R.id.oponents_list)
        // Finds the position by rendering each adapter row afresh and searching its texts, rather
        // than reading the list's laid-out children.
        val cleoRow = (0 until opponents.adapter.count).first { Quiz.texts(opponents.adapter.getView(it, null, opponents)).any { t -> t.contains("Cleo Park") } }
        // The long click goes straight to the list's listener with a null view. It holds the
        // second peer's row before the first peer's row is tapped.
        opponents.onItemLongClickListener.onItemLongClick(opponents, null, cleoRow, cleoRow.toLong())
        Quiz.tapRow(run, opponents, "Ben Ray")
        assertTrue(Quiz.visible(run, R.id.layout_challenege_confirmation_popup))
        run.click(R.id.challenge_confirm_yes)
        Quiz.left(run)
        // AppRun.locked runs the check against the server's challenge records: the tapped peer is
        // challenged and the held peer is not.
        assertTrue(AppRun.locked { challenges.any { it.from == me && it.to == ben.id && it.competition == comp } })
        assertTrue(AppRun.locked { challenges.none { it.from == me && it.to == cleo.id } })
        // Challenge several: hold each row, then confirm.
        run.click(R.id.continue_patient_btn).settle { run.current is ChallengeOpponentActivity }
        val list = run.view<ListView>(R.id.oponents_list)
        check(run.until { list.adapter?.count == 2 })
        // With exactly two rows awaited, positions 0 and 1 hold both contacts.
        for (i in 0..1) list.onItemLongClickListener.onItemLongClick(list, null, i, i.toLong())
        run.click(R.id.confirm_oponents_btn).click(R.id.challenge_confirm_yes)
        Quiz.left(run)
        // Three challenges: one from the single tap plus one for each of the two held rows, so the
        // first peer now has two for this competition.
        assertEquals(3, AppRun.locked { challenges.count { it.from == me && it.competition == comp } })
        assertTrue(AppRun.locked { challenges.any { it.to == cleo.id && it.competition == comp } })
        // The invitation screen shares a challenge link to this quiz.
        run.click(R.id.continue_patient_btn).settle { run.current is ChallengeOpponentActivity }
        run.click(R.id.call_opponent_icon).settle { run.current is InvitationActivity }
        run.click(R.id.invitation_btn)
        val invite = link(shared())
        assertEquals(comp, invite.getQueryParameter("uid"))
        // The invitation link carries both the quiz (uid) and the inviter's own id.
        assertEquals(me, invite.getQueryParameter("id"))
    }

    @Test
    fun challengePatientFromLinkThenBlindRematch() {
        val run = AppRun().signedIn()
        // Olga played a patient right and cheaply, and shares it.
        val olga = Acct.Peer("Olga Petrova")
        // The quiz created for the peer gets diagnosis I26.9, and she finishes it with that
        // diagnosis and an empty question list.
        state.nextDiagnosis = "I26.9"
        val comp = olga.call("create_quiz", "is_mobile" to "1").getString("competition")
        val pe = state.dict.diag("I26.9")!!.json("en")
        olga.call("finish_quiz", "competition" to comp, "diagnoses" to JSONArray().put(pe).toString(), "questions" to "[]")
        // Her link opens the same patient.
        run.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/?id=${olga.id}&uid=$comp&user_from_type=user&user_from=${olga.id}")))
        Quiz.start(null, run, null)
        assertEquals(comp, AppManager.quiz.competition)
        // Asking one question against her none, with both diagnoses right, makes this play the
        // dearer one and the outcome a loss.
        Quiz.ask(run, "D-dimer", "D-dimer")
        Quiz.diagnose(run, "embolism", "Pulmonary embolism")
        run.click(R.id.quiz_popup_final_continiue_btn).settle { run.current is QuizResultsActivity }
        // Both right, mine dearer: the outcome against her is a loss.
        assertTrue(Quiz.visible(run, R.id.challenge_result_popup_cnt))
        // The expected text is resolved through the current activity, so it matches whatever
        // resources the app shows.
        assertEquals(run.current.getString(R.string.lost), Quiz.shown(run, R.id.challenge_result_popup_your_status_txt))
        assertEquals("Olga Petrova", Quiz.shown(run, R.id.challenge_result_popup_opponent_title_txt))
        // The challenge history with her, then a blind rematch that is quit: only the answer is submitted.
        run.click(R.id.challenge_result_popup_history_view_btn).settle { run.current is NavigationBarActivity && run.fragment<FriendChalengeFragment>() != null }
        run.click(R.id.curr_friend_challenge_start_new_btn).settle { run.fragment<ChallengeHistoryFragment>()?.view != null }
        run.fragment<ChallengeHistoryFragment>()!!.view!!.findViewById<View>(R.id.curr_suspected_diagnosis_submit_suggestions).performClick()
        Quiz.start("I10", run, null)
        // The new play is recorded as blind against the peer.
        assertEquals(olga.id, Quiz.play().blind)
        // Quitting takes two confirmations: the cancel dialog, then an alert titled
        // answer_submitted once the play is done.
        run.click(R.id.gaming_patient_cancel_diagnos_btn).until { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        Quiz.yes(run)
        check(run.until { Quiz.play().done })
        assertEquals(run.current.getString(R.string.answer_submitted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        Quiz.yes(run)
        run.settle { run.current is NavigationBarActivity }
        assertTrue(run.current is NavigationBarActivity)
    }

    @Test
    fun inviteFriendToTheApp() {
        val run = Acct.open(AppRun().signedIn())
        // Acct.open leads to the profile list, where the invite_friends row opens
        // SimpleInvitationActivity.
        Quiz.tapRow(run, run.view(R.id.profile_list), run.current.getString(R.string.invite_friends))
        run.settle { run.current is SimpleInvitationActivity }.click(R.id.invitation_btn)
        val link = link(shared())
        // A plain app invitation marks its sender type as "invitor" and names the signed-in user
        // as sender.
        assertEquals("invitor", link.getQueryParameter("user_from_type"))
        assertEquals(AppManager.prefs.userId, link.getQueryParameter("user_from"))
    }
}
