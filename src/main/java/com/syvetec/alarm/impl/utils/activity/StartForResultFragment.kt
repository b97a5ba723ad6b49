/*
 * Headless fragment that starts an activity-result request as soon as it is created. newInstance
 * stores the contract, callback and input, and onCreate then registers the launcher and launches
 * it with that input.
 */
package com.syvetec.alarm.impl.utils.activity

import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment

class StartForResultFragment<I, O> : Fragment() {

    companion object {
        fun <I, O> newInstance(
            contract: ActivityResultContract<I, O>,
            callback: ActivityResultCallback<O>,
            input: I
        ): StartForResultFragment<I, O> =
            StartForResultFragment<I, O>().apply {
                this.contract = contract
                this.callback = callback
                // The input goes in a lambda because lateinit cannot be declared on a type with a
                // nullable upper bound such as I.
                this.getInput = { input }
            }
    }

    private lateinit var contract: ActivityResultContract<I, O>
    private lateinit var callback: ActivityResultCallback<O>
    private lateinit var getInput: () -> I

    /**
     * Lazy, so registration runs on first access inside onCreate, after newInstance has set
     * contract and callback and before the fragment starts, which the result API requires.
     */
    private val launcher: ActivityResultLauncher<I> by lazy { registerForActivityResult(contract, callback) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment that Android rebuilds when its activity is recreated has no request to launch.
        if (::contract.isInitialized) launcher.launch(getInput())
    }

}
