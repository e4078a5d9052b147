/*
 * Shows the user's own quiz result. startShowingYourInfo posts "get_top_users" for the current
 * quiz but does not read the response. When the call completes, it puts AppManager.getQuizResult()
 * into the first child of the root layout, which is cast to UserResultView.
 */
package com.evvara.terramedicum.Quiz.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.evvara.terramedicum.AppManager
import com.evvara.terramedicum.Quiz.Components.UserResultView
import com.evvara.terramedicum.R

import org.json.JSONObject

class YourResultInfoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_your_result_info, container, false)
    }
    fun startShowingYourInfo() {

            val map = JSONObject()
            map.put("competition",AppManager.getPrefs()!!.currentQuiz)
            val flags=  JSONObject()
            flags.put("loadingText","")
            context?.let {
                // The callback only triggers drawing of the stored result. If the view is gone by
                // then, the null-safe calls skip it.
                AppManager.getApiController()!!.post("get_top_users", it,R.id.compare_results_root, params = map,flags = flags,completionHandler = {

                    (view as ConstraintLayout?)?.getChildAt(0)?.let {
                        (it as UserResultView).setQuizResult(AppManager.getQuizResult())
                    }
                })
            }
        }
    }
