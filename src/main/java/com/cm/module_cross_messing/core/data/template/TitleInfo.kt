package com.cm.module_cross_messing.core.data.template

import java.io.Serializable

/** A kind of templates, as the templates data file lists them. */
data class TitleInfo(val title: String, val templates: List<TemplateInfo>) : Serializable
