package com.evvara.terramedicum.Main.Fragments.CountryUniversity.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.evvara.terramedicum.Main.Fragments.CountryUniversity.Adapters.CountryListAdapter
import com.evvara.terramedicum.Models.CountryItem
import com.evvara.terramedicum.R

/**
 * Page of CountryUniversityFragment's pager that lists the country team ranking.
 */
class CountryFragment : Fragment() {
    var countryList: ArrayList<CountryItem>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_country_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A list handed over before the view existed is shown now.
        if (countryList != null) {
            showList()
        }
    }

    /**
     * Keeps the list and shows it; if the view is not created yet, onViewCreated shows it.
     */
    fun startShowing(list: ArrayList<CountryItem>) {
        countryList = list
        if (view != null) {
            showList()
        }
    }

    private fun showList() {
        view!!.findViewById<ListView>(R.id.fragment_country_list_view).adapter =
            CountryListAdapter(requireActivity(), countryList!!)
    }
}
