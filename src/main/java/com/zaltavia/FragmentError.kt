/*
 * Error screen that passes its Try button on to the owner's onTry.
 */
package com.zaltavia

class FragmentError : MessageFragment(R.string.error_message) {

    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentError().also { it.onTry = interaction::onTry }
    }
}
