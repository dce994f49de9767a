/*
 * Loading screen whose main-thread timer, re-armed by each setAutoHide call, asks the owner
 * through onCancel to hide it five seconds later.
 */
package com.zaltavia

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.DialogFragment

class DialogLoading : DialogFragment(R.layout.dialog_loading) {

    interface Interaction {
        fun onCancel()
    }

    private var interaction: Interaction? = null
    private val handler = Handler(Looper.getMainLooper())
    private val autoHide = Runnable { interaction?.onCancel() }

    // (Re)arms the timer that hides the loading screen when a page never finishes
    fun setAutoHide() {
        // Dropping the pending run first keeps a single timer, so calls at 0 s and 3 s hide once,
        // at 8 s.
        handler.removeCallbacks(autoHide)
        handler.postDelayed(autoHide, AUTO_HIDE_MILLIS)
    }

    companion object {
        private const val AUTO_HIDE_MILLIS = 5000L

        fun newInstance(interaction: Interaction) = DialogLoading().also { it.interaction = interaction }
    }
}
