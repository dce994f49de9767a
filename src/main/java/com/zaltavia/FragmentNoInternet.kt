package com.zaltavia

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

class FragmentNoInternet : Fragment(R.layout.fragment_message) {

    interface Interaction {
        fun onTry()
    }

    private var interaction: Interaction? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.txtMessage).setText(R.string.no_internet)
        view.findViewById<Button>(R.id.btnTry).setOnClickListener { interaction?.onTry() }
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().also { it.interaction = interaction }
    }
}
