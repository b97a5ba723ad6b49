/*
 * Creates the activity's fragments by class name, from the app's class loader.
 */
package fragments

import androidx.fragment.app.FragmentFactory

class AppFragmentFactory : FragmentFactory()
