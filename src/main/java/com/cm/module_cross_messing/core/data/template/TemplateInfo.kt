/*
 * One template's titles, name and sample picture, Serializable so it can be put into a Bundle.
 */
package com.cm.module_cross_messing.core.data.template

import java.io.Serializable

data class TemplateInfo(
    val title: String,
    val subTitle: String,
    val templateName: String,
    /** The template's sample picture. */
    val resultUrl: String
) : Serializable
