package com.tellalio.android.argus.check_ins;

import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * Lets the sections of the check-in details screen report the changes they make (a drink added
 * or removed, a note or tags edited) to the screen that owns the check-ins, and ask it to redraw.
 */
public interface ICheckInChangedListener {
    /**
     * Called when a section adds a check-in, such as a drink.
     */
    void onAddCheckIn(ICheckIn checkIn);

    void onUpdateCheckIn(ICheckIn checkIn);

    void onRemoveCheckIn(ICheckIn checkIn);

    /**
     * Asks for a redraw without any check-in change.
     */
    void onInvalidate();
}
