/*
 * A plain Dialog on the given context with nothing of its own added.
 */
package com.cm.module_cross_messing.component

import android.app.Dialog
import android.content.Context

class OrderDialog(context: Context) : Dialog(context)
