/*
 * Stand-in for the condom library (com.oasisfeng.condom), which the package registry does not
 * serve: wrap() hands back a plain ContextWrapper around the given context, without condom's
 * limits on what an SDK may start or query.
 */
package com.oasisfeng.condom;

import android.content.Context;
import android.content.ContextWrapper;

public class CondomContext extends ContextWrapper {

    private CondomContext(Context base) {
        super(base);
    }

    public static CondomContext wrap(Context base, String tag) {
        return new CondomContext(base);
    }
}
