package com.evvara.terramedicum

import android.graphics.Bitmap
import android.view.View
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.DiagnosisSuggestActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SuggestExaminationsActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.ImageOpinionFindingItem
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.Models.SuggestDiagnosItem
import com.evvara.terramedicum.stubs.server.objects
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

fun ListView.row(i: Int): View = adapter.getView(i, null, this)
fun ListView.tap(i: Int) = performItemClick(row(i), i, adapter.getItemId(i))

/** The Discover tab of the bottom bar, then the page tab (0 Discover, 1 Your opinions, 2 Your cases), until its list is shown. */
fun AppRun.discoverTab(page: Int = 0): AppRun {
    view<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_discover
    settle { current.findViewById<View>(R.id.second_opinion_layout) != null }
    if (page > 0) view<TabLayout>(R.id.second_opinion_layout).getTabAt(page)!!.select()
    return listed(page)
}

private val pageLists = listOf(R.id.discover_timeline_list, R.id.your_opinions_timeline_list, R.id.your_case_timeline_list)

/** Lets the app run until the list of a Discover page is filled. */
fun AppRun.listed(page: Int): AppRun = settle { current.findViewById<ListView>(pageLists[page])?.adapter != null }

/** The user pulls the list down: the layout calls its refresh listener. */
fun SwipeRefreshLayout.pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
    .apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

/** Hands a finished activity's result back to the one below it, as the system does. */
fun AppRun.finishToPrevious(): AppRun {
    val done = current
    check(done.isFinishing) { "${done.javaClass.simpleName} did not finish" }
    activities.remove(done)
    shadowOf(current).receiveResult(done.intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
    return settle(300)
}

/** A second account on the server; it posts cases through the server's requests, as its own app would. */
class OtherUser {
    private val me = AppRun.api("get_session_id", "create" to "1").getJSONObject("user_data")
    val id: String = me.getString("id")
    private val auth = arrayOf("user_id" to id, "token" to me.getString("token"))

    fun api(path: String, vararg params: Pair<String, String>) = AppRun.api(path, *auth, *params)

    /** A case with the findings the server reads from its text; share=1 publishes it. Gives its id. */
    fun postCase(text: String, share: Int = 1, photo: Bitmap? = null): String {
        val findings = api("suggest_patient_anamnesis", "anamnesis" to text).getJSONArray("questions")
        val data = JSONObject().put("personal_data", JSONObject().put("age", "52").put("gender", "male").put("pregnancy", ""))
            .put("anamnesis_text", text).put("share", share).put("anamnesis", findings).put("anonymous", 0)
        if (photo == null) return api("create_patient", "data" to data.toString()).getString("patient")
        // With a photo, the multipart form the app sends: the fields, then the picture as imageFile0.
        val b = "imageRequest${System.nanoTime()}"
        val body = ByteArrayOutputStream()
        fun part(name: String, head: String = "") = body.write("--$b\r\nContent-Disposition: form-data; name=\"$name\"$head\r\n\r\n".toByteArray())
        (auth + ("data" to data.toString())).forEach { (k, v) -> part(k); body.write("$v\r\n".toByteArray()) }
        part("imageFile0", "; filename=\"image\"\r\nContent-Type: jpeg")
        photo.compress(Bitmap.CompressFormat.JPEG, 100, body)
        body.write("\r\n--$b--\r\n".toByteArray())
        val c = URL("${AppRun.url}/srs/en/cpgquiz/create_patient").openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=$b")
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.use { String(it.readBytes()) }).getJSONObject("result").getString("patient")
    }
}

/** The row of a case in a case list. */
fun ListView.rowOf(case: String) = (0 until adapter.count).first { (adapter.getItem(it) as PatientItem).id == case }

