/*
 * Subclasses pass a string resource and set onTry in newInstance. onViewCreated then puts the text
 * into the shared layout and wires the button to onTry.
 */
package com.zaltavia

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

// The error and no-internet screens: a message and a Try button
abstract class MessageFragment(private val message: Int) : Fragment(R.layout.fragment_message) {

    protected var onTry: () -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.txtMessage).setText(message)
        view.findViewById<Button>(R.id.btnTry).setOnClickListener { onTry() }
    }
}
