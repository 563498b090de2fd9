/*
 * Base for bottom sheets that use view binding. onCreateView finds the subclass's binding class by
 * reflection and inflates it. onViewCreated then hands over to onBindingCreated, where binding is
 * sure to be set, and onDestroyView drops the binding again.
 */
package com.obravik.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obravik.app.R
import java.lang.reflect.ParameterizedType

abstract class BaseBottomSheetDialog<B : ViewBinding> : BottomSheetDialogFragment() {

    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    val binding: B get() = _binding!!
    private var _binding: B? = null

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    /**
     * Reads the first type argument of the direct superclass, so a subclass must extend this class
     * directly with a concrete binding type. The static inflate(LayoutInflater) of that binding
     * class is then invoked with a null receiver.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // B is found and inflated the way BaseActivity does it.
        _binding = (((javaClass.genericSuperclass as ParameterizedType)
            .actualTypeArguments.first()) as Class<*>).getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, inflater) as B
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subclasses set up their views here, after the view exists and binding is non-null.
        onBindingCreated(savedInstanceState)
    }

    abstract fun onBindingCreated(savedInstanceState: Bundle?)

    override fun onDestroyView() {
        super.onDestroyView()
        // Released so the fragment does not keep the old view hierarchy once its view is gone.
        _binding = null
    }
}
