package com.tellalio.android.argus.main_menu;

import android.os.Bundle;

/**
 * Used as a callback when the send button is pressed, passing the created post's data.
 */
public interface OnPostButtonClickListener {

    /**
     * Receives the data of the post that was created.
     */
    void onClick(Bundle createdPostData);

}
