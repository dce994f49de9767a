/*
 * Application subclass whose only content is the shop's home address constant.
 */
package com.zaltavia

import android.app.Application

class App : Application() {

    companion object {
        const val MAIN_ADDRESS = "https://webshop.example/"
    }
}
