/*
 * Shows up to three top quiz results in fixed FactorResultView slots. startShowingTopPicks fills
 * the shared tops list once, guarded by loaded. If AppManager holds an opponent user, that user's
 * name, id and account go into the opponent's QuizResult, which is shown alone. Otherwise the
 * fragment posts "get_top_users" for the current quiz and builds one QuizResult per returned
 * entry. showTopPicks draws tops or reveals an empty-state text, and later calls redraw the stored
 * list without another request.
 */
package com.evvara.terramedicum.Quiz.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Models.QuizResult
import com.evvara.terramedicum.Quiz.Components.FactorResultView
import com.evvara.terramedicum.R
import com.evvara.terramedicum.Utils.Components.StandartRegularTextView

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class TopPicksFragment : Fragment() {
    /**
     * Set in onAttach and passed to QuizResult parsing inside the request callback.
     */
    lateinit var currContext:Context
    /**
     * Filled only by startShowingTopPicks; entries past index 2 are kept but never drawn.
     */
    var tops:ArrayList<QuizResult> = ArrayList()
    /**
     * Becomes true only after tops has been filled, either directly or in the request callback.
     */
    var loaded =false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_top_picks, container, false)
    }

    override fun onAttach(context: Context) {
        currContext = context
        super.onAttach(context)

    }

    fun startShowingTopPicks() {
        if (!loaded){
            if (AppManager.getOpponentQuizUser() != null ){
                AppManager.getOpponentQuizResult()!!.name = AppManager.getOpponentQuizUser()?.name!!
                AppManager.getOpponentQuizResult()!!.userID = AppManager.getOpponentQuizUser()?.id!!
                AppManager.getOpponentQuizResult()!!.accountInfo = AppManager.getOpponentQuizUser()
                // The opponent's result is the only entry here, so only the first slot becomes
                // visible.
                tops.add(AppManager.getOpponentQuizResult()!!)
                loaded = true
                showTopPicks()
            }else {

                val map = JSONObject()
                // The request names the current quiz, and an empty loadingText goes to the API
                // controller through flags.
                map.put("competition",AppManager.getPrefs()!!.currentQuiz)
                val flags = JSONObject()
                flags.put("loadingText","")
                // No request is made while the fragment has no context.
                context?.let {
                    AppManager.getApiController()!!.post("get_top_users",it,R.id.compare_results_root, params = map,flags = flags,completionHandler = {
                        var arr = JSONArray()
                        if (it!!.has("array") == true){
                            // A missing "array" key or the string "null" leaves arr empty. The
                            // loop range 0..-1 then runs zero times, loaded becomes true, and the
                            // empty-state text appears.
                            if (it.getString("array") == "null"){

                            }else{
                                arr =  it.getJSONArray("array")
                            }
                        }
                        for (i in 0..arr.length()!! - 1){
                            // Each entry must hold "result" and "user" objects, because
                            // getJSONObject throws if either is absent.
                            val obj = arr.get(i) as JSONObject

                            val result   =  QuizResult(obj.getJSONObject("result"),currContext)
                            val userObj = obj.getJSONObject("user")

                            // Name and account info are copied only from a non-empty fullName, and
                            // the id only from a non-empty id. Otherwise the QuizResult keeps what
                            // it parsed.
                            if (userObj.has("fullName")){
                                if (userObj.getString("fullName").length > 0){
                                    result.name = userObj.getString("fullName")
                                    result.setAccountInfo(userObj,currContext)
                                }
                            }
                            if (userObj.has("id")){
                                if (userObj.getString("id").length>0){
                                    result.userID = userObj.getString("id")
                                }
                            }
                            tops.add(result)
                        }
                        loaded = true
                        showTopPicks()
                    })
                }
            }
        }else {
            showTopPicks()
        }

    }
    fun showTopPicks(){
        // Returns quietly when there is no view, for example when the callback lands after the
        // view is gone. Since loaded is already true, the next call draws the stored list.
        if (view == null) return
        if (tops.size>0){
            // Index i fills slot i+1, so three entries fill result1 to result3 and a fourth is
            // skipped.
            for (i in 0..tops.size -1){
                if (i == 0 ){
                    view!!.findViewById<FactorResultView>(R.id.top_user_result1).visibility = View.VISIBLE
                    view!!.findViewById<FactorResultView>(R.id.top_user_result1).setQuizResult(tops[i],false)
                }else if (i==1){
                    view!!.findViewById<FactorResultView>(R.id.top_user_result2).visibility = View.VISIBLE
                    view!!.findViewById<FactorResultView>(R.id.top_user_result2).setQuizResult(tops[i],false)
                } else if (i==2){
                    view!!.findViewById<FactorResultView>(R.id.top_user_result3).visibility = View.VISIBLE
                    view!!.findViewById<FactorResultView>(R.id.top_user_result3).setQuizResult(tops[i],false)
                }
            }
        }else {
            // Used only when tops is empty; the three result slots keep their layout visibility.
            view?.findViewById<StandartRegularTextView>(R.id.empty_top_picks_description)?.visibility = View.VISIBLE
        }
    }
}
