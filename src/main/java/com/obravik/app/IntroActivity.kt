/*
 * Runs a two-slide AppIntro onboarding over a transparent, immersive window. Skip and Done both go
 * through goToNextPage, which records the INTRO flag in tinyDB and replaces this screen with
 * MainActivity. LogoActivity reads that same flag to choose between this screen and MainActivity.
 */
package com.obravik.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.paolorotolo.appintro.AppIntro
import com.github.paolorotolo.appintro.AppIntroFragment
import com.obravik.CoreApplication

class IntroActivity : AppIntro() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.window.statusBarColor = Color.TRANSPARENT
        this.window.navigationBarColor = Color.TRANSPARENT
        // Lays content behind the now transparent bars and hides navigation; with IMMERSIVE_STICKY
        // the bars reappear on a swipe and hide again.
        this.window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)


        addSlide(
            AppIntroFragment.newInstance(
                getString(R.string.title_intro_1),
                getString(R.string.intro_1),
                R.drawable.ic_intro_automation,
                ContextCompat.getColor(this, R.color.md_red_500)
            )
        )
        addSlide(
            AppIntroFragment.newInstance(
                "",
                "",
                R.drawable.ic_let_go,
                ContextCompat.getColor(this, R.color.md_green_500)
            )
        )

        // Slides fade into each other instead of sliding.
        setFadeAnimation()
    }

    override fun onSkipPressed(currentFragment: Fragment) {
        super.onSkipPressed(currentFragment)
        goToNextPage()
    }

    override fun onDonePressed(currentFragment: Fragment) {
        super.onDonePressed(currentFragment)
        goToNextPage()
    }

    override fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {
        super.onSlideChanged(oldFragment, newFragment)
    }

    private fun goToNextPage() {
        // Written before MainActivity starts so later launches skip the intro; finish removes this
        // screen from the back stack.
        CoreApplication.instance.tinyDB.putBoolean("INTRO", true)
        val i = Intent(this, MainActivity::class.java)
        startActivity(i)
        finish()
    }
}
