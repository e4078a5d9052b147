/*
 * Shows a help and support screen whose three controls all send clicks to this fragment's onClick,
 * which acts on the clicked view's id. The back arrow closes the fragment, the FAQ item opens
 * WebViewActivity with a "url" extra set to Constants.SUPPORT_URL, and the email item offers a
 * chooser for sending mail. The Context captured in onAttach is used to start the web view
 * activity.
 */
package com.evvara.terramedicum.Main.Fragments.HelpAndSupport

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.MuliRegularTextView
import com.evvara.terramedicum.Utils.Constants
import com.evvara.terramedicum.Utils.WebViewActivity

class HelpAndSupportFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onAttach; reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currContex : Context

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help_and_support, container, false)
    }

    /**
     * Hides the soft keyboard for this view's window, then removes this fragment through the host
     * activity's support fragment manager and calls setFrmPaused on AppManager if an instance
     * exists. The view must not be null (view!!) and the context must be a FragmentActivity, or
     * the call throws.
     */
    fun closeFragment(){
        val inputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view!!.windowToken, 0)
        val fragmentTransaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
        fragmentTransaction.remove(this)
        fragmentTransaction.commit()
        AppManager.getInstance()?.setFrmPaused()
    }

    override fun onClick(view: View?) {
        // Ids other than the three handled here are ignored.
        when (view?.id) {
            R.id.help_and_support_back_arrow -> {
                closeFragment()
            }
            R.id.help_and_support_visit_faq -> {
                val intent = Intent(currContex,WebViewActivity::class.java).apply {
                    putExtra("url", Constants.SUPPORT_URL)
                }
                currContex.startActivity(intent)
            }
            R.id.help_and_support_contact_via_email -> {
                // Mail is sent with ACTION_SEND of type text/html and a single recipient in
                // EXTRA_EMAIL, and the chooser lets the user pick the app.
                val i = Intent(Intent.ACTION_SEND)
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
                i.type = "text/html"
                startActivity(Intent.createChooser(i, "Send mail"))
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        currContex = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These three ids must match the branches in onClick.
        view.findViewById<ImageView>(R.id.help_and_support_back_arrow).setOnClickListener(this)
        view.findViewById<Button>(R.id.help_and_support_visit_faq).setOnClickListener(this)
        view.findViewById<MuliRegularTextView>(R.id.help_and_support_contact_via_email).setOnClickListener(this)
    }
}
