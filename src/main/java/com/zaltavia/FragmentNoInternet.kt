/*
 * No-internet screen that passes its Try button on to the owner's onTry.
 */
package com.zaltavia

class FragmentNoInternet : MessageFragment(R.string.no_internet) {

    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().also { it.onTry = interaction::onTry }
    }
}
