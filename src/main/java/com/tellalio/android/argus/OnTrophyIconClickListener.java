package com.tellalio.android.argus;

import android.view.View;

import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * @TODO Have to implement functionality for trophy icons.
 */
public class OnTrophyIconClickListener implements View.OnClickListener
{
    /**
     * The check-in is not used and clicks do nothing.
     */
    public OnTrophyIconClickListener(ICheckIn checkIn)
    {
    }

    @Override
    public void onClick(View view)
    {
    }
}
