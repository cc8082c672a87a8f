/*
 * Button listener that does nothing, leaving the close to the AlertDialog itself.
 */
package ru.welrizo.ui;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Do nothing
    }
}
