/*
 * Drives the Second Opinion case flows end to end under Robolectric through AppRun, checking both
 * the screens and the stub server's state afterwards. Extension helpers build on each other:
 * startNewCase, writeComplaints and takePhoto make up postOwnCase, and openOwnCase opens a posted
 * case; each helper ends by reaching the next screen through settle, so calls can be chained. The
 * server's records are read through AppRun.locked or AppRun.server.state. The signed-in user's id
 * in AppManager.prefs picks out own cases. AppManager.cameraPhotos holds the photo slots, and
 * pictures handed to CameraDevice stand in for the camera.
 */
package com.evvara.terramedicum

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.AddNewCaseGuidelinesActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.CasePhotoActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.PatientFullViewActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.ScanActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.SuggestExaminationsActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.YourCaseEditActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.YourCaseExaminationEditActivity
import com.evvara.terramedicum.Main.Fragments.SecondOpinion.YourCaseImageLocationsEditActivity
import com.evvara.terramedicum.Main.NavigationBarActivity
import com.evvara.terramedicum.Models.Diagnosis
import com.evvara.terramedicum.Models.Factor
import com.evvara.terramedicum.Models.FactorTerm
import com.evvara.terramedicum.Models.ImageLocationItem
import com.evvara.terramedicum.Models.PatientItem
import com.evvara.terramedicum.Utils.CameraDevice
import com.evvara.terramedicum.stubs.server.objects
import com.github.chrisbanes.photoview.PhotoView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.jaeger.ninegridimageview.NineGridImageView
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Starts a new case from Your cases: the add row, then, the first time, the guidelines read to their end and agreed to. */
fun AppRun.startNewCase(): AppRun {
    // The add row is found by its PatientItem.isAddCaseBtn flag rather than by position; first
    // throws NoSuchElementException if no row has it.
    val list = view<ListView>(R.id.your_case_timeline_list)
    val add = (0 until list.adapter.count).first { (list.adapter.getItem(it) as PatientItem).isAddCaseBtn }
    list.row(add).findViewById<View>(R.id.add_new_case_layout_root).performClick()
    // Either screen may follow the add row: the guidelines come only the first time, and the
    // editor opens directly after that.
    settle { current is AddNewCaseGuidelinesActivity || current is YourCaseEditActivity }
    // Guidelines already agreed: the editor is open, so there is nothing to agree to.
    if (current is YourCaseEditActivity) return this
    // Agreeing before the page is scrolled must be refused; check throws IllegalStateException
    // with the message if the guidelines screen was left.
    click(R.id.new_case_add_agree_btn).settle(300)
    check(current is AddNewCaseGuidelinesActivity) { "agreed before reading the guidelines" }
    // The host draws no web page, so the page gets the height of a long text before the user scrolls it.
    view<WebView>(R.id.case_add_guidline_html).apply {
        // Both dimensions are EXACTLY: the current width, and a height of 5000 px that the later
        // scrollTo(0, 5000) reaches.
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        // The layout bottom is set by hand, so the page's bounds match the measured height inside
        // the scroll view.
        bottom = 5000
    }
    view<NestedScrollView>(R.id.nestedScrollView).scrollTo(0, 5000)
    // After the scroll to the end, the same agree button must lead on to the case editor.
    return click(R.id.new_case_add_agree_btn).settle { current is YourCaseEditActivity }
}

/** The complaint text written on the suggestion screen, and a suggested term picked from its list if given. */
fun AppRun.writeComplaints(typed: String, pick: String? = null): AppRun {
    click(R.id.case_details_text).settle { current is SuggestExaminationsActivity }
    type(R.id.examination_text, typed)
    if (pick != null) {
        val list = view<ListView>(R.id.suggest_examination_list_from_db)
        // A lambda, so each call reads the list again as suggestions arrive. It matches the
        // JSONObject "name" without regard to case ("chest pain" matches "Chest pain") and is null
        // while no row matches.
        val at = { (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as JSONObject).getString("name").equals(pick, true) } }
        // Fails with the message if no matching suggestion shows before until gives up.
        check(until { at() != null }) { "no suggestion '$pick' for '$typed'" }
        // at() is evaluated again here; the check above makes it non-null.
        list.tap(at()!!)
    }
    // Done closes the suggestion screen and goes back to the case editor.
    return click(R.id.examination_suggestion_done_btn).finishToPrevious()
}

