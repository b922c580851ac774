package com.tellalio.android.argus.settings.stepcounting;

/**
 * Asked by a switch option before it takes a new state the user picked; it may refuse (e.g. step
 * counting cannot be turned on without a step sensor).
 */
public interface BeforeOptionCheckedListener {

    /**
     * @param optionId Id of the switch option.
     * @param isChecked The state the user wants.
     * @return True to let the switch change, false to keep its current state.
     */
    boolean onBeforeOptionChecked(int optionId, boolean isChecked);
}
