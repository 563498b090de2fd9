// Stand-in for the AppIntro library, which no registry here serves: a small slide activity that
// shows the slides given to addSlide one at a time, with Skip, Next and Done buttons.
package com.github.paolorotolo.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

abstract class AppIntro : AppCompatActivity() {
    private val slides = ArrayList<Fragment>()
    private var current = -1
    private var fade = false
    private val container by lazy { FrameLayout(this).apply { id = android.R.id.widget_frame } }
    private val skipButton by lazy { button("Skip") { onSkipPressed(slides[current]) } }
    private val nextButton by lazy { button("Next") { showSlide(current + 1) } }
    private val doneButton by lazy { button("Done") { onDonePressed(slides[current]) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val buttons = LinearLayout(this).apply {
            setBackgroundColor(Color.DKGRAY)
            listOf(skipButton, nextButton, doneButton).forEach {
                addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        })
    }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { onClick() } }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        if (current < 0) showSlide(0) else showButtons()
    }

    /** Slides fade from one to the next. */
    fun setFadeAnimation() {
        fade = true
    }

    /**
     * Slides change only through the Next button here, by replacing one fragment in a single
     * container, unlike AppIntro, whose ViewPager also lets the user swipe between slides.
     */
    private fun showSlide(index: Int) {
        val oldFragment = slides.getOrNull(current)
        current = index
        supportFragmentManager.beginTransaction().apply {
            if (fade) setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        }.replace(container.id, slides[index]).commit()
        showButtons()
        onSlideChanged(oldFragment, slides[index])
    }

    private fun showButtons() {
        nextButton.isVisible = current < slides.size - 1
        doneButton.isVisible = !nextButton.isVisible
    }

    open fun onSkipPressed(currentFragment: Fragment) {}

    open fun onDonePressed(currentFragment: Fragment) {}

    open fun onSlideChanged(oldFragment: Fragment?, newFragment: Fragment?) {}
}

class AppIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val text = { value: String?, size: Float ->
            TextView(requireContext()).apply {
                text = value
                textSize = size
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(48, 24, 48, 24)
            }
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(args.getInt(ARG_BG_COLOR))
            addView(text(args.getString(ARG_TITLE), 24f))
            addView(ImageView(requireContext()).apply { setImageResource(args.getInt(ARG_DRAWABLE)) })
            addView(text(args.getString(ARG_DESC), 16f))
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_DESC = "desc"
        private const val ARG_DRAWABLE = "drawable"
        private const val ARG_BG_COLOR = "bg_color"

        @JvmStatic
        fun newInstance(title: CharSequence, description: CharSequence, imageDrawable: Int, bgColor: Int) =
            AppIntroFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title.toString())
                    putString(ARG_DESC, description.toString())
                    putInt(ARG_DRAWABLE, imageDrawable)
                    putInt(ARG_BG_COLOR, bgColor)
                }
            }
    }
}
