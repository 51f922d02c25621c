package com.lannevik.SENKOM2;

import android.content.Context;

/**
 * A screen whose entries open the activities named in a string array.
 */
interface ClassNamesProvider {

    String[] getClassNamesArray(Context context);
}
