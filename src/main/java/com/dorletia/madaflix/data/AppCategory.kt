package com.dorletia.madaflix.data

import kotlinx.serialization.Serializable

@Serializable
data class AppCategory(val id: String = "", val name: String = "")
