/*
 * Empty subclass of BaseFragment that EstimateFragment extends; adds nothing.
 */
package me.calrolix.standard2.fragments.home;

import me.calrolix.standard2.utilities.BaseFragment;

public class ClaimDetailBaseFragment extends BaseFragment {

    public ClaimDetailBaseFragment() {
    }

}
