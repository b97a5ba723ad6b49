/*
 * Suspends the caller until an activity result arrives. It takes the resumed activity from
 * CurrentActivityProvider and adds a StartForResultFragment whose callback resumes the coroutine,
 * and it resumes with null when no FragmentActivity is available.
 */
package com.syvetec.alarm.impl.utils.activity

import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class StartForResultHelperImpl : StartForResultHelper {

    // Adds the fragment and removes any previous one with the same tag in one transaction
    private fun inject(activity: FragmentActivity, fragment: Fragment) {
        activity.supportFragmentManager
            .beginTransaction()
            .add(fragment, START_FOR_RESULT_FRAGMENT_TAG)
            .apply {
                // The lookup runs before commit, so it finds only a fragment left over from an
                // earlier request, never the one just added.
                activity.supportFragmentManager.findFragmentByTag(START_FOR_RESULT_FRAGMENT_TAG)?.let {
                    remove(it)
                }
            }.commit()
    }

    override suspend fun <I, O> startActivityForResult(
        contract: ActivityResultContract<I, O>,
        input: I
    ): O? =
        suspendCoroutine { continuation ->
            val activity = CurrentActivityProvider.currentActivity
            if (activity != null) {
                if (activity is FragmentActivity) {
                    // The continuation's resume serves as the result callback, so the suspended
                    // call returns the output that the contract parses.
                    inject(
                        activity,
                        StartForResultFragment.newInstance(
                            contract,
                            continuation::resume,
                            input
                        )
                    )
                } else {
                    // Only a FragmentActivity has the fragment manager needed to host the request,
                    // so other activities yield null at once.
                    continuation.resume(null)
                }
            } else {
                continuation.resume(null)
            }
        }

    private companion object {

        const val START_FOR_RESULT_FRAGMENT_TAG = "START_FOR_RESULT_FRAGMENT"

    }

}