/** The case rows of a case list (no disclaimer or add row). */
fun ListView.cases(): List<PatientItem> =
    (0 until adapter.count).map { adapter.getItem(it) as PatientItem }.filter { !it.isDisclaimer && !it.isAddCaseBtn }

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    @Test
    fun timelinePagesRefreshesAndOpensACase() {
        val other = OtherUser()
        val mine = (1..21).map { other.postCase("Chest pain at rest, case $it") }
        val hidden = other.postCase("Flank pain, kept private", share = 0)
        val run = AppRun().signedIn().discoverTab()
        val list = run.view<ListView>(R.id.discover_timeline_list)
        assertTrue(run.until { list.adapter != null })
        // Pages of 20: drawing the last row asks for the next page.
        assertEquals(20, list.cases().size)
        list.row(list.adapter.count - 1)
        assertTrue(run.until { list.cases().map { it.id }.containsAll(mine) })
        assertFalse(list.cases().any { it.id == hidden })

        list.tap(list.rowOf(mine[0]))
        run.settle { run.current is PatientFullViewActivity }.settle()
        assertEquals("Chest pain at rest, case 1", run.view<TextView>(R.id.curr_patient_case_history_body).text.toString())

        run.back()
        val late = other.postCase("Abdominal pain since the morning")
        run.view<SwipeRefreshLayout>(R.id.pull_to_refresh_discover).pull()
        assertTrue(run.until { list.cases().firstOrNull()?.id == late })
        assertEquals(20, list.cases().size)
    }

    @Test
    fun yourOpinionsPages() {
        val other = OtherUser()
        val cases = (1..21).map { other.postCase("Cough and fever, case $it") }
        val run = AppRun().signedIn()
        // The opinions come from this user's other device, through the server's own requests.
        val diag = AppRun.server.state.dict.diagnoses.first().json("en")
        cases.forEach {
            AppRun.api("suggest_second_opinion", "user_id" to AppManager.prefs.userId!!, "token" to AppManager.prefs.token!!, "patient" to it,
                "diagnoses" to "[$diag]", "anamnesis_text" to "", "anamnesis" to "[]", "images" to "[]", "anonymous" to "0")
        }
        run.discoverTab(1)
        val list = run.view<ListView>(R.id.your_opinions_timeline_list)
        assertTrue(run.until { list.cases().size == 20 })
        list.row(list.adapter.count - 1)
        assertTrue(run.until { list.cases().map { it.id }.toSet() == cases.toSet() })
    }

    @Test
    fun starsFiltersFavouritesAndDismissesTheDisclaimer() {
        val other = OtherUser()
        val liked = other.postCase("Painful urination and fever")
        val later = (1..20).map { other.postCase("Cough at night, case $it") }
        val run = AppRun().signedIn().discoverTab()
        val list = run.view<ListView>(R.id.discover_timeline_list)
        assertTrue(run.until { list.adapter != null })
        // Posted first, the liked case may fall on the second page (the server's clock counts seconds): both pages are loaded.
        list.row(list.adapter.count - 1)
        assertTrue(run.until { list.cases().size > 20 })
        val me = AppRun.server.state.users[AppManager.prefs.userId]!!

        list.row(list.rowOf(liked)).findViewById<View>(R.id.favorites_select_img_cnt).performClick()
        assertTrue(run.until { "patient:$liked" in me.favourites })

        run.click(R.id.filter_img)
        assertTrue(run.view<View>(R.id.filter_body_cnt).isShown)
        run.click(R.id.filer_all_favorites)
        assertTrue(run.until { list.cases().map { it.id } == listOf(liked) })
        assertFalse(run.view<View>(R.id.filter_body_cnt).isShown)

        list.row(list.rowOf(liked)).findViewById<View>(R.id.favorites_select_img_cnt).performClick()
        assertTrue(run.until { "patient:$liked" !in me.favourites })
        run.click(R.id.filter_title).click(R.id.filer_all_item)
        assertTrue(run.until { list.cases().size > 1 })
        // Back on all after the short favourites page, paging goes on.
        list.row(list.adapter.count - 1)
        assertTrue(run.until { list.cases().map { it.id }.containsAll(later + liked) })

        // The disclaimer is the first row until its close icon is tapped, and stays away after a refresh.
        assertTrue((list.adapter.getItem(0) as PatientItem).isDisclaimer)
        list.row(0).findViewById<View>(R.id.curr_disclaimer_close_image).performClick()
        assertFalse((list.adapter.getItem(0) as PatientItem).isDisclaimer)
        run.settle(300).view<SwipeRefreshLayout>(R.id.pull_to_refresh_discover).pull()
        run.settle()
        assertFalse((list.adapter.getItem(0) as PatientItem).isDisclaimer)
    }

    @Test
    fun secondOpinionPassesTheLevelGateIsPostedListedAndWithdrawn() {
        val other = OtherUser()
        val id = other.postCase("Painful urination and fever", photo = redPicture())
        val run = AppRun().signedIn().discoverTab()
        val list = run.view<ListView>(R.id.discover_timeline_list)
        list.tap(list.rowOf(id))
        run.settle { run.current is PatientFullViewActivity }.settle()

        // Before the first level is complete, suggesting only explains why not.
        run.click(R.id.curr_patient_full_info_suggest_diagnose).settle(300)
        assertEquals(run.current.getString(R.string.level_low_warning), latestDialogText())
        AppManager.prefs.isFirstLevelComplete = true // as finishing a quiz at level 2 leaves it
        run.click(R.id.curr_patient_full_info_suggest_diagnose).settle { run.current is DiagnosisSuggestActivity }

        run.click(R.id.curr_suspected_diagnosis_edit_add).settle(300)
        val diagnoses = run.view<ListView>(R.id.diagnoses_list_view)
        val picked = (diagnoses.adapter.getItem(0) as Diagnosis).text
        diagnoses.tap(0)
        run.click(R.id.confirm_diagnose_btn)
        assertTrue(run.until { run.view<View>(R.id.second_opinion_add_factor_list_popup).isShown })
        run.click(R.id.popup_warning_continue_btn).settle(300)
        assertEquals(1, run.view<ListView>(R.id.curr_patient_findings_list_info).adapter.count)

        // A finding marked on the case photo.
        val images = run.view<ListView>(R.id.curr_opinon_images_description_list)
        images.tap(0)
        run.settle { run.current.findViewById<View>(R.id.image_opinion_select_list_view) != null }
        val marks = run.view<ListView>(R.id.image_opinion_select_list_view)
        val mark = marks.adapter.getItem(0) as ImageOpinionFindingItem
        marks.tap(0)
        run.click(R.id.confirm_image_opinion_select_btn).settle(300)

        // The examinations suggested, as text; the terms found in it are listed to answer.
        run.click(R.id.suggest_examination_layout).settle { run.current is SuggestExaminationsActivity }
        run.type(R.id.examination_text, "Check the cough").click(R.id.examination_suggestion_done_btn).finishToPrevious()
        assertTrue(run.until { run.view<ListView>(R.id.suggest_detected_examininations_list).adapter.count == 1 })
        run.view<Switch>(R.id.opinion_anonymous_switch_data).isChecked = true
        run.click(R.id.curr_suspected_diagnosis_submit_suggestions).settle { run.current is NavigationBarActivity }.listed(1)

        val opinion = AppRun.server.state.cases[id]!!.opinions[AppManager.prefs.userId]!!
        assertEquals(picked, opinion.diagnoses.objects().single().getString("text"))
        assertEquals("Check the cough", opinion.text)
        assertEquals(1, opinion.anonymous)
        val marked = opinion.images.objects().single()
        assertEquals(AppRun.server.state.cases[id]!!.images.single(), marked.getString("image"))
        assertEquals(mark.code, marked.getJSONArray("factors").getJSONObject(0).getString("code"))
        val mine = run.view<ListView>(R.id.your_opinions_timeline_list)
        assertEquals(listOf(id), mine.cases().map { it.id })
        // Starred, the disclaimer closed, pulled to refresh: the case stays, starred, with no disclaimer.
        mine.row(mine.rowOf(id)).findViewById<View>(R.id.favorites_select_img_cnt).performClick()
        assertTrue(run.until { "patient:$id" in AppRun.server.state.users[AppManager.prefs.userId]!!.favourites })
        mine.row(0).findViewById<View>(R.id.curr_disclaimer_close_image).performClick()
        run.settle(300).view<SwipeRefreshLayout>(R.id.pull_to_refresh_your_opinions).pull()
        assertTrue(run.until { mine.adapter.count == 1 && mine.cases().single().isFavourite })

        // Opened again from Your opinions, the suggestion screen holds the earlier opinion; then the author withdraws it.
        mine.tap(mine.rowOf(id))
        run.settle { run.current is PatientFullViewActivity }.settle()
        run.click(R.id.curr_patient_full_info_suggest_diagnose).settle { run.current is DiagnosisSuggestActivity }
        val earlier = run.view<ListView>(R.id.curr_patient_findings_list_info).adapter.getItem(0) as SuggestDiagnosItem
        assertEquals(picked to true, earlier.text to earlier.isUneditble)
        assertTrue(run.view<Switch>(R.id.opinion_anonymous_switch_data).isChecked)
        run.back()
        val opinions = run.view<ExpandableListView>(R.id.curr_patient_full_info_opinions_list_view)
        opinions.expandableListAdapter.getChildView(0, 0, true, null, opinions).findViewById<View>(R.id.remove_opinion_item).performClick()
        run.type(R.id.opinion_remove_description, "Second thoughts").click(R.id.opinion_remove_btn_txt_cnt)
        assertTrue(run.until { opinions.expandableListAdapter.getChildrenCount(0) == 0 })
        assertTrue(AppRun.server.state.cases[id]!!.opinions.isEmpty())
    }
}
