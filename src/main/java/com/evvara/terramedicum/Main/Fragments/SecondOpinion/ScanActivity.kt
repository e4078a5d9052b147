/*
 * Scans QR codes with the ZXing scanner view. When a code contains the "terramedicum____" marker,
 * the remaining text is stored as AppManager.sessionId and a "login_web" request is posted. The
 * camera follows the activity lifecycle: onResume registers this activity as the result handler
 * and starts the camera, and onPause stops it. handleResult receives every decoded code, and the
 * inProgress flag lets only the first matching code start a request.
 */
package com.evvara.terramedicum.Main.Fragments.SecondOpinion

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.google.zxing.Result
import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.BaseActivity
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView

import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.json.JSONObject

class ScanActivity : BaseActivity(), ZXingScannerView.ResultHandler, View.OnClickListener {


    private var mScannerView: ZXingScannerView? = null
    /**
     * Set to true once a matching code is accepted; this class never clears it, so later codes
     * read by the same instance are ignored.
     */
    var inProgress = false;

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        setContentView(R.layout.layout_scaner)

            mScannerView = findViewById(R.id.zx_scaner_view)
            // Any nonzero value shows the logged-in variant of the description text.
            if (AppManager.isWebLogedIn != 0) {
                (findViewById<View>(R.id.muliRegularTextView7) as MuliRegularTextView).text = getString(R.string.scaner_desc1_loged_in)

            }
        findViewById<ImageView>(R.id.qr_scanner_back_arrow).setOnClickListener(this)

    }

    override fun onClick(view: View?) {
        val id = view?.id
        if (id == R.id.qr_scanner_back_arrow) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        mScannerView!!.setResultHandler(this) // Register ourselves as a handler for scan results.
        // Start camera on resume

        mScannerView!!.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera() // Stop camera on pause
    }

    override fun handleResult(rawResult: Result) {

        var text = rawResult.text

        if (!inProgress) {
            // Codes without the marker are skipped. replace strips every occurrence, so
            // "terramedicum____abc123" becomes session id "abc123".
            if (text.contains("terramedicum____")) {

                inProgress = true
                text = text.replace("terramedicum____", "")
                var dataobj = JSONObject()
                // The request body carries "patient" only when current case data exists and has
                // that key; otherwise an empty JSON object is sent.
                if (AppManager.currCaseData != null && AppManager.currCaseData.has("patient")) {
                    dataobj.put("patient", AppManager.currCaseData.getString("patient"))
                }

                AppManager.sessionId = text

                    // The trailing block marks the web session as logged in and closes the
                    // scanner.
                    AppManager.apiController.post("login_web",this,R.id.scaner_zx_container_root,dataobj) {
                        AppManager.isWebLogedIn = 1
                        onBackPressed()
                    }
                }

        }
        // Runs for every result, matched or not, so the preview keeps scanning after each decode.
        mScannerView!!.resumeCameraPreview(this)
    }



}
