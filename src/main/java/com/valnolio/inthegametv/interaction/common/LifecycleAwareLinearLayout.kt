/*
 * Gives a LinearLayout its own Lifecycle tied to window attachment, so observers registered on it
 * start and stop with the view. The constructors set INITIALIZED, onAttachedToWindow moves the
 * registry to RESUMED, and onDetachedFromWindow moves it to DESTROYED; LifecycleRegistry
 * dispatches each intermediate event in between.
 */
package com.valnolio.inthegametv.interaction.common

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

abstract class LifecycleAwareLinearLayout : LinearLayout, LifecycleOwner {
    constructor(context: Context?) : super(context) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    @TargetApi(21)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    /**
     * The registry is created lazily on first access, which is the setCurrentState call in the
     * constructor body.
     */
    private val lifecycleRegistry: LifecycleRegistry by lazy {
        LifecycleRegistry(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAppear()
    }

    override fun onDetachedFromWindow() {
        // Lowering the state before super lets observers release resources while the view is still
        // in the window.
        onDisappear()
        super.onDetachedFromWindow()
    }

    // lifecycle 2.3 (the AndroidX line built here) declares getLifecycle() as a Java method
    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    private fun onAppear() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED)
    }

    private fun onDisappear() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED)
    }
}
