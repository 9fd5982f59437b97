/*
 * Lets a FrameLayout act as its own LifecycleOwner, driven by window attachment rather than by an
 * Activity. Each constructor marks the registry INITIALIZED. Attaching moves it to RESUMED, so
 * observers receive ON_CREATE, ON_START and ON_RESUME in order, and detaching moves it to
 * DESTROYED, which delivers the matching teardown events.
 */
package com.valnolio.inthegametv.interaction.common

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

abstract class LifecycleAwareFrameLayout : FrameLayout, LifecycleOwner {
    constructor(context: Context) : super(context) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        lifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED)
    }

    override fun onAttachedToWindow() {
        // super runs first so the view is fully attached before observers are resumed.
        super.onAttachedToWindow()
        onAppear()
    }

    override fun onDetachedFromWindow() {
        // This runs before super so that observers see DESTROYED while the view is still attached
        // to its window.
        onDisappear()
        super.onDetachedFromWindow()
    }

    private val lifecycleRegistry: LifecycleRegistry by lazy { LifecycleRegistry(this) }
    // lifecycle 2.3 (the AndroidX line built here) declares getLifecycle() as a Java method
    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    private fun onAppear() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED)
    }

    private fun onDisappear() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED)
    }
}