/** A case of the signed-in user made through the app (Your cases, add), with or without a photo. Gives its id. */
fun AppRun.postOwnCase(text: String, photo: Boolean = false, share: Boolean = false): String {
    // The safe call also covers a screen with no such list: unless the Your cases list is shown
    // with an adapter, tab 2 is opened first, so this can start from any screen.
    if (current.findViewById<ListView>(R.id.your_case_timeline_list)?.adapter == null) discoverTab(2)
    // Age is always 61 here; the edit test later expects "61" in the disabled age field.
    startNewCase().type(R.id.curr_case_age, "61").writeComplaints(text)
    // The switch is set directly, without a click.
    view<Switch>(R.id.share_form_community).isChecked = share
    if (photo) takePhoto()
    click(R.id.case_info_next_btn)
    // Without a photo, next shows the empty-photo popup; its "no" goes on. With a photo, no popup
    // is dismissed.
    if (!photo) click(R.id.empty_case_image_popup_no_cnt)
    settle { current is YourCaseExaminationEditActivity }
    // Waits for at least one finding derived from the text before submitting.
    check(until { view<ListView>(R.id.your_case_examination_edit_list).adapter.count > 0 })
    click(R.id.curr_your_case_edit_examination_submit).settle { current is NavigationBarActivity }.listed(2)
    // The id is that of the last case owned by the signed-in user, in the iteration order of the
    // server's cases.
    return AppRun.locked { cases.values.last { it.owner == AppManager.prefs.userId }.id }
}

/** Opens a case from the Your cases list. */
fun AppRun.openOwnCase(id: String): AppRun {
    val list = view<ListView>(R.id.your_case_timeline_list)
    // The case may arrive after the list is first drawn, so the wait comes before rowOf.
    check(until { list.cases().any { it.id == id } }) { "case $id not listed" }
    list.tap(list.rowOf(id))
    // Waits for the case screen, then for its findings list to have an adapter, so callers can
    // read it at once.
    return settle { current is PatientFullViewActivity }.settle { current.findViewById<ExpandableListView>(R.id.curr_patient_findings_list_info).expandableListAdapter != null }
}

/** Taps the head of a group of an expandable list, as a user opens it. */
fun ExpandableListView.tapGroup(group: Int) {
    // The group view is built fresh with a null convertView and passed as the clicked view.
    // ExpandableListView's performItemClick expands or collapses the group at the flat position.
    val head = expandableListAdapter.getGroupView(group, isGroupExpanded(group), null, this)
    performItemClick(head, getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0)
}

/**
 * When the dialog has no message view, the safe call gives null and toString turns it into the
 * text "null".
 */
