package com.ralrador.ralrador

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.ralrador.ralrador.api.DM
import com.ralrador.ralrador.databinding.ActivityIntroBinding
import com.ralrador.ralrador.databinding.FragmentIntroBinding

/**
 * Handle the introduction slide
 */
class IntroActivity : AppCompatActivity() {
    private lateinit var binding: ActivityIntroBinding
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    fun moveNext(view: View) {
        // 8 is the last index of the 9 pages in getCount. Below it the pager advances one page,
        // and on the last page the intro is finished instead.
        if (binding.container.currentItem < 8) {
            binding.container.currentItem = binding.container.currentItem + 1
        } else {
            // Mark the intro as done
            DM.markIntroAsDone(this)
            // We are done go to the next activity
            Intent(this, EmergencyContactActivity::class.java).also { startActivity(it) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Create the adapter that will return a fragment for each of the primary sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        // Set up the ViewPager with the sections adapter.
        binding.container.adapter = mSectionsPagerAdapter
    }

    class PlaceholderFragment : Fragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val rootView = inflater.inflate(R.layout.fragment_intro, container, false)
            val binding = FragmentIntroBinding.bind(rootView)
            // If the arguments are missing, this yields "null" and getIdentifier returns 0.
            val sectionNo = arguments?.getInt("section_number").toString()
            // Pages load drawables by name, intro1 through intro9, so a missing drawable gives id
            // 0 and no image.
            val imageId = resources.getIdentifier("intro$sectionNo", "drawable", container?.context?.packageName)
            binding.imageView.setImageResource(imageId)
            return rootView
        }

        companion object {
            /**
             * Returns a new instance of this fragment for the given section number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt("section_number", sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Section numbers are 1-based, so position 0 shows intro1.
            return PlaceholderFragment.newInstance(position + 1)
        }

        override fun getCount(): Int {
            // Must stay in step with the 8 in moveNext and with the number of intro drawables.
            return 9
        }
    }
}
