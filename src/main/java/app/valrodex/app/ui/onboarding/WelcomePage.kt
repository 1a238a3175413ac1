package app.valrodex.app.ui.onboarding

import androidx.annotation.StringRes

/** Dane pojedynczego ekranu powitalnego. */
private data class WelcomePage(@StringRes val title: Int, @StringRes val body: Int)