fun latestDialogText(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text.toString()

/**
 * 40 by 30 pixels, all Color.RED; tests identify a kept photo by its pixel (0, 0).
 */
fun redPicture(): Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

/** A photo taken on the case photo screen; the camera gets a red picture. */
fun AppRun.takePhoto(): AppRun {
    // The camera permission is granted ahead so the photo screen opens without a request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    click(R.id.upload_image_cnt).settle { current is CasePhotoActivity }
    // The picture handed to CameraDevice stands in for the next shot. In the deletion test, two
    // pictures supplied in turn come back in that order.
    CameraDevice.supplyPicture(redPicture())
    // Shoot, done, then back to the editor.
    return click(R.id.take_photo_btn).click(R.id.curr_your_camera_done_txt).finishToPrevious()
}

/**
 * Each test starts a new AppRun and signs in or posts its own cases before working on them.
 */
@RunWith(RobolectricTestRunner::class)
class CaseTest {
    @Test
    fun addCaseWithPhotosFindingsAndBodyLocation() {
        // The editor for a new case, from Your cases (tab 2).
        val run = AppRun().signedIn().discoverTab(2).startNewCase()
        run.type(R.id.curr_case_age, "34").writeComplaints("Fever, chest pa", "Chest pain")
        // Whitespace is collapsed before comparing. The partial "chest pa" is replaced by the
        // picked "Chest pain", so "Fever, chest pa" becomes "Fever, chest pain," with a trailing
        // comma.
        assertEquals("Fever, chest pain,", run.view<TextView>(R.id.case_details_text).text.toString().replace(Regex("\\s+"), " ").trim())
        run.takePhoto()
        assertTrue(run.view<View>(R.id.curr_taken_photos_list).isShown)

        // A second photo picked from the gallery: its empty slot, the picker's answer.
        run.click(R.id.upload_image_cnt).settle { run.current is CasePhotoActivity }
        // Picking from the gallery needs storage permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // A real PNG on disk, whose path the cursor below returns.
        val file = File.createTempFile("gallery", ".png").apply { outputStream().use { redPicture().compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val picked = Uri.parse("content://gallery.example/images/7")
        // A query of the picked Uri on the photo screen's resolver answers with one row, whose
        // DATA column is the temp file's path.
        shadowOf(run.current.contentResolver).setCursor(picked, RoboCursor().apply {
            setColumnNames(listOf(MediaStore.Images.Media.DATA))
            setResults(arrayOf(arrayOf<Any>(file.path)))
        })
        // Adapter position 1 is the first empty slot after the one taken photo.
        run.view<RecyclerView>(R.id.curr_photos_list).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.photo_item_root).performClick()
        shadowOf(run.current).receiveResult(Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK, Intent().setData(picked))
        run.click(R.id.curr_your_camera_done_txt).finishToPrevious()
        // One camera photo plus one gallery photo.
        assertEquals(2, AppManager.cameraPhotos.count { !it.isEmpty })

        run.click(R.id.case_info_next_btn).settle { run.current is YourCaseExaminationEditActivity }
        val findings = run.view<ListView>(R.id.your_case_examination_edit_list)
        // Two findings come from the text: Fever and Chest pain.
        assertTrue(run.until { findings.adapter.count == 2 })
        val submit = run.view<TextView>(R.id.curr_your_case_edit_examination_submit)
        val next = run.current.getString(R.string.next)
        // The photos and a finding with a body location make the next step the locations screen.
        assertEquals(next, submit.text)
        // The minus on Fever gives it the answer -1, seen as "-1/0" at the end.
        val fever = (0 until findings.adapter.count).first { (findings.adapter.getItem(it) as Factor).showText == "Fever" }
        findings.row(fever).findViewById<View>(R.id.examination_item_text_minus).performClick()
        // A finding added by search, then removed again: the body locations are asked anew and stay.
        run.click(R.id.add_additional_btn).settle(300)
        run.view<SearchView>(R.id.add_term_search_view_bar).setQuery("temperature", false)
        val terms = run.view<ListView>(R.id.add_term_factors_list_view)
        val temperature = { (0 until terms.adapter.count).firstOrNull { (terms.adapter.getItem(it) as FactorTerm).text == "Body temperature" } }
        assertTrue(run.until { temperature() != null })
        // The row view and its index are passed as a user's tap on the term would pass them.
        terms.performItemClick(terms.row(temperature()!!), temperature()!!, 0)
        run.click(R.id.add_term_confirm_diagnose_btn)
        assertTrue(run.until { findings.adapter.count == 3 })
        // Row 2 is the added Body temperature. Cancelling marks it deleted, so it ends as "/1": an
        // empty answer and deleted 1.
        findings.row(2).findViewById<View>(R.id.examination_item_cancel_image).performClick()
        run.settle(500)
        // With photos and the chest pain location, the step after findings stays "next".
        assertEquals(next, submit.text)
        run.click(R.id.curr_your_case_edit_examination_submit).settle { run.current is YourCaseImageLocationsEditActivity }

        // One photo at a time: the grid shows it and opens it in the viewer; both go on the chest.
        val grid = run.view<NineGridImageView<*>>(R.id.curr_your_case_image_cnt)
        // The grid holds one child, because one photo is placed at a time.
        assertEquals(1, grid.childCount)
        grid.getChildAt(0).performClick()
        // Tapping the photo opens a viewer dialog. It is dismissed so that later dialogs are the
        // latest ones.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        val places = run.view<ListView>(R.id.your_case_image_location_edit_list)
        // Taps the "Chest" row for the photo on screen. It is called once per photo.
        val chest = { places.tap((0 until places.adapter.count).first { (places.adapter.getItem(it) as ImageLocationItem).text == "Chest" }) }
        chest()
        // After the first photo's location the button still says next. Pressing it moves to the
        // second photo and the label becomes submit.
        assertEquals(next, run.view<TextView>(R.id.curr_your_case_edit_image_location_submit).text)
        run.click(R.id.curr_your_case_edit_image_location_submit)
        assertEquals(run.current.getString(R.string.submit), run.view<TextView>(R.id.curr_your_case_edit_image_location_submit).text)
        chest()
        run.click(R.id.curr_your_case_edit_image_location_submit).settle { run.current is NavigationBarActivity }.listed(2)

        // The case just posted: the last one owned by the signed-in user.
        val case = AppRun.locked { cases.values.last { it.owner == AppManager.prefs.userId } }
        // Each finding is keyed by show_text with answer + "/" + deleted. Fever got the minus
        // (-1/0), Chest pain stays 1, and the removed Body temperature has no answer and deleted
        // 1.
        assertEquals(mapOf("Fever" to "-1/0", "Chest pain" to "1/0", "Body temperature" to "/1"),
            case.anamnesis.objects().associate { it.getString("show_text") to it.getString("answer") + "/" + it.getString("deleted") })
        assertEquals(2, case.images.size)
        // Both photos, keyed img_0 and img_1, are located on the chest, and no other keys exist.
        assertEquals(listOf("chest", "chest"), listOf("img_0", "img_1").map { case.locations.getJSONObject(it).getString("id") })
        assertEquals(2, case.locations.length())
        // The timeline row shows the case text as its anamnesis.
        assertEquals(listOf(case.text), run.view<ListView>(R.id.your_case_timeline_list).cases().map { it.anamnesis })
    }

    @Test
    fun casePhotoDeletedOnThePhotoScreen() {
        val run = AppRun().signedIn().discoverTab(2).startNewCase()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        run.click(R.id.upload_image_cnt).settle { run.current is CasePhotoActivity }
        // A second colour tells the two shots apart.
        val blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        CameraDevice.supplyPicture(redPicture())
        CameraDevice.supplyPicture(blue)
        // Two shots: the red picture first, then the blue.
        run.click(R.id.take_photo_btn).click(R.id.take_photo_btn).settle(300)
        val photos = run.view<RecyclerView>(R.id.curr_photos_list)
        // Deletes the first slot's photo, the red one.
        photos.getChildAt(0).findViewById<View>(R.id.delete_taken_photo).performClick()
        run.settle(300)
        // The red one is gone; the blue one moves to the first slot and the slots stay five.
        assertTrue(photos.getChildAt(0).findViewById<View>(R.id.delete_taken_photo).isShown)
        assertFalse(photos.getChildAt(1).findViewById<View>(R.id.delete_taken_photo).isShown)
        run.click(R.id.curr_your_camera_done_txt).finishToPrevious()
        val kept = AppManager.cameraPhotos.filter { !it.getIsEmpty() }
        // Only the blue picture is kept, checked by its pixel (0, 0).
        assertEquals(listOf(Color.BLUE), kept.map { it.getPhoto().getPixel(0, 0) })
        // Five slots, however many photos are filled.
        assertEquals(5, run.view<RecyclerView>(R.id.curr_taken_photos_list).adapter!!.itemCount)
    }

    @Test
    fun caseEditorChecksAgePregnancyAndMissingPhotos() {
        val run = AppRun().signedIn().discoverTab(2).startNewCase()
        run.writeComplaints("Cough for two weeks")
        // At age 3 the pregnancy field stays hidden.
        run.type(R.id.curr_case_age, "3")
        assertFalse(run.view<View>(R.id.curr_case_pregnancy).isShown)
        run.click(R.id.case_info_next_btn).settle(300)
        // Next with age 3 brings the age_error dialog and leaves the editor open.
        assertEquals(run.current.getString(R.string.age_error), latestDialogText())
        assertTrue(run.current is YourCaseEditActivity)

        // The age takes 1 to 120, pregnancy weeks 1 to 42; these are asked of women from 13 to 59 only.
        run.type(R.id.curr_case_age, "130")
        // An age of 130 is not accepted: the field stays empty.
        assertEquals("", run.view<EditText>(R.id.curr_case_age).text.toString())
        run.type(R.id.curr_case_age, "30")
        // At 30 the pregnancy field shows before any gender is tapped, and male hides it again.
        assertTrue(run.view<View>(R.id.curr_case_pregnancy).isShown)
        run.click(R.id.radiobutton_male)
        assertFalse(run.view<View>(R.id.curr_case_pregnancy).isShown)
        run.click(R.id.radiobutton_female).type(R.id.curr_case_pregnancy, "43")
        // 43 weeks is not accepted; 12 is.
        assertEquals("", run.view<EditText>(R.id.curr_case_pregnancy).text.toString())
        run.type(R.id.curr_case_pregnancy, "12")

        // Without photos "next" warns first; "no" goes on without them.
        run.click(R.id.case_info_next_btn).settle(300)
        assertTrue(run.view<View>(R.id.empty_case_image_popup_cnt).isShown)
        run.click(R.id.empty_case_image_popup_no_cnt).settle { run.current is YourCaseExaminationEditActivity }
        // Only one finding, from "Cough for two weeks".
        assertTrue(run.until { run.view<ListView>(R.id.your_case_examination_edit_list).adapter.count == 1 })
        // With no photos there is no locations step, so the button says submit.
        assertEquals(run.current.getString(R.string.submit), run.view<TextView>(R.id.curr_your_case_edit_examination_submit).text)
        run.click(R.id.curr_your_case_edit_examination_submit).settle { run.current is NavigationBarActivity }

        val case = AppRun.locked { cases.values.last { it.owner == AppManager.prefs.userId } }
        // The pregnancy and the tapped gender reach the server's personal data.
        assertEquals("12", case.personal.getString("pregnancy"))
        assertEquals("female", case.personal.getString("gender"))
        assertTrue(case.images.isEmpty())
    }

    @Test
    fun yourCasesPageEditShareAndDelete() {
        val run = AppRun().signedIn()
        // Four cases posted in turn, each with age 61; ids keeps their order.
        val ids = listOf("Fever", "Cough", "Flank pain", "Chest pain").map { run.postOwnCase("$it since yesterday") }
        run.discoverTab(2)
        val list = run.view<ListView>(R.id.your_case_timeline_list)
        // Pages of 3; drawing the last row asks for the next one.
        assertTrue(run.until { list.cases().size == 3 })
        // Drawing the last row asks for the next page, which brings the fourth case.
        list.row(list.adapter.count - 1)
        assertTrue(run.until { list.cases().map { it.id }.toSet() == ids.toSet() })

        // Opens the row's options dialog and taps the entry whose text is the localized string.
        // indexOf gives -1 if it is missing.
        fun option(id: String, name: Int) {
            val at = list.rowOf(id)
            list.row(at).findViewById<View>(R.id.curr_item_edit_image).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val options = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
            dialog.listView.performItemClick(null, options.indexOf(run.current.getString(name)), 0)
        }
        option(ids[0], R.string.share)
        // Sharing makes the server record public, while the list row shows it as pending.
        assertTrue(run.until { AppRun.server.state.cases[ids[0]]!!.status == "public" })
        assertTrue(run.until { list.cases().first { it.id == ids[0] }.status == "pending" })
        option(ids[1], R.string.delete)
        assertTrue(run.until { list.cases().none { it.id == ids[1] } })
        // Deleting removes the case from the server as well as from the list.
        assertFalse(AppRun.server.state.cases.containsKey(ids[1]))

        option(ids[2], R.string.edit)
        run.settle { run.current is YourCaseEditActivity }
        assertEquals(run.current.getString(R.string.edit_case), run.view<TextView>(R.id.curr_your_case_edit_title).text)
        assertEquals("61", run.view<EditText>(R.id.curr_case_age).text.toString())
        // Editing shows the stored age of 61 but does not allow it to be changed.
        assertFalse(run.view<EditText>(R.id.curr_case_age).isEnabled)
        run.writeComplaints("Flank pain and fever since yesterday")
        // Next and the empty-photo popup's "no" are clicked in a row, since the case has no
        // photos.
        run.click(R.id.case_info_next_btn).click(R.id.empty_case_image_popup_no_cnt).settle { run.current is YourCaseExaminationEditActivity }
        // The new text gives two findings.
        assertTrue(run.until { run.view<ListView>(R.id.your_case_examination_edit_list).adapter.count == 2 })
        run.click(R.id.curr_your_case_edit_examination_submit).settle { run.current is NavigationBarActivity }
        assertEquals("Flank pain and fever since yesterday", AppRun.server.state.cases[ids[2]]!!.text)

        // Starred, the disclaimer closed, pulled to refresh: the first page again, starred, with no disclaimer.
        val cases = run.listed(2).view<ListView>(R.id.your_case_timeline_list)
        cases.row(cases.rowOf(ids[3])).findViewById<View>(R.id.favorites_select_img_cnt).performClick()
        // The star is stored in the user's favourites as "patient:" followed by the case id.
        assertTrue(run.until { "patient:${ids[3]}" in AppRun.server.state.users[AppManager.prefs.userId]!!.favourites })
        // Row 0 holds the disclaimer's close button here.
        cases.row(0).findViewById<View>(R.id.curr_disclaimer_close_image).performClick()
        run.settle(300).view<SwipeRefreshLayout>(R.id.pull_to_refresh_your_cases).pull()
        // After the refresh, row 0 is the add row, 3 cases fill the first page, and the star is
        // kept.
        assertTrue(run.until { (cases.adapter.getItem(0) as PatientItem).isAddCaseBtn && cases.cases().size == 3 })
        assertTrue(cases.cases().first { it.id == ids[3] }.isFavourite)
    }

    @Test
    fun ownCaseImagesOpinionsAndProfileCard() {
        val run = AppRun().signedIn()
        // A shared case with one photo, so another user can give an opinion on it.
        val id = run.postOwnCase("Fever and cough", photo = true, share = true)
        val other = OtherUser()
        // The first dictionary diagnosis, as English JSON, for the other user's opinion.
        val diag = AppRun.server.state.dict.diagnoses.first().json("en")
        other.api("suggest_second_opinion", "patient" to id, "diagnoses" to "[$diag]", "anamnesis_text" to "Cough",
            "anamnesis" to "[]", "images" to "[]", "anonymous" to "0")
        run.openOwnCase(id)
        assertEquals("Fever and cough", run.view<TextView>(R.id.curr_patient_case_history_body).text.toString())

        // The case photo, then full size over the screen.
        val pager = run.view<ViewPager>(R.id.curr_patient_full_info_image_pager)
        // The case has one photo, so the pager has one page.
        assertEquals(1, pager.adapter!!.count)
        pager.getChildAt(0).findViewById<View>(R.id.curr_patient_fragment_image_view).performClick()
        assertTrue(run.view<View>(R.id.curr_patient_full_info_images_full_cnt).isShown)
        val full = run.view<ViewPager>(R.id.curr_patient_full_info_image_full_size_pager)
        // The full-size image loads later, so the test waits for its drawable.
        assertTrue(run.until { full.getChildAt(0)?.findViewById<PhotoView>(R.id.curr_patient_fragment_image_full_image)?.drawable != null })
        run.click(R.id.curr_patient_full_info_close_images_full_view)
        assertFalse(run.view<View>(R.id.curr_patient_full_info_images_full_cnt).isShown)

        val findings = run.view<ExpandableListView>(R.id.curr_patient_findings_list_info)
        findings.tapGroup(0)
        assertTrue(findings.isGroupExpanded(0))
        val opinions = run.view<ExpandableListView>(R.id.curr_patient_full_info_opinions_list_view)
        opinions.tapGroup(0)
        assertTrue(opinions.isGroupExpanded(0))
        // The first opinion's child view is built by the adapter, and taps on its views act as
        // taps on the shown row.
        val opinion = opinions.expandableListAdapter.getChildView(0, 0, true, null, opinions)

        // The author's card.
        opinion.findViewById<View>(R.id.item_opinion_info_img).performClick()
        assertTrue(run.view<View>(R.id.account_additional_info_popup).isShown)
        // The card shows the other user's name as stored on the server.
        assertEquals(AppRun.server.state.users[other.id]!!.name, run.view<TextView>(R.id.profile_info_person_name).text.toString())

        // The owner removes the opinion, giving a reason.
        opinion.findViewById<View>(R.id.remove_opinion_item).performClick()
        assertTrue(run.view<View>(R.id.opionoin_remove_reason_popup).isShown)
        run.type(R.id.opinion_remove_description, "Not about this patient").click(R.id.opinion_remove_btn_txt_cnt)
        assertTrue(run.until { opinions.expandableListAdapter.getChildrenCount(0) == 0 })
        // Removal takes the opinion off the server record.
        assertTrue(AppRun.server.state.cases[id]!!.opinions.isEmpty())
        // The reason reaches the opinion's author as a note.
        assertTrue(AppRun.locked { notes.any { it.user == other.id && it.body == "Not about this patient" } })
    }

    @Test
    fun ownCaseWebLoginByQrAndClosingWithAFinalDiagnosis() {
        val run = AppRun().signedIn()
        val id = run.postOwnCase("Painful urination and fever")
        run.openOwnCase(id)

        run.click(R.id.curr_patient_full_info_quar_scaner).settle { run.current is ScanActivity }
        val scanner = run.current.findViewById<ZXingScannerView>(R.id.zx_scaner_view)
        // The scanner's private result handler is read by reflection, so a result can be fed to it
        // as if scanned.
        val handler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }.get(scanner) as ZXingScannerView.ResultHandler
        // A QR text carrying "web42" makes the server map session web42 to the signed-in user, as
        // checked below.
        handler.handleResult(Result("terramedicum____web42", null, null, BarcodeFormat.QR_CODE))
        assertTrue(run.until { run.current.isFinishing })
        // The finished scanner is dropped from run.activities before the case screen is read
        // again.
        run.activities.removeAll { it.isFinishing }
        assertEquals(AppManager.prefs.userId, AppRun.server.state.sessions["web42"])

        // The owner closes the case: "add final diagnosis", a diagnosis, and on past the findings it lacks.
        assertEquals(run.current.getString(R.string.add_final_diagnose), run.view<TextView>(R.id.curr_patient_full_info_suggest_diagnose).text)
        run.click(R.id.curr_patient_full_info_suggest_diagnose).settle()
        val diagnoses = run.view<ListView>(R.id.diagnoses_list_view)
        diagnoses.tap(0)
        val picked = (diagnoses.adapter.getItem(0) as Diagnosis).text
        run.click(R.id.confirm_diagnose_btn)
        // The chosen diagnosis lacks findings of this case, so a warning popup shows first.
        // Continue goes on anyway.
        assertTrue(run.until { run.view<View>(R.id.second_opinion_add_factor_list_popup).isShown })
        run.click(R.id.popup_warning_continue_btn).settle { run.current is NavigationBarActivity }.listed(2)
        val case = AppRun.server.state.cases[id]!!
        // The case is closed on the server with the picked diagnosis as its only one.
        assertEquals("closed", case.status)
        assertEquals(picked, case.diagnoses.objects().single().getString("text"))
        // The Your cases row shows the same final diagnosis.
        assertEquals(picked, run.view<ListView>(R.id.your_case_timeline_list).cases().single().finalDiagnoseStr)
    }
}
